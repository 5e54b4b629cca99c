/*
 * Serves requests from the map engine that need Android graphics or file access. dispatch takes a
 * numeric type and three loosely typed arguments and routes them to text rendering, text
 * measuring, download forwarding, image loading or file saving. The render and measure paths share
 * one lazily built Paint whose text size is reset on every call, so one caller's size never
 * carries into the next. Image loading goes to the MapResourceLoader and downloads go to the
 * DownloadListener, both given at construction. File saving runs on a background task and returns
 * at once.
 */
package com.tencent.map.lib.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.tencent.tencentmap.mapsdk.maps.overlay.MapLog;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapResourceLoader;
import com.tencent.tencentmap.mapsdk.maps.overlay.BaseTask;
import com.tencent.tencentmap.mapsdk.maps.overlay.ByteConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Engine callback methods implementation
 */
public class EngineCallback {
    /**
     * Source of bitmaps for loadImage; it is never null-checked, so it must be set before any
     * type-4 request arrives.
     */
    private MapResourceLoader resources;

    /**
     * Created on first use by preparePaint and reused afterwards; only renderText and measureText
     * use it.
     */
    private Paint paint;

    /**
     * May be null, in which case download requests are dropped.
     */
    private DownloadListener downloader;

    public EngineCallback(MapResourceLoader loader, DownloadListener downloader) {
        this.resources = loader;
        this.downloader = downloader;
    }

    /**
     * What each argument means depends on type. For 1 and 2, arg1 is the font size and arg2 the
     * text, and for 1 arg3 holds the layout bytes. For 3, arg2 is a URL. For 4, arg1 picks the
     * loader and arg2 names the image. For 5, arg2 is the path and arg3 the content. Types 3 and 5
     * and any other value return null.
     */
    public Object dispatch(int type, int arg1, String arg2, byte[] arg3) {
        Object returnParam = null;
        switch (type) {
            case 1:
                returnParam = renderText(arg1, arg2, arg3);
                break;
            case 2:
                returnParam = measureText(arg2, arg1);
                break;
            case 3:
                download(arg2);
                break;
            case 4:
                returnParam = loadImage(arg1, arg2);
                break;
            case 5:
                saveFile(arg2, arg3);
                break;
            default:
                break;
        }

        return returnParam;
    }

    /**
     * Receives the URLs that dispatch forwards for type 3.
     */
    public static interface DownloadListener {
        void onDownload(String url);
    }

    /**
     * Configures centered, anti-aliased fill text only once, but applies the size on every call
     * because the shared Paint keeps whatever size the previous call set.
     */
    private void preparePaint(int fontSize) {
        if (paint == null) {
            paint = new Paint();
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setLinearText(true);
        }

        // sync font size
        paint.setTextSize(fontSize);
    }

    /**
     * Layout of a text bitmap request, read as four consecutive 4-byte fields: scale as a float,
     * then width, height and baseline as ints.
     */
    public static class TextBitmapInfo {
        public float scale;
        public int width;
        public int height;
        public int baseline;

        private TextBitmapInfo() {}

        /**
         * Reads offsets 0, 4, 8 and 12 through ByteConverter, reusing one 4-byte scratch array for
         * each field. Data shorter than 16 bytes makes System.arraycopy throw
         * IndexOutOfBoundsException.
         */
        public static TextBitmapInfo fromBytes(byte[] data) {
            byte[] numData = new byte[4]; // all are 4 bytes
            int posOffset = 0;

            TextBitmapInfo textBitmapInfo = new TextBitmapInfo();

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            textBitmapInfo.scale = ByteConverter.bytesToFloat(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            textBitmapInfo.width = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            textBitmapInfo.height = ByteConverter.bytesToInt(numData);

            System.arraycopy(data, posOffset, numData, 0, numData.length);
            posOffset += numData.length;
            textBitmapInfo.baseline = ByteConverter.bytesToInt(numData);

            return textBitmapInfo;

        }

    }

    private Bitmap renderText(int fontSize, String text, byte[] textBitmapInfoBytes) {

        TextBitmapInfo textBitmapInfo = TextBitmapInfo.fromBytes(textBitmapInfoBytes);
        preparePaint(fontSize);
        // ALPHA_8 stores only coverage, one byte per pixel. Width and height must be positive or
        // createBitmap throws.
        Bitmap bm = Bitmap.createBitmap(textBitmapInfo.width, textBitmapInfo.height, Bitmap.Config.ALPHA_8);
        bm.eraseColor(0);
        Canvas canvas = new Canvas(bm);
        // With Align.CENTER, x is the horizontal middle of the text.
        float x = textBitmapInfo.width / 2.0f;
        // Moves the baseline so the ascent-to-descent box sits in the vertical middle. With height
        // 20, ascent -12 and descent 4, y = 10 - (-8)/2 = 14, so the glyphs span 2 to 18 around
        // the middle at 10.
        float y = textBitmapInfo.height / 2.0f - (paint.descent() + paint.ascent()) / 2.0f;
        canvas.drawText(text, x, y, paint);

        return bm;

    }

    private PointF measureText(String text, int fontSize) {
        preparePaint(fontSize);
        // Adds one pixel to the measured advance width.
        float w =  paint.measureText(text) + 1.0f;
        float h = measureTextHeight();
        return new PointF(w, h);
    }

    private int measureTextHeight() {
        Paint.FontMetrics pfm = paint.getFontMetrics();
        // ascent is negative, so descent - ascent is the full line height. For example, ascent
        // -11.2 and descent 2.9 give 14.1, which rounds up to 15.
        int height = (int) Math.ceil(pfm.descent - pfm.ascent);
        return height;
    }

    private Bitmap loadImage(int type, String fileName) {
        MapLog.log( "engine callback loadImage:" + type + "  fileName:" + fileName);

        // Type 1 uses loadBitmap; every other value falls through to loadEngineBitmap.
        if (type == 1) {
            return resources.loadBitmap(fileName);
        } else {
            return resources.loadEngineBitmap(fileName);
        }

    }

    private void download(String url) {
        if (downloader != null) {
            MapLog.log("Engine callback download:" + url);
            downloader.onDownload(url);
        }
    }

    /**
     * Returns before the write finishes, so callers cannot tell whether it succeeded.
     */
    private void saveFile(final String filePath, final byte[] data) {

        if (data == null) {
            return;
        }

        // write to a temp file first, then rename so readers never see a partial file
        (new BaseTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                final String SUFFIX = ".tmp";
                File tmpFile = new File(filePath + SUFFIX);
                boolean isFull = false;
                FileOutputStream os = null;
                try {
                    if (!tmpFile.exists()) {
                        tmpFile.createNewFile();
                    }
                    os = new FileOutputStream(tmpFile);
                    os.write(data);
                    // Set only after write returns without an exception, so a failed write never
                    // leads to the rename.
                    isFull = true;
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (os != null) {
                        try {
                            os.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The stream was already closed in finally, so the renamed file holds all of data.
                if (isFull) {
                    File target = new File(filePath);
                    tmpFile.renameTo(target);
                }
                return null;
            }

        }).execute();
    }

}
