/*
 * A Parcelable search result. The svid, road name and description are written as strings, then the
 * location as latitude and longitude in millionths of a degree, and reading follows the same
 * order. A null location is written as 0, 0, so it comes back as GeoPoint(0, 0) rather than null.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

public final class StreetSearchResult implements Parcelable {
    private String description;
    public GeoPoint location;
    public String roadName;
    public String svid;

    public StreetSearchResult() {
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(this.svid);
        out.writeString(this.roadName);
        out.writeString(this.description);
        if (this.location != null) {
            out.writeInt(this.location.getLatitudeE6());
            out.writeInt(this.location.getLongitudeE6());
            return;
        }
        out.writeInt(0);
        out.writeInt(0);
    }

    public static final Creator<StreetSearchResult> CREATOR =
        new Creator<StreetSearchResult>() {
            public final StreetSearchResult createFromParcel(Parcel parcel) {
                return new StreetSearchResult(parcel, (byte) 0);
            }

            public final StreetSearchResult[] newArray(int size) {
                return new StreetSearchResult[size];
            }
        };

    private StreetSearchResult(Parcel in) {
        this.svid = in.readString();
        this.roadName = in.readString();
        this.description = in.readString();
        // Java evaluates arguments left to right, so the first int read, the latitude, becomes the
        // first argument.
        this.location = new GeoPoint(in.readInt(), in.readInt());
    }

    /**
     * The entry point used by CREATOR; the byte argument is ignored.
     */
    StreetSearchResult(Parcel parcel, byte b) {
        this(parcel);
    }
}
