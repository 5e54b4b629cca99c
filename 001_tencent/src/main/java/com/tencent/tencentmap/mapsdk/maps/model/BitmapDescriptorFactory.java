package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.tencentmap.mapsdk.maps.overlay.BitmapFormatter;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapUtils;

/**
 * Makes the images markers are drawn with.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * The app's asset of that name (else the map's own file of that name), known to the texture
     * cache by the name.
     */
    public static BitmapDescriptor fromAsset(final String name) {
        return new BitmapDescriptor(new BitmapFormatter() {
            @Override
            public Bitmap getBitmap(Context context) {
                return MapUtils.loadAssetBitmap(context, name);
            }

            @Override
            public int getFormatType() {
                return 1;
            }

            @Override
            public String getKey() {
                return "asset:" + name;
            }
        });
    }
}
