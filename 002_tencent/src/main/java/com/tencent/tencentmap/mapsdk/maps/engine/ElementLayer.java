package com.tencent.tencentmap.mapsdk.maps.engine;

import com.tencent.map.lib.gl.JNI;

import java.util.ArrayList;

/**
 * Holds three element lists, all guarded by the tappableElements monitor. Drawing runs underlay,
 * then tappable, then overlay, and taps are tested in the reverse of that order.
 */
public class ElementLayer {

    private ArrayList<MapElement> tappableElements;
    private ArrayList<MapElement> overlayElements;
    private ArrayList<MapElement> underlayElements;
    private ArrayList<MapElement> drawBuffer;
    private MapContext mapContext;
    private ElementListener elementListener;

    public ElementLayer(MapContext context) {
        this.mapContext = context;
        this.tappableElements = new ArrayList<>();
        this.overlayElements = new ArrayList<>();
        this.underlayElements = new ArrayList<>();
        this.drawBuffer = new ArrayList<>();
    }

    public void addElement(MapElement element) {
        synchronized (this.tappableElements) {
            // An element already in the list is ignored, so adding it twice has no effect.
            if (this.tappableElements.contains(element)) {
                return;
            }
            // keep the list ordered by z-index, inserting after elements of equal z-index
            int addIndex = this.tappableElements.size();
            // Example: with z-indices [1, 2, 2, 3], a new element with z-index 2 goes in at index
            // 3, after both existing 2s and before the 3.
            for (int i = 0; i < this.tappableElements.size(); i++) {
                MapElement entry = this.tappableElements.get(i);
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
     * Removes the element from every list, and requests a render once for each list that contained
     * it.
     */
    public void removeElement(MapElement element) {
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
     * Each list is copied into drawBuffer under the lock and drawn outside it. This way, element
     * draw calls never run while adds and removes are blocked. drawBuffer itself is used without
     * the lock.
     */
    public boolean drawElements(LineBuilder canvas, Projection projection) {
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.underlayElements);
        }
        for (MapElement element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.tappableElements);
        }
        // Every tappable element gets preDraw before the engine's annotations are drawn, and only
        // then the draw pass.
        for (MapElement element : this.drawBuffer) {
            if (element instanceof OverlayElement) {
                ((OverlayElement) element).preDraw(canvas, projection);
            }
        }
        boolean needRedraw = this.mapContext.getMapEngine().drawAnnotation();
        for (MapElement element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        this.drawBuffer.clear();
        synchronized (this.tappableElements) {
            this.drawBuffer.addAll(this.overlayElements);
        }
        for (MapElement element : this.drawBuffer) {
            element.draw(canvas, projection);
        }
        return needRedraw;
    }

    public boolean onTap(Projection projection, float winx, float winy) {
        ArrayList<MapElement> elementsTmp;
        synchronized (this.tappableElements) {
            int size = (this.underlayElements.size() + this.tappableElements.size()) + this.overlayElements.size();
            elementsTmp = new ArrayList<>(size);
            elementsTmp.addAll(this.underlayElements);
            elementsTmp.addAll(this.tappableElements);
            elementsTmp.addAll(this.overlayElements);
        }
        // Walks the elements from last drawn to first, so the topmost element sees the tap first.
        // The first one that handles it stops the search.
        for (int i = elementsTmp.size() - 1; i >= 0; i--) {
            MapElement element = elementsTmp.get(i);
            if (element.onTap(projection, winx, winy)) {
                return true;
            }
        }
        if (handleNativeTap(winx, winy)) {
            return true;
        }
        return false;
    }

    /**
     * The engine is only asked when a listener is set. Only results of type 1 are reported and
     * count as handled.
     */
    private boolean handleNativeTap(float winx, float winy) {
        boolean handled = false;
        if (this.elementListener == null) {
            return false;
        }
        JNI.TapResult element = this.mapContext.getMapEngine().onTap(winx, winy);
        if (element == null) {
            return false;
        }
        if (element.type == 1) {
            handled = true;
            if (this.elementListener != null) {
                this.elementListener.onElementTap(new TapEvent(element.name, GeoUtil.toGeoPoint(element.x, element.y)));
            }
        }
        return handled;
    }
}
