/*
 * Keeps the list of panorama overlays and passes drawing, touch and tap input to them. Any overlay
 * whose type (1 to 4) has been switched off is skipped. Add, clear, draw and both dispatch methods
 * all synchronize on the same list, so calls from the GL thread and the UI thread never walk it
 * while it is being changed. Drawing runs first to last, while input runs last to first so the
 * overlay added latest is asked first; the first one that returns true stops the dispatch.
 */
package com.tencent.tencentmap.streetviewsdk.overlay;

import android.view.MotionEvent;

import com.tencent.tencentmap.streetviewsdk.TextureCache;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class OverlayManager {
    /**
     * Each flag hides one overlay type; an overlay whose type is outside 1 to 4 passes every check
     * and is always drawn and given events.
     */
    boolean type1Visible = true;
    boolean type2Visible = true;
    boolean type3Visible = true;
    private boolean type4Visible = true;
    private ArrayList<Overlay> overlays = new ArrayList<Overlay>();

    public void clearOverlays() {
        synchronized (overlays) {
            overlays.clear();
        }
    }

    public void addOverlay(Overlay overlay) {
        synchronized (overlays) {
            //重复添加判断
            for (Overlay overlay0 : overlays) {
                // Only one overlay per concrete class is kept: a second RoadOverlay2, even a
                // different object, is silently dropped, so clearOverlays must run before a
                // replacement is added.
                if (overlay0.getClass().getName().equals(overlay.getClass().getName())) {
                    return;
                }
            }
            overlays.add(overlay);
        }
    }

    public void drawOverlays(GL10 gl, TextureCache cache) {
        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                // Example: with type2Visible false, a RoadOverlay2 (type 2) fails the second
                // clause and is skipped, while an EntranceOverlay (type 3) passes all four
                // clauses.
                if (
                        (type1Visible || overlay.overLayType != 1)
                                && (type2Visible || overlay.overLayType != 2)
                                && (type3Visible || overlay.overLayType != 3)
                                && (type4Visible || overlay.overLayType != 4)) {
                    overlay.draw(gl, cache);
                }
            }
        }
    }

    public boolean dispatchTouch(MotionEvent ev) {
        synchronized (overlays) {
            // Walks from the end so that overlays added later are asked before earlier ones.
            for (int i = overlays.size() - 1; i >= 0; i--) {
                Overlay overlay = overlays.get(i);
                if (
                        (type1Visible || overlay.overLayType != 1)
                                && (type2Visible || overlay.overLayType != 2)
                                && (type3Visible || overlay.overLayType != 3)
                                && (type4Visible || overlay.overLayType != 4)) {
                    //根据 overlay的onTouch返回来实现事件拦截
                    if (overlay.onTouch(ev)) {
                        //如果onTouch返回了true的话，则不继续分发touch事件
                        return true;
                    }
                }
            }
            // False means no visible overlay took the touch, so the caller may handle it.
            return false;
        }
    }

    public final boolean dispatchTap(float x, float y) {
        synchronized (overlays) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                Overlay overlay = overlays.get(i);
                if (
                        (type1Visible || overlay.overLayType != 1)
                                && (type2Visible || overlay.overLayType != 2)
                                && (type3Visible || overlay.overLayType != 3)
                                && (type4Visible || overlay.overLayType != 4)) {
                    //根据 overlay的onTap返回来实现事件拦截
                    if (overlay.onTap(x, y)) {
                        //如果onTap返回了true的话，则不继续分发tap事件
                        return true;
                    }
                }
            }
            // False means no visible overlay took the tap.
            return false;
        }
    }

    /**
     * The flags take effect on the next draw or dispatch; changing one does not trigger a redraw
     * here.
     */
    public void setType1Visible(boolean visible) {
        type1Visible = visible;
    }

    public void setType2Visible(boolean visible) {
        type2Visible = visible;
    }

    public void setType3Visible(boolean visible) {
        type3Visible = visible;
    }

    public void setType4Visible(boolean visible) {
        type4Visible = visible;
    }

}
