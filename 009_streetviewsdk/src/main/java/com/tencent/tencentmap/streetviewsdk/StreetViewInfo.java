/*
 * Parcelable value holding a street view point's id, road name, title and location. writeToParcel
 * and the private Parcel constructor must keep the same field order: three strings, then two ints
 * from the GeoPoint's E6 latitude and longitude.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

public class StreetViewInfo implements Parcelable {

	public GeoPoint location;

	public String svid;
	public String roadName;
	public String title;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(svid);
		parcel.writeString(roadName);
		parcel.writeString(title);
		// A null location is written as 0, 0 and is read back as a non-null GeoPoint(0, 0).
		if (location != null) {
			parcel.writeInt(location.getLatitudeE6());
			parcel.writeInt(location.getLongitudeE6());
		}
		else
		{
			parcel.writeInt(0);
			parcel.writeInt(0);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes. The two ints go to GeoPoint's constructor
	 * in that same order.
	 */
	private StreetViewInfo(Parcel parcel) {
		svid = parcel.readString();
		roadName = parcel.readString();
		title = parcel.readString();
		location = new GeoPoint(parcel.readInt(), parcel.readInt());
	}

	public StreetViewInfo() {
	}

	/**
	 * Static CREATOR field that Android's Parcelable mechanism uses to rebuild instances and
	 * arrays.
	 */
	public static final Parcelable.Creator<StreetViewInfo> CREATOR = new Parcelable.Creator<StreetViewInfo>() {
		public StreetViewInfo createFromParcel(Parcel parcel) {
			return new StreetViewInfo(parcel);
		}

		public StreetViewInfo[] newArray(int size) {
			return new StreetViewInfo[size];
		}
	};
}
