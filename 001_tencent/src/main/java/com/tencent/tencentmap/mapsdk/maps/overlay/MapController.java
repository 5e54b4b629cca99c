package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * The map's own settings beside the camera: zoom range, traffic, city names and the elements the
 * engine draws. The engine's data version and vendor are shared by all maps.
 */
public class MapController {
    private static int dataVersion;
    private static int vendor;

    private final MapEngine2 engine;

    public MapController(MapEngine2 engine) {
        this.engine = engine;
    }

    public static void setDataVersion(int version) {
        dataVersion = version;
    }

    public static void setVendor(int value) {
        vendor = value;
    }

    public static int getVendor() {
        return vendor;
    }

    public int getMaxZoom() {
        return engine.getMapState().getMaxScaleLevel();
    }

    public int getMinZoom() {
        return engine.getMapState().getMinScaleLevel();
    }

    public float getRotation() {
        return engine.getMapState().getRotation();
    }

    public void setTrafficEnabled(boolean enabled) {
        engine.setTrafficEnabled(enabled);
    }

    public boolean isTrafficEnabled() {
        return engine.isTrafficEnabled();
    }

    public String getCityName(GeoPoint point) {
        return engine.getCityName(point);
    }

    public void addOverlay(Overlay overlay) {
        engine.getElementManager().addElement(overlay);
    }

    public void removeOverlay(Overlay overlay) {
        engine.getElementManager().removeElement(overlay);
    }
}
