/*
 * Holds a coordinate as two ints scaled by 10^6, with value equality, a matching hash, a
 * comma-joined text form and Parcel support. The parcel constructor and writeToParcel must keep
 * the same field order, latitude first.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {
    private int latitudeE6;
    private int longitudeE6;

    static class GeoPointCreator implements Parcelable.Creator<GeoPoint> {
        GeoPointCreator() {
        }

        @Override
        public GeoPoint createFromParcel(Parcel in) {
            return new GeoPoint(in);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR;

    static {
        CREATOR = new GeoPointCreator();
    }

    /**
     * The no-argument point sits one unit below the -35000000 and -165000000 lower edges of the
     * wide rectangle CityBounds returns, so it lies outside that box.
     */
    public GeoPoint() {
        this.latitudeE6 = -35000001;
        this.longitudeE6 = -165000001;
    }

    public GeoPoint(GeoPoint other) {
        this();
        this.latitudeE6 = other.latitudeE6;
        this.longitudeE6 = other.longitudeE6;
    }

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return this.latitudeE6;
    }

    public int getLongitudeE6() {
        return this.longitudeE6;
    }

    public void setLatitudeE6(int latitudeE6) {
        this.latitudeE6 = latitudeE6;
    }

    public void setLongitudeE6(int longitudeE6) {
        this.longitudeE6 = longitudeE6;
    }

    /**
     * Unlike the copy constructor this reads through the getters, and it throws if other is null.
     */
    public void copyFrom(GeoPoint other) {
        this.latitudeE6 = other.getLatitudeE6();
        this.longitudeE6 = other.getLongitudeE6();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (obj instanceof GeoPoint) {
            GeoPoint other = (GeoPoint) obj;
            if (this.latitudeE6 != other.latitudeE6 || this.longitudeE6 != other.longitudeE6) {
                result = false;
            }
            return result;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Example: latitude 2 and longitude 5 hash to 31*2+5 = 67; large values wrap around in int
        // arithmetic without error.
        return 31 * this.latitudeE6 + this.longitudeE6;
    }

    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(this.latitudeE6)).append(",").append(this.longitudeE6).toString();
    }

    /**
     * Reads latitude then longitude, mirroring the write order in writeToParcel; swapping either
     * side would transpose the coordinates.
     */
    private GeoPoint(Parcel in) {
        this.latitudeE6 = in.readInt();
        this.longitudeE6 = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.latitudeE6);
        out.writeInt(this.longitudeE6);
    }
}
