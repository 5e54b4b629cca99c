/*
 * Street-view point of interest that can travel through a Parcel. writeToParcel and the private
 * Parcel constructor must keep the same field order: svid, road name, description, latitude,
 * longitude.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

/**
 * 街景兴趣点类。
 */
public class StreetViewPoi implements Parcelable {
    public String svid; // 街景ID。
    // 道路名称。
    public String roadName;
    // 描述。
    public String description;
    // 所在经纬度位置。
    public GeoPoint location;

    /**
     * 默认构造函数。
     */
    public StreetViewPoi() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(svid);
        out.writeString(roadName);
        out.writeString(description);
        // A null location is written as two zeros, so it reads back as GeoPoint(0, 0) rather than
        // null.
        if (location != null) {
            out.writeInt(location.getLatitudeE6());
            out.writeInt(location.getLongitudeE6());
        } else {
            out.writeInt(0);
            out.writeInt(0);
        }
    }

    public static final Creator<StreetViewPoi> CREATOR = new Creator<StreetViewPoi>() {
        @Override
        public StreetViewPoi createFromParcel(Parcel in) {
            return new StreetViewPoi(in);
        }

        @Override
        public StreetViewPoi[] newArray(int size) {
            return new StreetViewPoi[size];
        }
    };

    private StreetViewPoi(Parcel in) {
        svid = in.readString();
        roadName = in.readString();
        description = in.readString();
        // Java evaluates arguments left to right, so the first int read is the latitude and the
        // second the longitude, matching the write order.
        location = new GeoPoint(in.readInt(), in.readInt());
    }
}
