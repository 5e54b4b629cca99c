/*
 * Keeps an ordered, duplicate-free list of overlays and uses it to draw them and to test taps
 * against them. Writers lock the list. Each draw or dispatch pass copies the list under the lock
 * and iterates the copy outside it, so overlays added or removed during a pass take effect on the
 * next pass. The frame loop draws in two passes: first polylines, including those inside overlay
 * groups, then all other overlays. Taps are tried on overlays from the most recently added back to
 * the first, and then handed to the native renderer.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.map.lib.gl.JNI;

import java.util.ArrayList;

public class ElementManager {

    private MapContext mapContext;
    private ArrayList<Overlay> elements;
    private TapListener tapListener;

    public ElementManager(MapContext mapContext) {
        this.mapContext = mapContext;
        elements = new ArrayList<Overlay>();
    }

    public void addElement(Overlay element) {
        synchronized (elements) {
            // Adding an overlay that is already present does nothing and requests no render.
            if (elements.contains(element)) {
                return;
            }
            elements.add(element);
        }
        mapContext.getController().requestRender();
    }

    public void removeElement(Overlay element) {
        synchronized (elements) {
            MapLog.debug("elementMgr removeElement");
            // A render is requested only when an overlay was actually removed.
            if (!elements.remove(element)) {
                return;
            }
            mapContext.getController().requestRender();
        }
    }

    public void drawElements(LineRenderer canvas, OverlayManager projection) {
        ArrayList<Overlay> copy;
        synchronized (elements) {
            copy = new ArrayList<Overlay>(elements);
        }
        for (Overlay element : copy) {
            // Polylines are skipped because drawOverlays already drew them in the earlier pass. An
            // OverlayGroup is still drawn here, after drawOverlays drew its polylines.
            if (!(element instanceof PolylineOverlay)) {
                element.draw(canvas, projection);
            }
        }
    }

    // draws polylines and the polylines of overlay groups
    public void drawOverlays(LineRenderer canvas, OverlayManager projection) {
        ArrayList<Overlay> copy;
        synchronized (elements) {
            copy = new ArrayList<Overlay>(elements);
        }
        Overlay element;
        for (int i = 0, size = copy.size(); i < size; ++i) {
            element = copy.get(i);
            if (element instanceof PolylineOverlay) {
                element.draw(canvas, projection);
            } else if (element instanceof OverlayGroup) {
                ((OverlayGroup) element).drawPolylines(canvas, projection);
            }
        }
    }

    public boolean dispatchTouch(OverlayManager proj, float x, float y) {
        ArrayList<Overlay> copy;
        synchronized (elements) {
            copy = new ArrayList<Overlay>(elements);
        }

        // propagate the event to elements in reverse order
        for (int i = copy.size() - 1; i >= 0; i--) {
            Overlay element = copy.get(i);
            // The first overlay whose hitTest returns true consumes the tap, and the native
            // renderer is then not asked.
            if (element.hitTest(proj, x, y)) {
                return true;
            }
        }

        return hitTestNative(x, y);
    }

    private boolean hitTestNative(float winx, float winy) {
        // Asks the renderer what lies under the window point. A null result means nothing there.
        JNI.TapResult obj = mapContext.getRenderer().onTap(winx, winy);
        if (obj == null) {
            return false;
        }
        // Only a result whose type is 1 counts as a hit. It returns true even when no tap
        // listener is set.
        if (obj.type == 1) {
            if (tapListener != null) {
                tapListener.onTap(new TapEvent(obj.name, CoordConverter.toGeoPoint(obj.x, obj.y)));
            }
            return true;
        }
        return false;
    }
}
