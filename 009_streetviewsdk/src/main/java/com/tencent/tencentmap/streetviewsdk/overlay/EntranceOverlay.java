/*
 * Shows up to three entrances as tappable markers in the panorama, each drawn from the Android
 * view at the same index in a second list, so the two lists must stay index-aligned. getItem turns
 * an entrance and its laid-out view into an ItemModel whose adapter draws that view into a
 * transparent bitmap. A tap saves the camera state and then selects the entrance's scene as a new
 * point. Type 3 lets OverlayManager hide or show all entrance markers together.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.StreetViewController2;
import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.overlay.model.ItemModel;

import java.util.ArrayList;

public class EntranceOverlay extends ItemizedOverlay {
    private ArrayList<EntranceInfo> entrances;
    private ArrayList<? extends View> entranceViews;

    public EntranceOverlay(ArrayList<EntranceInfo> entrances, ArrayList<? extends View> entranceViews) {
        super();
        // Type 3 is the group that OverlayManager.setType3Visible switches on or off.
        overLayType = 3;
        this.entrances = entrances;
        this.entranceViews = entranceViews;
    }

    @Override
    public int size() {
        // Caps the markers at three: with five entrances only indices 0 to 2 are offered, and with
        // one entrance only index 0.
        return Math.min(3, entrances.size());
    }

    @Override
    public ItemModel getItem(int i) {
        final EntranceInfo info = entrances.get(i);
        if (i >= entrances.size()) {
            return null;
        }
        final View view = entranceViews.get(i);
        if (info == null || view == null) {
            return null;
        }
        final int width = view.getWidth();
        final int height = view.getHeight();
        // A view that has not been laid out yet reports a size of zero, so no marker is built for
        // it until it has a real size.
        if (width == 0 || height == 0) {
            return null;
        }
        ItemModel.IItemMarkerAdapter adapter = new ItemModel.IItemMarkerAdapter() {

            @Override
            public String getMarkerUID() {
                // The key joins the entrance id with the current scene id, so the same entrance
                // seen from another scene gets its own texture entry.
                return "entrance" + info.reid + StreetViewController2.getInstance().getCurrentSvid();
            }

            @Override
            public Bitmap getMarker(int index) {
                return renderViewToBitmap(view, width, height);
            }

            @Override
            public void onGetMarker(boolean hasMarker) {
            }

            @Override
            public int getMarkerWidth() {
                return width;
            }

            @Override
            public int getMarkerHeight() {
                return height;
            }
        };
        // The double constructor keeps rex/rey as given, without the geo-to-pixel projection that
        // the int constructor applies.
        ItemModel itemModel = new ItemModel(info.rex, info.rey, adapter);
        return itemModel;
    }

    @Override
    public void onTap(int position, float x, float y) {
        EntranceInfo info = entrances.get(position);
        if (info == null) {
            return;
        }
        Point selectedPoint = new Point();
        selectedPoint.x = info.rex;
        selectedPoint.y = info.rey;
        selectedPoint.svid = info.reid;
        // The camera state is saved first, while the current scene is still active, and only then
        // is the entrance point selected.
        StreetViewController2.getInstance().saveCameraState();
        StreetViewController2.getInstance().onPointSelected(selectedPoint);
    }

    private Bitmap renderViewToBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap is cleared to transparent so pixels the view leaves unpainted stay
        // see-through; toPowerOfTwo then pads it to the size the GL texture needs.
        bitmap.eraseColor(0);// 清空背景
        view.draw(canvas);
        return BitmapUtils.toPowerOfTwo(bitmap);
    }

}
