/*
 * Loads images bundled under the app's tencentmap/street/ asset folder, either as a full ARGB_8888
 * bitmap or as just their pixel size. The single, lazily created instance reads its Context from
 * StreetViewContainer once, when it is first requested. If that context was null then, both
 * loaders return early. Each load opens the asset, decodes it and closes the stream in a finally
 * block.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.IOException;
import java.io.InputStream;

public final class AssetBitmapLoader {
    static AssetBitmapLoader instance;
    Context context;

    private AssetBitmapLoader() {
        this.context = StreetViewContainer.getViewContext();
    }

    public static AssetBitmapLoader getInstance() {
        if (instance == null) {
            instance = new AssetBitmapLoader();
        }
        return instance;
    }

    public final Bitmap loadBitmap(String asset) {
        if (this.context == null) {
            return null;
        }
        InputStream input;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // With inScaled off, the decoded bitmap keeps the asset's own pixel size and is not scaled
        // for screen density.
        opt.inScaled = false;
        try {
            input = this.context.getAssets().open("tencentmap/street/" + asset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input, null, opt);
        } finally {
            closeStream(input);
        }
    }

    public final Point loadBitmapSize(String asset) {
        if (this.context == null) {
            // With no context the size is 0 by 0, while an asset that cannot be opened gives null
            // instead of a Point.
            return new Point(0, 0);
        }
        InputStream input;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try {
            input = this.context.getAssets().open("tencentmap/street/" + asset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // With inJustDecodeBounds set, only the header is read and no pixels are allocated.
            // The returned value is ignored, and the size lands in outWidth and outHeight.
            BitmapFactory.decodeStream(input, null, opt);
        } finally {
            closeStream(input);
        }
        return new Point(opt.outWidth, opt.outHeight);
    }

    private static void closeStream(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
