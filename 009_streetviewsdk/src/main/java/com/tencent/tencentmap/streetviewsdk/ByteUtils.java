package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

/**
 * Screen-size and byte helpers for the panorama view and the tile reader.
 */
public class ByteUtils {

	/** Whether the screen is high density (hdpi) or denser. */
	public static boolean isHdpi() {
		return Resources.getSystem().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
	}

	/** dp to whole pixels on the context's screen, rounded. */
	public static int dipToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** A stretchable drawable when the bitmap carries a nine-patch chunk, else a plain one. */
	public static Drawable toDrawable(Bitmap bitmap) {
		if (bitmap != null && NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
			return new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), new Rect(), null);
		}
		return new BitmapDrawable(bitmap);
	}

	/** The little-endian int at data[offset..offset + 3]. */
	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}
}
