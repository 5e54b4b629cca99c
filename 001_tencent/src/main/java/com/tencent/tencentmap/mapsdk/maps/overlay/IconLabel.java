/*
 * Draws a bitmap icon as a textured GL quad placed around an anchor point, with an optional
 * untextured backdrop and a screen-space hit test. loadTexture pads the icon into a power-of-two
 * bitmap, uploads it and builds the quad from the icon size and anchor. draw renders that quad,
 * and getLeft, getRight, getTop and getBottom give the same extents for hitTest.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tencent.map.lib.gl.GlUtil;

import javax.microedition.khronos.opengles.GL10;

public class IconLabel extends BaseOverlay {

  /**
   * A value of 1 centres the quad vertically on the point; any other value puts the point on the
   * quad's bottom edge. The constructor replaces the default with layout.
   */
  public int anchor = 2;

  public IconLabel(GL10 gl, Bitmap iconBmp, int layout, int textureName) {
    super(gl, iconBmp, layout, textureName);
    anchor = layout;
  }

  public float getLeft() {
    return -(getWidth() / 2);
  }

  public float getRight() {
    return getWidth() / 2;
  }

  public float getTop() {
    float top = 0;
    float high = getHeight();
    if (anchor == 1) {
      top = high / 2;
    } else {
      top = high;
    }
    return top;
  }

  public float getBottom() {
    float fBottom = getTop() - getHeight();
    return fBottom;
  }

  public boolean hitTest(float hitx, float hity, DoublePoint p) {

    float fLeft = getLeft();
    float fRight = getRight();
    float ftop = getTop();
    float fBottom = getBottom();

    // Example: width 30, height 40, anchor 2 gives left -15, right 15, top 40, bottom 0, so a hit
    // needs x in [p.x-15, p.x+15] and y in [p.y-40, p.y].
    return (hitx >= p.x - Math.abs(fLeft)) && (hitx <= p.x + Math.abs(fRight)) && (hity <= p.y + Math.abs(fBottom))
        && (hity >= p.y - Math.abs(ftop));
  }

  public void loadTexture(GL10 gl, Bitmap iconBmp) {
    width = iconBmp.getWidth();
    height = iconBmp.getHeight();

    int targetWid = 2;
    int targetHei = 2;

    // Pad the texture size to a power of two
    while (targetWid < width) {
      targetWid = targetWid << 1;
    }

    while (targetHei < height) {
      targetHei = targetHei << 1;
    }

    float fLeft = -(width / 2);
    float fRight = -fLeft;
    float fTop;
    float fBottom;
    if (anchor == 1) {
      fTop = (height / 2);
      fBottom = -fTop;
    } else {
      fTop = height;
      fBottom = 0;
    }

    // The corners run top-left, bottom-left, bottom-right, top-right, which is the order a
    // four-vertex triangle fan needs.
    vertexBuffer = GlUtil.makeFloatBuffer(new float[] { fLeft, fTop, 0, fLeft, fBottom, 0, fRight,
        fBottom, 0, fRight, fTop, 0 });

    // Texture coordinates cover only the icon's part of the padded bitmap, for example 100 / 128 =
    // 0.78125.
    float texWid = (float) width / targetWid;
    float texHei = (float) height / targetHei;

    texCoordBuffer = GlUtil.makeFloatBuffer(
       new float[] { 0, 0, 0, texHei, texWid, texHei, texWid, 0 });
    Bitmap bmp = MapUtils.createBitmap(targetWid, targetHei,
        Bitmap.Config.ARGB_8888);
    if (bmp != null) {
      Canvas canvas = new Canvas(bmp);
      // Clearing to transparent keeps the padding around the icon invisible.
      bmp.eraseColor(0);
      canvas.drawBitmap(iconBmp, 0, 0, paint);
      textureId = GlUtil.loadTexture(gl, bmp);
      bmp.recycle();
    } else {
      textureId = 0;
    }
  }

  @Override
  public void draw(GL10 gl) {
    // The icon is blended with GL_ONE as the source factor, and source-alpha blending is restored
    // afterwards for whatever draws next.
    gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
    super.draw(gl);
    // draw backdrop
    if (showBackdrop) {
      drawBackdrop(gl);
    }
    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
  }

  /**
   * These are static, so they are shared by every label.
   */
  public static int backgroundColor = Color.argb(230, 243, 243, 243);
  public static boolean showBackdrop = true;
  public static float scaleX = 0.75f;
  public static float scaleY = 0.7f;

  public void drawBackdrop(GL10 gl) {
    gl.glPushMatrix();
    gl.glCullFace(GL10.GL_FRONT);
    // The backdrop reuses the icon's quad, shrunk around the anchor and drawn untextured in
    // backgroundColor.
    gl.glScalef(scaleX, scaleY, 1);
    float fFillAlpha = MapUtils.normalizeChannel(Color.alpha(backgroundColor));
    float fFillRed = MapUtils.normalizeChannel(Color.red(backgroundColor));
    float fFillGreen = MapUtils.normalizeChannel(Color.green(backgroundColor));
    float fFillBlue = MapUtils.normalizeChannel(Color.blue(backgroundColor));
    gl.glColor4f(fFillRed, fFillGreen, fFillBlue, fFillAlpha);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    gl.glCullFace(GL10.GL_BACK);
    gl.glPopMatrix();
  }

}
