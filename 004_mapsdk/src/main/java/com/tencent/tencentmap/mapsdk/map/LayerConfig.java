/*
 * Holds per-layer settings with defaults (zoom 3 to 20, visible, not ready, no batch loading).
 * copyFrom copies every field from another config, and wraps options through wrap instead of
 * sharing the reference.
 */
package com.tencent.tencentmap.mapsdk.map;

class LayerConfig {

	public LayerConfig() {
	}

	public String layerName = "";
	public int maxZoom = 20;
	public int minZoom = 3;
	public boolean visible = true;
	
	public boolean ready = false;

	public boolean batchLoad = false;
	public boolean preload = false;

	public long lastUpdateTime = 0;
	/**
	 * Default -1; GridLayer returns this value as its hashCode.
	 */
	public int hash = -1;
	public String tag = "";
	public int tileCacheLimit = 3;
	
	// style of the layer, NONE by default
	MapType style = MapType.NONE;
	
	public UrlFormatter options = null;
	
	void copyFrom(LayerConfig layerInit) {
		this.layerName = layerInit.layerName;
		this.maxZoom = layerInit.maxZoom;
		this.minZoom = layerInit.minZoom;
		this.visible = layerInit.visible;
		this.ready = layerInit.ready;
		this.batchLoad = layerInit.batchLoad;
		this.preload = layerInit.preload;
		this.lastUpdateTime = layerInit.lastUpdateTime;
		this.hash = layerInit.hash;
		this.tag = layerInit.tag;
		this.tileCacheLimit = layerInit.tileCacheLimit;
		this.style = layerInit.style;
		// Only replaced when the source has options, so a null source keeps this config's existing
		// options.
		if (layerInit.options != null)
			this.options = layerInit.options.wrap(layerInit.options);
	}
}
