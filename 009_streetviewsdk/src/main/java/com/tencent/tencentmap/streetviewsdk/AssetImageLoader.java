/*
 * Loads bitmaps and their pixel sizes from the app's assets under tencentmap/street/, through one
 * lazily created shared instance that takes its Context from StreetViewContainer when it is built.
 * release() drops both the Context and the instance, so the next getInstance() builds a new one
 * with the current view context. Calls made while the Context is null return null or a 0×0 point.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

public class AssetImageLoader {
	private static AssetImageLoader instance;
	private Context context;

    private AssetImageLoader() {
        this.context = StreetViewContainer.getViewContext();
    }

    public static AssetImageLoader getInstance() {
        if (instance == null) {
            instance = new AssetImageLoader();
        }

        return instance;
    }

    public void release() {
    	context = null;
        instance = null;
    }

    /**
     * Decodes at the file's own pixel size because inScaled is off, in ARGB_8888. Returns null
     * when the asset cannot be opened, and otherwise whatever decodeStream gives back for the
     * data.
     */
    public Bitmap decodeAsset(String fileName) {
        if (context == null) {
            return null;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inScaled = false;

        InputStream is = null;
        try {
			is = context.getAssets().open("tencentmap/street/" + fileName);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return bitmap;
    }
    
    /**
     * Reads only the image header through inJustDecodeBounds, so no pixels are allocated. The
     * point holds the width in x and the height in y. An asset that cannot be opened yields null,
     * not 0×0.
     */
    public Point getAssetSize(String fileName) {
    	if (context == null) {
            return new Point(0, 0);
        }
    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
			is = context.getAssets().open("tencentmap/street/" + fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
        BitmapFactory.decodeStream(is, null, options);
        try {
			is.close();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        int imageHeight = options.outWidth;
        int imageWidth = options.outHeight;
        return new Point(imageHeight, imageWidth);
    }
}
