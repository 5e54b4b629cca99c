/*
 * Draws the map's scale bar into the GL scene. Each draw call builds a bitmap with a distance
 * label above a bracket-shaped line, loads it through an IconHolder texture and moves it into the
 * top band of the view. The distance comes from a table of metre steps indexed by zoom level.
 * updateScale turns a step into pixels with the projection's latitude scale at the point under the
 * view's screen location, and moves to shorter steps until the bar fits in half the view width.
 * Positioning and fitting use the size given to setViewSize, so it must be set before drawing.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import javax.microedition.khronos.opengles.GL10;

public class ScaleBarRenderer
{
  /**
   * The table is indexed by zoomLevel − 1, so zoom 1 starts at 20,000,000 m and zoom 20 at 10 m.
   * It has 20 entries, so zoom levels outside 1..20 fail the lookup. Zooms 6 and 7 both start at
   * 200,000 m.
   */
  private final int[] zoomScales = { 20000000, 10000000, 5000000, 1000000, 500000, 200000, 200000, 100000, 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 25, 10 };
  private int visibility;
  private int alignment;
  private Bitmap bitmap;
  private IconHolder texture;
  private String text;
  private int widthPx;
  private int viewWidth;
  private int viewHeight;
  private float textRatio;
  private float barHeight;
  private Paint linePaint;
  private Paint fillPaint;
  private float density;
  private TextPaint textPaint;
  private Rect textBounds;
  private int topMarginDp;
  private OverlayMapView mapView;
  private LogoOverlay logoManager;

  public ScaleBarRenderer(Context context, OverlayMapView mapView, LogoOverlay logoManager)
  {
    // A visibility of 1 makes draw return at once. Alignment 0 is left, 1 is centre and 2 is
    // right.
    this.visibility = 0;
    this.alignment = 0;
    this.text = "";
    this.widthPx = 0;
    // Fraction of the view width kept as a side margin for left or right alignment, e.g. 0.035 ×
    // 1080 ≈ 37.8 px.
    this.textRatio = 0.035F;
    // 18 dp, turned into pixels once the density is known, e.g. 54 px at density 3.
    this.barHeight = 18.0F;
    this.density = 1.0F;
    this.topMarginDp = 25;

    this.bitmap = null;
    this.texture = null;

    this.logoManager = null;

    this.density = context.getResources().getDisplayMetrics().density;
    this.linePaint = new Paint();
    this.linePaint.setAntiAlias(true);
    // -16777216 is 0xFF000000, opaque black.
    this.linePaint.setColor(-16777216);
    this.linePaint.setStrokeWidth(1.0F * this.density);
    this.linePaint.setStyle(Paint.Style.STROKE);

    // Flag 65 is ANTI_ALIAS_FLAG (1) plus LINEAR_TEXT_FLAG (64). The fill paint below is fully
    // transparent.
    this.textPaint = new TextPaint(65);
    this.textPaint.setAntiAlias(true);
    this.textPaint.setColor(-16777216);
    this.textPaint.setTextSize(12.0F * this.density);

    this.fillPaint = new Paint(65);
    this.fillPaint.setStyle(Paint.Style.FILL);
    this.fillPaint.setColor(0);

    this.textBounds = new Rect();

    this.mapView = mapView;
    this.barHeight *= this.density;

    this.logoManager = logoManager;
  }

  public void draw(GL10 gl, OverlayMapView mapView, boolean logoVisible)
  {
    if (this.visibility == 1)
      return;
    if (this.barHeight == 0.0F)
      return;
    // The bitmap is rebuilt on every draw, so the previous one is recycled first.
    if ((this.bitmap != null) && (!this.bitmap.isRecycled())) {
      this.bitmap.recycle();
    }
    this.bitmap = buildBitmap();

    if (this.bitmap == null)
      return;
    if (this.texture == null) {
      this.texture = new IconHolder();
    }
    if (this.bitmap == null)
      return;
    // The texture is keyed by BitmapUtil.getBitmapKey of the new bitmap.
    this.texture.setIcon(false, this.bitmap, BitmapUtil.getBitmapKey(this.bitmap), 1);

    // Push and pop keep the bar's translation from affecting later drawing.
    gl.glPushMatrix();
    positionBar(gl, mapView, logoVisible);
    this.texture.getTexture(gl, mapView, false).draw(gl);
    gl.glPopMatrix();
  }

  // Alignment: 0 = left, 1 = center, 2 = right; the bar sits below the logo when it is visible.
  private void positionBar(GL10 gl, OverlayMapView mapView, boolean logoVisible)
  {
    float x = 0.0F;
    float y = 0.0F;

    // Coordinates are centred on the view. With a 1920 px height and density 3, y = −960 + 75 =
    // −885, plus the logo's height when the logo is shown.
    float topOffset = this.topMarginDp * this.density;
    if ((this.logoManager != null) && (logoVisible)) {
      Rect logoRect = this.logoManager.getLogoRect();
      topOffset += logoRect.bottom - logoRect.top;
    }
    y = -this.viewHeight / 2.0F + topOffset;

    // Left: for a 1080 px view and 300 px bitmap, x = (−1080 + 300)/2 + 37.8 = −352.2. Centre
    // gives 0, and any other alignment value leaves x at 0.
    if (this.alignment == 0)
      x = (-this.viewWidth + this.bitmap.getWidth()) / 2.0F + this.textRatio * this.viewWidth;
    else if (this.alignment == 1)
      x = (this.bitmap.getWidth() - this.bitmap.getWidth()) / 2.0F;
    else if (this.alignment == 2) {
      x = (this.viewWidth - this.bitmap.getWidth()) / 2.0F - this.textRatio * this.viewWidth;
    }
    // The bar is pushed back by the camera distance.
    gl.glTranslatef(x, y, -mapView.getCameraDistance());
  }

  // Picks the scale step whose bar fits within half the view width and at least the given pixel limit.
  private void updateScale(int zoomLevel, int limit)
  {
    // The zoom level must be 1..20. For example, zoom 10 gives 10,000 m; if that comes to 500 px
    // and the view is 800 px wide, 500 > 400, so zoom 11 gives 5,000 m = 250 px, which fits.
    int[] location = new int[2];
    this.mapView.getLocationOnScreen(location);
    OverlayManager projection = this.mapView.getProjection();
    GeoPoint center = projection.fromScreenLocation(new DoublePoint(location[0], location[1]));

    int scale = this.zoomScales[(zoomLevel - 1)];
    float width = (float) (scale / projection.getLatitudeScale(center.getLatitudeE6() / 1000000.0D));
    while (width > this.viewWidth / 2)
    {
      zoomLevel++;

      // The loop stops before reading zoom 20's entry, keeping the last width even if it is still
      // over half the view.
      if (zoomLevel >= this.zoomScales.length)
        break;
      scale = this.zoomScales[(zoomLevel - 1)];
      width = (float) (scale / projection.getLatitudeScale(center.getLatitudeE6() / 1000000.0D));
    }

    // If the bar is narrower than limit, the method steps back one level to the next longer
    // distance, without checking the half-width fit again.
    if ((width < limit) && (--zoomLevel >= 1)) {
      scale = this.zoomScales[(zoomLevel - 1)];
      width = (float) (scale / projection.getLatitudeScale(center.getLatitudeE6() / 1000000.0D));
    }

    this.widthPx = Math.round(width);
    String unit = "m";
    // Steps over 2000 m are shown in whole kilometres, so 5000 reads "5km" while 2000 stays
    // "2000m".
    if (scale > 2000) {
      scale /= 1000;
      unit = "km";
    }
    this.text = (scale + unit);
  }

  private Bitmap buildBitmap() {
    // The first fit uses no minimum width. If the label plus 5 px is wider than the bar, the
    // second fit passes that as the minimum, so the bar can step back one level to a longer, wider
    // step.
    updateScale(this.mapView.getMapState().getZoomLevel(), 0);
    int width = this.widthPx;
    this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
    if (this.textBounds.width() + 5 > width) {
      updateScale(this.mapView.getMapState().getZoomLevel(), this.textBounds.width() + 5);
      width = this.widthPx;
      this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
    }
    Bitmap bmp = Bitmap.createBitmap(width, Math.round(this.barHeight), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    bmp.eraseColor(0);
    canvas.drawPaint(this.fillPaint);

    // The baseline sits 2 dp above the bitmap's bottom, with end ticks rising to 5 dp. The right
    // tick is drawn at x = width, on the bitmap's edge.
    canvas.drawLine(0.0F, this.barHeight - 2.0F * this.density, width, this.barHeight - 2.0F * this.density, this.linePaint);
    canvas.drawLine(0.0F, this.barHeight - 2.0F * this.density, 0.0F, this.barHeight - 5.0F * this.density, this.linePaint);
    canvas.drawLine(width, this.barHeight - 2.0F * this.density, width, this.barHeight - 5.0F * this.density, this.linePaint);

    // The layout is 20% wider than the measured text.
    StaticLayout mTextLayout = new StaticLayout(this.text, this.textPaint, (int)Math.round(this.textBounds.width() * 1.2D), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

    canvas.save();

    // Centres the label horizontally over the bar, using integer division, with its top at the
    // bitmap's top.
    canvas.translate((width - this.textBounds.width()) / 2, 0.0F);

    mTextLayout.draw(canvas);

    canvas.restore();

    return bmp;
  }

  public void setViewSize(int viewWidth, int viewHeight) {
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
  }

  public void setAlignment(int position) {
    this.alignment = position;
  }

  public void setVisibility(int visibility) {
    this.visibility = visibility;
  }

  public void release()
  {
    this.mapView = null;
    // Clears the view reference, so updateScale and buildBitmap cannot run after release.
    if ((this.bitmap != null) && (!this.bitmap.isRecycled()))
      this.bitmap.recycle();
  }
}
