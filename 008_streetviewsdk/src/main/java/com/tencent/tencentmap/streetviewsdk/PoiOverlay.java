/*
 * Shows linked street points of interest as markers in the panorama overlay and turns a
 * press-and-release on one into a jump to that point. getItem pairs each poi with the view at the
 * same index, rasterizes that view into the marker bitmap, and wraps it in a PoiItem carrying the
 * poi's coordinates and svid. PoiItem tracks a pressed state across touch events, so a tap fires
 * only when both the down and the up land on the marker.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.LinkStreetPoi;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.ItemizedOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

/**
 *  polivew的显示的Overlay
 */
public final class PoiOverlay extends ItemizedOverlay {

    private ArrayList<LinkStreetPoi> pois;
    private ArrayList<View> poiViews;

    public PoiOverlay(ArrayList<LinkStreetPoi> pois, ArrayList<View> poiViews) {
        this.pois = pois;
        this.poiViews = poiViews;
    }

    @Override
    public final int size() {
        // The count follows the poi list, so a poi without a matching view still gets an index,
        // but getItem returns null for it.
        return this.pois.size();
    }

    @Override
    public final ItemModel getItem(int index) {
        final LinkStreetPoi poi = pois.get(index);
        // An index past the view list yields no item; for example, 4 pois and 3 views leave index
        // 3 empty.
        if (index >= poiViews.size()) {
            return null;
        }
        final View poiView = poiViews.get(index);
        if (poi == null || poiView == null) return null;
        final int width = poiView.getWidth();
        final int height = poiView.getHeight();
        // An unmeasured view cannot be drawn into a bitmap of nonzero size, so the item is
        // skipped.
        if (width == 0 || height == 0) return null;
        ItemModel st = new PoiItem(poi.x, poi.y, poi.svid, new ItemModel.IItemMarkerAdapter() {

            @Override
            public String getMarkerUID() {
                // The key combines svid with the current panorama's svid, so the same poi seen
                // from another panorama gets a separate marker.
                return "linkpoi" + poi.svid + PanoramaManager.getInstance().getSvid();
            }

            @Override
            public Bitmap getMarker(int focus) {
                Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                bm.eraseColor(0xFFFFFFFF & 0);
                poiView.draw(canvas);

                // Only focus value 1 selects the faded variant; every other value returns the
                // plain rendering.
                if (focus == 1) {
                    // 焦点状态下以半透明绘制
                    Bitmap bmFocused = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvasFoc = new Canvas(bmFocused);
                    bmFocused.eraseColor(0xFFFFFFFF & (0));
                    Paint p = new Paint();
                    // Alpha 128 out of 255 copies the rendering at about half opacity onto a fresh
                    // transparent bitmap, and the original is recycled once copied.
                    p.setAlpha(128);
                    canvasFoc.drawBitmap(bm, 0, 0, p);
                    bm.recycle();
                    bm = bmFocused;
                    return BitmapUtils.toPowerOfTwo(bm);
                }
                return BitmapUtils.toPowerOfTwo(bm);
            }

            @Override
            public int getMarkerWidth() {
                return width;
            }

            @Override
            public int getMarkerHeight() {
                return height;
            }

            @Override
            public void onGetMarker(boolean mayVisible) {

            }
        });
        return st;
    }

    final class PoiItem extends ItemModel {
        /**
         * The tap target is built once in the constructor, so the up event only forwards it to
         * PanoramaManager.onTapPoint.
         */
        private Point point;
        private boolean pressed = false;

        public PoiItem(double x, double y, String svid, IItemMarkerAdapter imkAdapter) {
            super(x, y, imkAdapter);
            point = new Point();
            point.x = x;
            point.y = y;
            point.svid = svid;
        }

        @Override
        protected final float onGetItemHeightOffset() {
            return 0;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any event outside the marker cancels a pending press, so dragging off the marker and
            // releasing does nothing.
            if (!testHint(event.getX(), event.getY())) {
                pressed = false;
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // An up with no earlier down on the marker is not a tap and is left unconsumed
                    // for other handlers.
                    if (!pressed) return false;
                    PanoramaManager.getInstance().onTapPoint(point);
                    pressed = false;
                    return true;
                case MotionEvent.ACTION_DOWN:
                    // The down is recorded but not consumed, so other overlays still see the start
                    // of the gesture.
                    pressed = true;
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    return false;
            }
            return false;
        }
    }
}
