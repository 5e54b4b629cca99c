package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the map's tile layer and drives it: the tiles in view after each move or zoom, drawing
 * and the next local lookup on each draw, and downloads in batches on a worker thread.
 */
class LayerManager {
	/**
	 * The tile server. No address stands in the code, so it goes under the .example names of the
	 * SDK's other servers. The query carries the layer's batch size and the x,y,zoom of each tile.
	 */
	static final String TILE_URL = "http://tiles.maps.example/tiles?b=";

	final MapView mapView;
	final MapProjection projection;
	/** While true, no downloads start. */
	boolean paused = false;
	private final MapView.MapAdapter mapAdapter;
	private final List<BaseLayer> layers = new ArrayList<BaseLayer>();
	final HandlerThread worker = new HandlerThread("map-tiles");
	private final Handler downloads;
	private final Runnable downloadPass = new Runnable() {
		@Override
		public void run() {
			for (BaseLayer layer : layers) {
				layer.downloadBatch();
			}
		}
	};

	LayerManager(MapView mapView, MapProjection projection) {
		this.mapView = mapView;
		this.projection = projection;
		mapAdapter = new MapView.MapAdapter(mapView);
		worker.start();
		downloads = new Handler(worker.getLooper());

		GridLayer base = new GridLayer();
		base.layerName = "base";
		base.batchLoad = true;
		base.options = new UrlFormatter() {
			@Override
			public String formatUrl(int batchSize, int... tileParams) {
				StringBuilder url = new StringBuilder(TILE_URL).append(batchSize).append("&t=");
				for (int i = 0; i + 2 < tileParams.length; i += 3) {
					url.append(i == 0 ? "" : ";").append(tileParams[i]).append(',')
							.append(tileParams[i + 1]).append(',').append(tileParams[i + 2]);
				}
				return url.toString();
			}
		};
		base.tileSource = new TileSource();
		base.tileStore = new TileStore(new File(mapView.getContext().getCacheDir(), "tiles"));
		base.ready = true;
		base.setLayerManager(this);
		base.initialize();
		Tiles.setListener(base.tileStore);
		layers.add(base);
	}

	/** Redraws the map. */
	void refresh() {
		mapView.postInvalidate();
	}

	/** Wakes the download pass, which takes the tiles that have gathered meanwhile. */
	void requestRefresh() {
		if (!paused && !downloads.hasCallbacks(downloadPass)) {
			downloads.postDelayed(downloadPass, 50);
		}
	}

	MapView.MapAdapter getMapAdapter() {
		return mapAdapter;
	}

	/** After a zoom, the tiles shown so far stay as scaled fallbacks until the new level loads. */
	void refreshTiles(boolean fastMove, boolean zoomChanged) {
		for (BaseLayer layer : layers) {
			if (zoomChanged) {
				layer.collectDisplayTiles();
			}
			layer.refreshTiles(new ArrayList<Tiles.OffsetTileCoord>(), fastMove, zoomChanged);
		}
	}

	void draw(Canvas canvas) {
		for (BaseLayer layer : layers) {
			layer.drawLayer(canvas);
			layer.processNextTask();
		}
	}

	void release() {
		downloads.removeCallbacks(downloadPass);
		worker.quit();
		for (BaseLayer layer : layers) {
			layer.release();
		}
	}
}
