package com.tencent.tencentmap.streetviewsdk.map.basemap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographical point with latitude and longitude in e6 format.
 */
public class GeoPoint implements Parcelable {

	/**
	 * Constructs a GeoPoint from e6 latitude and e6 longitude.
	 * 
	 * @param latitudeE6
	 *            latitude e6 value.
	 * @param longitudeE6
	 *            longitude e6 value.
	 */
	public GeoPoint(final int latitudeE6, final int longitudeE6) {
		// No range check is done; the e6 values are stored as given.
		this.mLatitudeE6 = latitudeE6;
		this.mLongitudeE6 = longitudeE6;
	}

	/**
	 * Returns the latitude of this geographical point in e6 format.
	 */
	public int getLatitudeE6() {
		return this.mLatitudeE6;
	}

	/**
	 * Returns the longitude of this geographical point in e6 format.
	 */
	public int getLongitudeE6() {
		return this.mLongitudeE6;
	}

	public void setLatitudeE6(final int latitudeE6) {
		this.mLatitudeE6 = latitudeE6;
	}

	public void setLongitudeE6(final int longitudeE6) {
		this.mLongitudeE6 = longitudeE6;
	}

	private int mLatitudeE6;
	private int mLongitudeE6;

	@Override
	public final boolean equals(final Object obj) {
		// Equality is exact on both e6 integers. Null or any other type is never equal.
		if (obj instanceof GeoPoint) {
			GeoPoint geo = (GeoPoint) obj;
			if ((this.mLatitudeE6 == geo.mLatitudeE6)
					&& (this.mLongitudeE6 == geo.mLongitudeE6)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 31 * this.mLatitudeE6 + this.mLongitudeE6;
	}

	@Override
	public final String toString() {
		// Latitude first, then longitude, both in e6; for example "1000000,2000000".
		return this.mLatitudeE6 + "," + this.mLongitudeE6;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int fg) {
		// Written as latitude then longitude. The Parcel constructor reads in the same order, so
		// the two must change together.
		dest.writeInt(this.mLatitudeE6);
		dest.writeInt(this.mLongitudeE6);
	}

	public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
		@Override
		public GeoPoint createFromParcel(final Parcel source) {
			return new GeoPoint(source);
		}

		@Override
		public GeoPoint[] newArray(final int size) {
			return new GeoPoint[size];
		}
	};

	/**
	 * Only CREATOR builds a GeoPoint from a Parcel.
	 */
	private GeoPoint(final Parcel in) {
		this.mLatitudeE6 = in.readInt();
		this.mLongitudeE6 = in.readInt();
	}
}
