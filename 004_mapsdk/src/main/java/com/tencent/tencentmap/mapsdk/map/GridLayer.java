/*
 * Grid tile layer that keeps three lists of render tiles: drawTiles for the current zoom,
 * previewTiles two levels coarser, and displayTiles holding older bitmaps that stay on screen
 * while new tiles arrive. refreshTiles rebuilds the first two from the bitmap cache, refreshes
 * placement and visibility of displayTiles, and collects missing tiles for download. In batch mode
 * those tiles go into pendingTasks, and each processNextTask call moves one into cachedTasks while
 * Tiles.execute runs. collectDisplayTiles moves tiles that have bitmaps into displayTiles, which
 * drawPreview paints scaled around the hot point. taskLock guards both task lists.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PointF;

import com.tencent.tencentmap.mapsdk.map.BitmapCache.CacheEntry;
import com.tencent.tencentmap.mapsdk.map.Tiles.OffsetTileCoord;
import com.tencent.tencentmap.mapsdk.map.Tiles.RenderTile;
import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;

import java.util.ArrayList;
import java.util.List;

class GridLayer extends TileLayer {

	// use grid to control display of tiles
	private List<RenderTile> displayTiles = null;
	private List<RenderTile> previewTiles = null;

	/**
	 * Tiles taken from pendingTasks and being executed; addTasks skips any tile found here so an
	 * in-flight tile is not queued again.
	 */
	private List<TileCoord> cachedTasks = null;
	private List<TileCoord> pendingTasks = null;
	/**
	 * Guards cachedTasks and pendingTasks. initialize replaces it with a new object, so initialize
	 * must run before any thread synchronizes on it, or two threads could hold different locks.
	 */
	byte[] taskLock = new byte[0];

	/**
	 * Set by computeDownloadTiles when any current-level tile has no cached bitmap; drawPreview
	 * only paints preview tiles while this is true.
	 */
	boolean hasMissingTiles = false;

	PaintFlagsDrawFilter drawFilter = null;

	int visibleTileCount = 0;
	/**
	 * True when every current-level tile was found in the cache. drawPreview then returns at once,
	 * since the normal draw covers the whole view.
	 */
	boolean allTilesCached = false;

	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		if (!(o instanceof GridLayer)) {
			return false;
		}

		GridLayer gridLayer = (GridLayer) o;

		// Two grid layers are equal when their layer names match.
		return this.layerName.equals(gridLayer.layerName);
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

	@Override
	public String toString() {
		return this.layerName;
	}

	@Override
	protected void clearTasks() {
		super.clearTasks();
		synchronized (taskLock) {
			if (cachedTasks != null)
				cachedTasks.clear();
			if (pendingTasks != null)
				pendingTasks.clear();
		}
	}

	@Override
	protected void release() {

		super.release();

		Tiles.setListener(null);

		// Unlike clearTasks there are no null checks here, so release must follow initialize and
		// run only once. Afterwards the task methods see null lists and return early.
		synchronized (taskLock) {
			cachedTasks.clear();
			cachedTasks = null;
			pendingTasks.clear();
			pendingTasks = null;
		}
	}

	@Override
	protected void draw(Canvas canv) {
		// Created once and reused; FILTER_BITMAP_FLAG makes scaled bitmaps drawn by super.draw use
		// filtering. It is removed again so later drawing on the canvas is unaffected.
		if (drawFilter == null)
			drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

		canv.setDrawFilter(drawFilter);
		super.draw(canv);
		canv.setDrawFilter(null);
	}

	@Override
	protected void drawPreview(Canvas canv) {
		if (allTilesCached) {
			return;
		}

		drawDisplayTiles(canv);

		if (!hasMissingTiles)
			return;

		// no preview tiles exist
		int iSize = previewTiles.size();
		if (iSize <= 0)
			return;

		// Preview tiles all come from one level, so the first tile's zoom sets the scale. Example:
		// current level 15 and preview level 13 give 2^2 = 4, so each 256-pixel preview tile spans
		// 1024 pixels, scaled around the hot point.
		Matrix matrZoom = new Matrix();
		int iPreviewLevel = previewTiles.get(0).zoom;
		int iLevelS = layerManager.projection.currentLevel - iPreviewLevel;
		float fFactor = (float) Math.pow(2, iLevelS);
		Point ptHot = layerManager.projection.getHotPoint();
		matrZoom.setScale(fFactor, fFactor, ptHot.x, ptHot.y);

		canv.save();
		canv.concat(matrZoom);

		Bitmap mapDraw = null;

		RenderTile tileDraw = null;

		for (int i = 0; i < iSize; i++) {
			tileDraw = previewTiles.get(i);

			if (tileDraw == null)
				continue;

			mapDraw = tileDraw.bitmap;
			if (mapDraw == null) {
				loadCachedBitmap(tileDraw);
				mapDraw = tileDraw.bitmap;
			}

			if (mapDraw == null)
				continue;

			canv.drawBitmap(mapDraw, tileDraw.screenX, tileDraw.screenY, null);
			mapDraw = null;
		}

		canv.restore();
	}

	@Override
	protected void processNextTask() {
		// Skipped while busy; the queued task stays in pendingTasks for a later call.
		if(busy)
			return;
		TileCoord tileCach = pollTask();
		if (tileCach == null)
			return;

		// A true result from Tiles.execute leads to requestTile; otherwise the tile goes to
		// enqueueTileList.
		boolean boFound = runTask(tileCach);
		if (boFound)
			requestTile(tileCach);
		else
			enqueueTileList(tileCach, null, false);
	}

	private void drawDisplayTiles(Canvas canva) {
		if (displayTiles == null)
			return;

		int iSize = displayTiles.size();

		if (iSize <= 0)
			return;

		Bitmap mapDraw = null;

		RenderTile tileDraw = null;

		float fScaleFactor = 0;

		Point ptHot = layerManager.projection.getHotPoint();

		for (int i = 0; i < iSize; i++) {
			tileDraw = displayTiles.get(i);
			if (tileDraw == null || !tileDraw.visible)
				continue;

			mapDraw = tileDraw.bitmap;
			if (mapDraw == null)
				continue;

			// Each display tile has its own scale, 2^(current level - tile zoom), set in
			// updateTileVisibility. Tiles from other levels are therefore stretched around the hot
			// point, one save/restore per tile.
			fScaleFactor = tileDraw.scale;
			Matrix matrZoom = new Matrix();
			matrZoom.setScale(fScaleFactor, fScaleFactor, ptHot.x, ptHot.y);

			canva.save();
			canva.concat(matrZoom);

			canva.drawBitmap(mapDraw, tileDraw.screenX, tileDraw.screenY, null);

			canva.restore();
			mapDraw = null;
		}
	}

	/**
	 * Checks whether a tile at the given offset, scaled around the hot point,
	 * lies within the view.
	 */
	private boolean isInView(float fx, float fy, float fFactor, float fMapScale, Point ptHot) {
		// Maps the tile's offset to the screen by scaling about the hot point. Example: hot x 400,
		// fx 500, map scale 1, factor 2 gives fx1 = 600 and a scaled size of 512. The tile counts
		// as visible if 600 is at most the view width. The negative bound keeps tiles that are
		// partly off the left or top edge.
		float fx1 = fMapScale * fFactor * ((fx - ptHot.x)) + ptHot.x;
		float fy2 = fMapScale * fFactor * ((fy - ptHot.y)) + ptHot.y;

		float fScaleDist = 256.0F * fMapScale * fFactor;
		if (fx1 > this.layerManager.mapView.getViewWidth() || fx1 < -fScaleDist)
			return false;
		if (fy2 > this.layerManager.mapView.getViewHeight() || fy2 < -fScaleDist)
			return false;
		return true;
	}

	private boolean runTask(TileCoord tileTask) {

		if (tileTask == null)
			return false;

		boolean boResult = Tiles.execute(tileTask, refreshCallback);
		// The task leaves cachedTasks whatever the result, so addTasks can queue the same tile
		// again later.
		removeCachedTask(tileTask);
		return boResult;
	}

	private void addTasks(List<TileCoord> listT, boolean boClean) {
		if (listT == null)
			return;

		synchronized (taskLock) {
			if (pendingTasks == null)
				return;
			// With boClean set, tiles from an earlier view are dropped so only the newest request
			// waits.
			if (boClean)
				pendingTasks.clear();

			int iSize = listT.size();
			TileCoord tileItem = null;
			for (int i = 0; i < iSize; i++) {
				tileItem = listT.get(i);
				if (tileItem == null)
					continue;

				if (!containsTile(cachedTasks, tileItem)) {
					pendingTasks.add(tileItem);
				}
			}
			requestRefresh();
		}

	}

	private TileCoord pollTask() {
		TileCoord tItem = null;
		int iSize = 0;
		synchronized (taskLock) {
			if (pendingTasks == null)
				return null;
			iSize = pendingTasks.size();
			if (iSize <= 0)
				return null;
			// Tasks are taken from the head in FIFO order and moved to cachedTasks under the same
			// lock, so a tile is always in at least one of the two lists. The refresh below runs
			// outside the lock and only if work remains.
			tItem = pendingTasks.remove(0);
			addCachedTask(tItem);
			iSize = pendingTasks.size();
		}
		if (iSize > 0) {
			requestRefresh();
		}
		return tItem;
	}

	void requestRefresh() {
		if (this.layerManager == null)
			return;
		this.layerManager.refresh();
	}

	/**
	 * Callers must hold taskLock. pollTask is the only caller.
	 */
	private boolean addCachedTask(TileCoord t) {
		if (cachedTasks == null)
			return false;
		// Duplicates are rejected and false is returned, so a tile appears at most once in
		// cachedTasks.
		if (cachedTasks.contains(t))
			return false;

		return cachedTasks.add(t);
	}

	private boolean removeCachedTask(TileCoord t) {

		synchronized (taskLock) {
			if (cachedTasks == null)
				return false;

			return cachedTasks.remove(t);
		}
	}

	@Override
	protected void refreshTiles(ArrayList<OffsetTileCoord> listTileInDomain, boolean boFastMove, boolean bozoom) {

		if (listTileInDomain == null)
			return;

		// update center tile..
		if (listTileInDomain.size() == 0) {
			listTileInDomain = this.layerManager.projection.getTilesInView(layerManager.mapView.getZoomLevel(), layerManager.mapView.getViewWidth(), layerManager.mapView.getViewHeight(), layerManager.mapView.getScale());
		}

		// update display tiles location
		recycleTiles(drawTiles);

		recycleTiles(previewTiles);

		downloadQueue.clear();

		updateTileVisibility();

		boolean boNeedExtraLayers = this.layerManager.mapView.previewEnabled;

		ArrayList<TileCoord> listNeedDownLoad = null;

		listNeedDownLoad = computeDownloadTiles(listTileInDomain, this.layerManager.mapView.getZoomLevel(), boFastMove);

		// Preview uses zoom minus 2, clamped to the minimum. Example: zoom 4 with minimum 3 gives
		// level 3. At zoom 3 the clamp yields 3, equal to the current level, so no preview is
		// built.
		if (boNeedExtraLayers) {
			// scale out 2 layers.. for preview
			int iZoomLevel = this.layerManager.mapView.getZoomLevel() - 2;
			if (iZoomLevel < this.layerManager.mapView.getMinZoomLevel()) {
				iZoomLevel = this.layerManager.mapView.getMinZoomLevel();
			}
			if (iZoomLevel != this.layerManager.mapView.getZoomLevel()) {
				List<OffsetTileCoord> listZoomTile = this.layerManager.projection.getTilesForLevel(iZoomLevel, this.layerManager.mapView.getViewWidth(), this.layerManager.mapView.getViewHeight(),
						this.layerManager.mapView.getScale());
				addPreviewTiles(listZoomTile, listNeedDownLoad, iZoomLevel, boFastMove);
			}
		}

		if (listNeedDownLoad != null && listNeedDownLoad.size() > 0) {
			// In batch mode enqueueTiles gets null and the tiles go to pendingTasks for
			// processNextTask; otherwise the list is passed to enqueueTiles directly.
			if (batchLoad) {
				enqueueTiles(null, true);
				addTasks(listNeedDownLoad, true);
			} else {
				enqueueTiles(listNeedDownLoad, true);
			}
		}

		if (listNeedDownLoad != null) {
			listNeedDownLoad.clear();
			listNeedDownLoad = null;
		}
	}

	private void updateTileVisibility() {

		visibleTileCount = 0;

		if (displayTiles == null)
			return;

		int iSize = displayTiles.size();
		if (iSize <= 0)
			return;

		RenderTile tileInfo = null;

		CacheEntry mapInf = null;

		boolean boInside = false;

		float fMapScale = layerManager.mapView.getScale();

		Point ptHot = layerManager.projection.getHotPoint();

		int iPreviewLevel = 0;
		int iLevelS = 0;
		float fFactor = 0;

		int iCurentCenterLevel = -1;
		PointF pixelCenter = null;
		int tileCenterX = -1;
		int tileCenterY = -1;
		float fCenterPixelX = 0f;
		float fCenterPixelY = 0f;

		int iTotalTiles = 0;
		for (int i = 0; i < iSize; i++) {
			tileInfo = displayTiles.get(i);
			if (tileInfo == null)
				continue;

			// Tiles at the current level are dropped because drawTiles covers that level. Each
			// removal decrements i and iSize so the next element is not skipped.
			if (tileInfo.zoom == layerManager.projection.currentLevel) {
				tileInfo.bitmap = null;
				displayTiles.remove(i);
				i--;
				iSize--;
				continue;
			}
			mapInf = TileLoadTask.getCache(tileInfo.toString());

			// A tile whose bitmap is no longer in the TileLoadTask cache is dropped rather than
			// drawn empty.
			if (mapInf == null) {
				tileInfo.bitmap = null;
				displayTiles.remove(i);
				i--;
				iSize--;
				continue;
			}

			tileInfo.bitmap = mapInf.bitmap;

			// The center is computed again only when the zoom changes from the previous tile.
			// Example: pixelCenter.x 1000 gives tileCenterX 3 and fCenterPixelX = hot.x - 232.
			if (iCurentCenterLevel != tileInfo.zoom) {
				pixelCenter = layerManager.projection.toPixelPoint(layerManager.projection.getCenter(), tileInfo.zoom);
				tileCenterX = (int) Math.floor(pixelCenter.x / 256.0F);
				tileCenterY = (int) Math.floor(pixelCenter.y / 256.0F);

				fCenterPixelX = ptHot.x - pixelCenter.x % 256.0F;
				fCenterPixelY = ptHot.y - (256.0F - pixelCenter.y % 256.0F);
				iCurentCenterLevel = tileInfo.zoom;
				iTotalTiles = (int) Math.pow(2, tileInfo.zoom + 1);
			}
			layerManager.projection.placeTile(tileInfo, pixelCenter, tileCenterX, tileCenterY, fCenterPixelX, fCenterPixelY, iTotalTiles);

			iPreviewLevel = tileInfo.zoom;
			iLevelS = layerManager.projection.currentLevel - iPreviewLevel;
			fFactor = (float) Math.pow(2, iLevelS);
			boInside = isInView(tileInfo.screenX, tileInfo.screenY, fFactor, fMapScale, ptHot);

			tileInfo.scale = fFactor;
			tileInfo.visible = boInside;

			// Off-screen tiles stay in the list but lose their bitmap reference; the next pass
			// restores it from the cache.
			if (!tileInfo.visible) {
				tileInfo.bitmap = null;
				continue;
			}

			visibleTileCount++;
		}
		tileInfo = null;
	}

	private ArrayList<TileCoord> computeDownloadTiles(ArrayList<OffsetTileCoord> tileFound, int iCurrentZoomLevel, boolean boIsFastMove) {
		// Both flags are reset before the early returns, so when the layer is not ready or the
		// zoom is out of range, allTilesCached stays true and drawPreview skips.
		hasMissingTiles = false;
		allTilesCached = true;
		if (tileFound == null)
			return null;

		if (!this.ready)
			return null;

		if (iCurrentZoomLevel > this.maxZoom || iCurrentZoomLevel < this.minZoom)
			return null;

		int iTileSize = tileFound.size();
		if (iTileSize <= 0)
			return null;

		ArrayList<TileCoord> listDownload = new ArrayList<TileCoord>();

		RenderTile tileNeedDraw = null;
		OffsetTileCoord tileCoordInDomain = null;

		StringBuilder strBuildKey = null;
		CacheEntry mapInf = null;
		boolean boIsMapNull = false;
		for (int i = 0; i < iTileSize; i++) {
			tileCoordInDomain = tileFound.get(i);
			if (tileCoordInDomain == null)
				continue;

			// Cache key has the form x-y-zoom, for example 5-7-12 for tile 5,7 at zoom 12.
			strBuildKey = new StringBuilder();
			strBuildKey
				.append(tileCoordInDomain.x)
				.append("-").append(tileCoordInDomain.y)
				.append("-").append(tileCoordInDomain.zoom);
			mapInf = TileLoadTask.getCache(strBuildKey.toString());
			tileNeedDraw = new RenderTile(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
			tileNeedDraw.screenX = tileCoordInDomain.screenX;
			tileNeedDraw.screenY = tileCoordInDomain.screenY;

			if (mapInf != null) {
				tileNeedDraw.bitmap = mapInf.bitmap;
				mapInf = null;
			} else if (allTilesCached) {
				allTilesCached = false;
			}

			drawTiles.add(tileNeedDraw);

			if (tileNeedDraw.bitmap == null)
				boIsMapNull = true;
			else
				boIsMapNull = false;

			if (boIsMapNull)
				hasMissingTiles = true;
			// During a fast move missing tiles still set hasMissingTiles but are not downloaded.
			if (!boIsFastMove && boIsMapNull) {
				listDownload.add(new TileCoord(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom));
			}

			tileNeedDraw = null;
			tileCoordInDomain = null;
		}

		return listDownload;
	}

	private void addPreviewTiles(List<OffsetTileCoord> tileFound, List<TileCoord> listNeedDownLoad, int iCurrentZoomLevel, boolean boIsFastMove) {
		if (tileFound == null || listNeedDownLoad == null)
			return;

		if (!this.ready)
			return;

		if (iCurrentZoomLevel > this.maxZoom || iCurrentZoomLevel < this.minZoom)
			return;

		int iTileSize = tileFound.size();
		if (iTileSize <= 0)
			return;

		RenderTile tileNeedDraw = null;
		OffsetTileCoord tileCoordInDomain = null;

		StringBuilder strBuildKey = null;
		CacheEntry mapInf = null;

		for (int i = 0; i < iTileSize; i++) {
			tileCoordInDomain = tileFound.get(i);
			if (tileCoordInDomain == null)
				continue;

			strBuildKey = new StringBuilder();
			strBuildKey.append(tileCoordInDomain.x).append("-").append(tileCoordInDomain.y).append("-").append(tileCoordInDomain.zoom);

			mapInf = TileLoadTask.getCache(strBuildKey.toString());

			tileNeedDraw = new RenderTile(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);

			if (mapInf != null) {
				tileNeedDraw.bitmap = mapInf.bitmap;
				mapInf = null;
			}

			tileNeedDraw.screenX = tileCoordInDomain.screenX;
			tileNeedDraw.screenY = tileCoordInDomain.screenY;
			previewTiles.add(tileNeedDraw);

			if (!boIsFastMove && tileNeedDraw.bitmap == null) {
				// Preview tiles go to the head, ahead of current-level tiles; each insert at 0
				// reverses their order among themselves.
				listNeedDownLoad.add(0, new TileCoord(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom));
			}

			tileNeedDraw = null;
			tileCoordInDomain = null;

		}
	}

	@Override
	protected void initialize() {
		this.drawTiles = new ArrayList<RenderTile>();
		this.previewTiles = new ArrayList<RenderTile>();
		this.displayTiles = new ArrayList<RenderTile>();
		this.cachedTasks = new ArrayList<TileCoord>();
		this.loadedTiles = new ArrayList<TileCoord>();
		this.pendingTasks = new ArrayList<TileCoord>();
		this.pendingTiles = new ArrayList<TileCoord>();
		this.downloadQueue = new ArrayList<TileCoord>();
		taskLock = new byte[0];
	}

	@Override
	protected int getBatchSize() {
		// Fixed batch size of 16 for this layer.
		return 16;
	}
	
	@Override
	protected void collectDisplayTiles() {
		// Preview tiles are added first, then current tiles; only those with bitmaps and not
		// already present are kept. The source lists are recycled afterwards.
		if (displayTiles == null)
			return;

		RenderTile tileDraw = null;

		int iSize = previewTiles.size();
		if (iSize > 0) {
			for (int i = 0; i < iSize; i++) {
				tileDraw = previewTiles.get(i);
				if (tileDraw != null && tileDraw.bitmap != null && !displayTiles.contains(tileDraw))
					displayTiles.add(tileDraw);
			}
		}

		iSize = drawTiles.size();
		if (iSize > 0) {
			for (int i = 0; i < iSize; i++) {
				tileDraw = drawTiles.get(i);
				if (tileDraw != null && tileDraw.bitmap != null && !displayTiles.contains(tileDraw))
					displayTiles.add(tileDraw);
			}
		}

		// bitmap cycle control
		recycleTiles(drawTiles);

		recycleTiles(previewTiles);
	}

	/**
	 * Passed to Tiles.execute; each onRefresh asks the map view to redraw, unless the layer
	 * manager is unset.
	 */
	private Callback refreshCallback = new Callback() {
		@Override
		public void onRefresh() {
			if (GridLayer.this.layerManager == null)
				return;
			GridLayer.this.layerManager.mapView.refresh(false, false, false);
		}
	};

	public interface Callback {
		void onRefresh();
	}
}
