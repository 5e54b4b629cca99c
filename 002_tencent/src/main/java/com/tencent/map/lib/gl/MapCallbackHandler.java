/*
 * Answers numbered requests from the map engine: dispatch sends each command code to a handler
 * that renders or measures text, requests a download, loads an image or saves a file. Text
 * rendering and measuring share one lazily built Paint, so configurePaint must run before either
 * reads it. The loader and downloader are held only weakly, so once they are collected, image
 * loads return null and downloads are skipped.
 */
package com.tencent.map.lib.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.tencent.tencentmap.mapsdk.maps.overlay.BaseTask;
import com.tencent.tencentmap.mapsdk.maps.overlay.ByteConverter;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapLog;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapResourceLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class MapCallbackHandler {
	public static interface DownloadCallback {
		void download(String resUrl);
	}

	private WeakReference<MapResourceLoader> imageLoaderRef;
	private WeakReference<DownloadCallback> downloaderRef;

	public MapCallbackHandler(MapResourceLoader res, DownloadCallback download) {
		imageLoaderRef = new WeakReference<MapResourceLoader>(res);
		downloaderRef = new WeakReference<MapCallbackHandler.DownloadCallback>(download);
	}

	/**
	 * Commands 3 and 5 and any unlisted code return null; param1 is the font size for 1 and 2 and
	 * the image type for 4.
	 */
	public Object dispatch(int cmd, int param1, String param2, byte[] data) {
		Object result = null;
		switch (cmd) {
			case 1:
				result = renderText(param1, param2, data);
				break;
			case 2:
				result = measureText(param2, param1);
				break;
			case 3:
				requestDownload(param2);
				break;
			case 4:
				result = loadImage(param1, param2);
				break;
			case 5:
				saveFile(param2, data);
				break;
		}
		return result;
	}

	private Paint paint;

	/**
	 * Typeface, style, alignment and antialiasing are set only when the Paint is first built, and
	 * the size is set on every call. Fake bold is set only by renderText, so measureText uses
	 * whatever value the last render left.
	 */
	private void configurePaint(int fontSize) {
		if (paint == null) {
			paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setLinearText(true);
		}
		paint.setTextSize(fontSize);
	}

	public static class TextBitmapInfo {
		public float scale;
		public int width;
		public int height;
		public int baseline;
		public boolean bold;

		private TextBitmapInfo() {
		}

		/**
		 * Reads a fixed 17-byte layout: a float at offset 0, ints at 4, 8 and 12, and the bold
		 * flag from byte 16. Each value passes through the shared 4-byte scratch array. Input
		 * shorter than 17 bytes makes System.arraycopy throw IndexOutOfBoundsException.
		 */
		public static TextBitmapInfo parse(byte[] data) {
			byte[] tmp4 = new byte[4];
			int index = 0;

			TextBitmapInfo textBitmapInfo = new TextBitmapInfo();

			System.arraycopy(data, index, tmp4, 0, 4);
			index += 4;
			textBitmapInfo.scale = ByteConverter.bytesToFloat(tmp4);

			System.arraycopy(data, index, tmp4, 0, 4);
			index += 4;
			textBitmapInfo.width = ByteConverter.bytesToInt(tmp4);

			System.arraycopy(data, index, tmp4, 0, 4);
			index += 4;
			textBitmapInfo.height = ByteConverter.bytesToInt(tmp4);

			System.arraycopy(data, index, tmp4, 0, 4);
			index += 4;
			textBitmapInfo.baseline = ByteConverter.bytesToInt(tmp4);

			System.arraycopy(data, index, tmp4, 0, 1);
			index += 1;
			textBitmapInfo.bold = ByteConverter.toBoolean(tmp4);

			return textBitmapInfo;
		}
	}

	private Bitmap renderText(int fontSize, String text, byte[] textBitmapInfoBytes) {
		TextBitmapInfo textBitmapInfo = TextBitmapInfo.parse(textBitmapInfoBytes);
		configurePaint(fontSize);

		Bitmap bm = Bitmap.createBitmap(textBitmapInfo.width, textBitmapInfo.height, Bitmap.Config.ALPHA_8);
		bm.eraseColor(0);
		Canvas canvas = new Canvas(bm);
		// The Paint is center-aligned, so x is the horizontal midpoint. y puts the text's vertical
		// middle at the bitmap's middle: height 20, ascent -10 and descent 4 give y = 10 + 3 = 13.
		float x = textBitmapInfo.width / 2.0f;
		float y = textBitmapInfo.height / 2.0f - (paint.descent() + paint.ascent()) / 2.0f;

		paint.setFakeBoldText(textBitmapInfo.bold);
		canvas.drawText(text, x, y, paint);

		return bm;
	}

	private PointF measureText(String text, int fontSize) {
		configurePaint(fontSize);
		// One pixel is added to the width, and the height is the font's full line height, not this
		// string's own bounds.
		float width = paint.measureText(text) + 1;
		float height = getTextHeight();
		return new PointF(width, height);
	}

	private int getTextHeight() {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The height is rounded up, so ascent -11.2 and descent 2.9 give 14.1, returned as 15.
		return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
	}

	private Bitmap loadImage(int type, String fileName) {
		MapLog.log("engine callback loadImage:" + type + "  fileName:" + fileName);
		if (imageLoaderRef != null && imageLoaderRef.get() != null) {
			// Type 1 uses loadBitmap; every other value uses loadEngineBitmap.
			if (type == 1) {
				return imageLoaderRef.get().loadBitmap(fileName);
			} else {
				return imageLoaderRef.get().loadEngineBitmap(fileName);
			}
		}
		return null;
	}

	private void requestDownload(String url) {
		if (downloaderRef != null && downloaderRef.get() != null) {
			MapLog.log("Engine callback download:" + url);
			downloaderRef.get().download(url);
		}
	}

	// Writes the data to a temporary file first, then renames it onto the target path
	private void saveFile(final String filePath, final byte[] data) {
		if (data == null)
			return;

		new BaseTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String SUFFIX = ".tmp";
				File tmpFile = new File(filePath + SUFFIX);
				// If creating or writing the temporary file fails, isFull stays false and the
				// target file is left as it was. The return value of renameTo is not checked.
				boolean isFull = false;
				FileOutputStream fos = null;
				try {
					if (!tmpFile.exists()) {
						tmpFile.createNewFile();
					}
					fos = new FileOutputStream(tmpFile);
					fos.write(data);
					isFull = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if (isFull) {
					File target = new File(filePath);
					tmpFile.renameTo(target);
				}
				return null;
			}
		}.execute();
	}
}
