/*
 * Keeps the map's overlay elements in three lists (drawn below, among and above the engine's own
 * annotations), draws them each frame and routes taps to them. addElement and removeElement change
 * the lists under the lock of tappableElements. drawElements and onTap copy a list under that same
 * lock and then draw or hit-test the copy outside it. drawElements must bracket the engine's
 * annotation pass, because tappable groups draw their polylines before it and their other content
 * after it. A tap that no element claims is passed to the native engine, and only reaches
 * elementListener when the engine reports a result of type 1.
 */
package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.map.lib.gl.JNI;
import com.tencent.tencentmap.mapsdk.maps.overlay.CoordConverter;
import com.tencent.tencentmap.mapsdk.maps.overlay.LineRenderer;
import com.tencent.tencentmap.mapsdk.maps.overlay.MapContext;
import com.tencent.tencentmap.mapsdk.maps.overlay.Overlay;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayGroup;
import com.tencent.tencentmap.mapsdk.maps.overlay.OverlayManager;
import com.tencent.tencentmap.mapsdk.maps.overlay.TapEvent;
import com.tencent.tencentmap.mapsdk.maps.overlay.TapListener;

import java.util.ArrayList;

public class ElementLayer {

    /**
     * Kept sorted by ascending z-index; its monitor also guards overlayElements and
     * underlayElements.
     */
    private ArrayList<Overlay> tappableElements;
    private ArrayList<Overlay> overlayElements;
    private ArrayList<Overlay> underlayElements;
    /**
     * Reused by every drawElements call, so each pass clears it before refilling.
     */
    private ArrayList<Overlay> drawBuffer;
    private MapContext mapContext;
    private TapListener elementListener;

    public ElementLayer(MapContext context) {
        this.mapContext = context;
        this.tappableElements = new ArrayList<>();
        this.overlayElements = new ArrayList<>();
        this.underlayElements = new ArrayList<>();
        this.drawBuffer = new ArrayList<>();
    }

    /**
     * Adds element to the tappable list, once only. Example: z-indices [1, 2, 2, 3] and a new
     * element with z-index 2; the equal entries move addIndex to 2 and then 3, and the entry with
     * 3 stops the scan, so the element goes in at index 3, after both 2s. An empty list puts it at
     * index 0.
     */
    public void addElement(Overlay element) {
        synchronized (this.tappableElements) {
            // An element already present, by equals, is left where it is and is not re-sorted.
            if (this.tappableElements.contains(element)) {
                return;
            }
            // keep the list ordered by z-index, inserting after elements of equal z-index
            int addIndex = this.tappableElements.size();
            for (int i = 0; i < this.tappableElements.size(); i++) {
                Overlay entry = this.tappableElements.get(i);
                if (entry.getZIndex() > element.getZIndex()) {
                    addIndex = i;
                    break;
                } else if (element.getZIndex() == entry.getZIndex()) {
                    addIndex = i + 1;
                }
            }
            this.tappableElements.add(addIndex, element);
        }
    }

    /**
     * Removes element from all three lists and asks for a redraw after each list it was found in.
     */
    public void removeElement(Overlay element) {
        synchronized (this.tappableElements) {
            if (this.tappableElements.remove(element)) {
                this.mapContext.getController().requestRender();
            }
            if (this.overlayElements.remove(element)) {
                this.mapContext.getController().requestRender();
            }
            if (this.underlayElements.remove(element)) {
                this.mapContext.getController().requestRender();
            }
        }
    }

    /**
     * Returns the engine's drawAnnotation result, so the caller knows whether another frame is
     * needed.
     */
    public boolean drawElements(LineRenderer canvas, OverlayManager projection) {
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.underlayElements);
        }
        // Elements draw outside the lock, so a slow draw does not block addElement or
        // removeElement.
        for (Overlay element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.tappableElements);
        }
        // Every tappable group draws its polylines before the engine's annotations are drawn, and
        // only then the draw pass.
        for (Overlay element : this.drawBuffer) {
            if (element instanceof OverlayGroup) {
                ((OverlayGroup) element).drawPolylines(canvas, projection);
            }
        }
        boolean needRedraw = this.mapContext.getEngine().drawAnnotation();
        for (Overlay element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.overlayElements);
        }
        for (Overlay element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        return needRedraw;
    }

    /**
     * Hit-tests from the end of the combined list, so overlay elements are tried first, then
     * tappable ones from highest z-index down, then underlay ones. The first hit ends the search
     * and returns true.
     */
    public boolean onTap(OverlayManager projection, float winx, float winy) {
        ArrayList<Overlay> elementsTmp;
        synchronized (this.tappableElements) {
            int size = (this.underlayElements.size() + this.tappableElements.size()) + this.overlayElements.size();
            elementsTmp = new ArrayList<>(size);
            elementsTmp.addAll(this.underlayElements);
            elementsTmp.addAll(this.tappableElements);
            elementsTmp.addAll(this.overlayElements);
        }
        for (int i = elementsTmp.size() - 1; i >= 0; i--) {
            Overlay element = elementsTmp.get(i);
            if (element.hitTest(projection, winx, winy)) {
                return true;
            }
        }
        if (handleNativeTap(winx, winy)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when no listener is set, without asking the engine at all; a result of any
     * type other than 1 also returns false.
     */
    private boolean handleNativeTap(float winx, float winy) {
        boolean handled = false;
        if (this.elementListener == null) {
            return false;
        }
        JNI.TapResult element = this.mapContext.getEngine().onTap(winx, winy);
        if (element == null) {
            return false;
        }
        if (element.type == 1) {
            handled = true;
            if (this.elementListener != null) {
                // The engine's x and y are converted to a geographic point before the event is
                // built.
                this.elementListener.onTap(new TapEvent(element.name, CoordConverter.toGeoPoint(element.x, element.y)));
            }
        }
        return handled;
    }
}
