package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Makes a descriptor's bitmap. Format type 7 means the bitmap's key comes from its content; other
 * types use getKey().
 */
public interface BitmapFormatter {
    Bitmap getBitmap(Context context);

    int getFormatType();

    String getKey();
}
