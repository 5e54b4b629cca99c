/*
 * Helpers that move images between Android bitmaps and OpenGL textures. Bitmaps are decoded from
 * streams or byte arrays with shared ARGB_8888 options, can be padded to power-of-two sizes, and
 * are uploaded through createTexture. createTexture generates a texture name, binds it, and sets
 * linear filtering and edge clamping before any image call. Text helpers draw labels onto bitmaps,
 * with sizes scaled by dipToPx from the camera's pixels-per-unit. Texture ids made here can be
 * freed with deleteTexture.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * @description 和位图相关的工具类
 *
 */
public class BitmapUtils{
	/**
	 * 将bitmap放大到合适的2次幂的尺寸
	 */
	public static Bitmap toPowerOfTwo(Bitmap bitmap){
		if (bitmap == null){
			return null;
		}
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// Starts at 2, so the result is never smaller than 2x2, and doubles until it covers the
		// side: a 300x100 bitmap gets a 512x128 canvas, and a side of 256 stays 256.
		int widthPower = 2;
		int heightPower = 2;
		while(widthPower<bw){
			widthPower <<= 1;
		}
		while(heightPower<bh){
			heightPower <<= 1;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		Bitmap result = Bitmap.createBitmap(widthPower, heightPower, Bitmap.Config.ARGB_8888);
		// Density 0 on both bitmap and canvas stops drawBitmap from rescaling by screen density,
		// so the source is copied pixel for pixel into the top-left corner.
		result.setDensity(0);
		Canvas canvas = new Canvas(result);
		canvas.setDensity(0);
		// The area beyond the source stays fully transparent.
		result.eraseColor(0);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
	
	/**
	 * 从流中解码位图
	 */
	public static Bitmap decodeStream(InputStream is){
		return BitmapFactory.decodeStream(is,null,createDecodeOptions());
	}
	/**
	 * 从byte[]中解码位图
	 */
	public static Bitmap decodeBytes(byte []data){
		// data must not be null, because its length is read before decoding.
		return BitmapFactory.decodeByteArray(data, 0, data.length, createDecodeOptions());
	}
	
	/**
	 * Shared by both decode methods: 32-bit ARGB pixels, plus the purgeable and input-shareable
	 * flags for the decoded pixel memory.
	 */
	private static  BitmapFactory.Options createDecodeOptions(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		return options;
	}
	
	
	/**
	 * 从位图中加载纹理
	 */
	public static int loadTexture(GL10 gl,Bitmap bitmap){
		int textureId = createTexture(gl);
		// Uploads into the texture that createTexture has just bound; the bitmap itself is left
		// untouched.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0,bitmap,0);
		return textureId;
	}
	
	/**
	 * 删除纹理
	 */
	public static void deleteTexture(GL10 gl,int texureId){
		// The single id is written into a 4-byte native-order direct buffer, and the position is
		// reset to 0 so GL reads it from the start.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4);
		byteBuffer.order(ByteOrder.nativeOrder());
		IntBuffer buffer = byteBuffer.asIntBuffer();
		buffer.put(texureId);
		buffer.position(0);
		gl.glDeleteTextures(1, buffer);
	}
	/**
	 * 上传纹理
	 */
	public static int uploadTexture(GL10 gl,int width,int height,int subWidth,int subHeight,IntBuffer data){
		int textureId = createTexture(gl);
		// Allocates the full width x height storage with no pixels, then fills only the subWidth x
		// subHeight region at the top-left corner from data.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, subWidth, subHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, data);
		return textureId;
	}
	
	/**
	 * Shorthand for one centered line (align 2) with no margin.
	 */
	public static Bitmap drawTextOnBitmap(Bitmap bitmap,String text,int textColor,int textSize){
		return drawTextWithMargin(bitmap, text, textColor, textSize,0,2);
	}
	
	/**
	 * Stretches the bitmap to fit the text, then draws the text over it: align 2 gives one
	 * centered line, align 1 stacks one character per line, and any other value draws no text. A
	 * 40x20 bitmap with text 60.3 wide and 16.5 high at margin 2 becomes ceil(60.3+4) x
	 * ceil(20+4), which is 65x24.
	 */
	public static Bitmap drawTextWithMargin(Bitmap bitmap,String text,int textColor,int textSize,int margin,int align){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Paint p = new Paint();
		p.setColor(textColor);
		p.setTextSize(dipToPx(textSize));
		p.setTypeface(Typeface.DEFAULT_BOLD);
		// Line height is font bottom minus top, the full glyph extent including descenders.
		float hiehgt = p.getFontMetrics().bottom - p.getFontMetrics().top;
		float newWidth = Math.max(width, p.measureText(text)) + 2*margin;
		float newHeight = Math.max(height, align == 1 ? hiehgt * text.length() : hiehgt)+2*margin;
		int bitmapWidth = (int)Math.ceil(newWidth);
		int bitmapHeight = (int)Math.ceil(newHeight);
		// The background is stretched without filtering to the new size, not padded.
		Bitmap newTextBitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
		Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.setDensity(0);
		canvas.drawBitmap(newTextBitmap, 0, 0, new Paint());
		switch (align) {
		case 2:
			// horizontally centered
			float x = bitmapWidth / 2;
			// The baseline sits so the line's top-to-bottom box is centered vertically: the bottom
			// of the centered box minus the metrics' bottom.
			float y = bitmapHeight - (bitmapHeight-hiehgt)/2-p.getFontMetrics().bottom;
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, x, y, p);
			break;
		case 1:
			// one character per line, vertically centered
			 float firstWordWidth = p.measureText(text.substring(0,1));
			 
			 float heightUnit = hiehgt;
			 float textHeight = heightUnit * text.length();
			 x = (bitmapWidth - firstWordWidth) / 2;
			 // The first baseline is the top of the centered block minus metrics.top (a negative
			 // value), plus 5 pixels. Each later character moves down one line height and shares
			 // x, which is computed from the first character's width.
			 y = (bitmapHeight - textHeight) / 2 -p.getFontMetrics().top+5;
			 
			 for (int i = 0;i<text.length();i++){
				 canvas.drawText(String.valueOf(text.charAt(i)), x, y, p);
				 y += heightUnit;
			 }
			
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Scales by the camera's pixels-per-unit and rounds half up to whole pixels: 12 at 1.5 gives
	 * 18.0.
	 */
	public static float dipToPx(float dip){
		return (int)(dip
				* StreetViewCamera.getInstance().getPixelsPerUnit() + 0.5f);
	}
	
	/**
	 * 渲染带轮廓的文字
	 * 
	 * @return 渲染后的位图
	 */
	public static Bitmap createOutlinedTextBitmap(String text, float textSize, int textColor, int outlineColor) {
		// 先渲染到一张位图上
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setColor(textColor);
		p.setTextSize(BitmapUtils.dipToPx(textSize));
		// 渲染轮廓
		Paint outlinePaint = new Paint(p);
		outlinePaint.setColor(outlineColor);
		outlinePaint.setStrokeWidth(p.getStrokeWidth() + 2f);
		outlinePaint.setStyle(Paint.Style.STROKE);
		Paint.FontMetrics measure = outlinePaint.getFontMetrics();
		float height = measure.bottom - measure.top;
		// A vertical strip one character wide. Each character gets a line height plus 2, and 4
		// pixels are added overall. The width comes from the first character plus 4, so text must
		// be non-empty or substring throws.
		int totalHeight = (int) Math.ceil((height + 2) * text.length() + 4);
		int totalWidth = (int) Math.ceil(outlinePaint.measureText(text.substring(0, 1)) + 4);
		float x = 2;
		// The baseline starts at -top, so the first glyph's top touches row 0.
		float y = -measure.top;
		Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < text.length(); i++) {
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, outlinePaint);

			// 画文字
			canvas.drawText(String.valueOf(text.charAt(i)), x, y, p);
			// Advances by the plain line height rather than height + 2, so spare space collects at
			// the bottom.
			y += height;
		}
		return bitmap;
	}
	
	/************************* 私有方法 ********************************/
	private static int genTexture(GL10 gl){
		// glGenTextures writes one new name into the array at offset 0.
		int []textureId = new int[1];
		gl.glGenTextures(1, textureId, 0);
		return textureId[0];
	}
	
	private static int createTexture(GL10 gl){
		int textureId = genTexture(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
		return textureId;
	}
	
	
	/**
	 * Two red 42 px lines centered horizontally: the first baseline is one text height above the
	 * middle, the second 2 px below it.
	 */
	public static Bitmap createErrorBitmap(int width,int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(0xffff0000);
		paint.setTextSize(42);
		String errorMessage1 = "鉴权失败，请到腾讯";
		String errorMessage2 = "地图官网申请密钥";
		Rect bounds = new Rect();	
		paint.getTextBounds(errorMessage1, 0, errorMessage1.length(), bounds);
		canvas.drawText(errorMessage1, width / 2 - (bounds.width() / 2), height / 2 - bounds.height(),
				paint);
		paint.getTextBounds(errorMessage2, 0, errorMessage2.length(), bounds);
		canvas.drawText(errorMessage2, width / 2 - (bounds.width() / 2), height / 2 + 2, paint);
		return bitmap;
	}

}
