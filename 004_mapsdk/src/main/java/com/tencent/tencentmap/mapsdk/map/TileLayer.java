/*
 * Turns the tiles of the visible area into bitmaps drawn on a Canvas. Missing tiles are fetched in
 * capped batches, and a batch that fails is queued again. The three coordinate lists are shared by
 * the refresh, download and draw paths and are changed inside synchronized blocks on lock.
 * loadedTiles keeps a tile from being queued a second time while its batch is in flight.
 * initialize must run before any other method, since several of them use the lists without null
 * checks. After release, the queue methods return early because pendingTiles and loadedTiles are
 * null.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import com.tencent.tencentmap.mapsdk.map.BitmapCache.CacheEntry;
import com.tencent.tencentmap.mapsdk.map.Tiles.OffsetTileCoord;
import com.tencent.tencentmap.mapsdk.map.Tiles.RenderTile;
import com.tencent.tencentmap.mapsdk.map.Tiles.TileCoord;

/**
 * Tile flow: computeDownloadTiles fills drawTiles and returns the uncached tiles. Those go into
 * pendingTiles. dequeueTiles moves a batch into loadedTiles while it is being fetched. downloadBatch
 * downloads the batch. Stored tiles go to downloadQueue, and draw pulls their bitmaps from
 * tileSource.
 */
class TileLayer extends BaseLayer
{
	/**
	 * Holds tile bytes stored by TileLoadTask under an "x-y-zoom" key and returns them as cache
	 * entries that carry a bitmap.
	 */
	protected TileSource tileSource = null;
	/**
	 * Also receives each downloaded tile's bytes, but only while batchLoad is set.
	 */
	protected TileStore tileStore = null;

	/**
	 * Tiles of the current view with their screen offsets; rebuilt on each refresh after
	 * recycleTiles empties it.
	 */
	protected List<RenderTile> drawTiles = null;

	/**
	 * Tiles in a batch that is being fetched; the enqueue methods skip these, and downloadBatch
	 * unmarks them when the fetch ends.
	 */
	protected List<TileCoord> loadedTiles = null;
	/**
	 * Tiles waiting for download, in the order dequeueTiles takes them from the head.
	 */
	protected List<TileCoord> pendingTiles = null;
	/**
	 * Tiles whose bytes are stored but whose bitmaps draw has not yet picked up.
	 */
	protected List<TileCoord> downloadQueue = null;

	/**
	 * Monitor for the synchronized blocks over the three coordinate lists.
	 */
	byte[] lock = new byte[0];

	/**
	 * 判断图层是否相同
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof TileLayer))
		{
			return false;
		}

		final TileLayer gridLayer = (TileLayer) o;

		// Layers compare equal by name alone, whatever their other state.
		return layerName.equals(gridLayer.layerName);
	}

	/**
	 * 返回hashcode
	 * 
	 */
	@Override
	public int hashCode()
	{
		return hash;
	}

	/**
	 * 返回图层名
	 * 
	 */
	@Override
	public String toString()
	{
		return layerName;
	}

	@Override
	protected void drawLayer(Canvas canv)
	{
		// drawTiles is null before initialize and after release, so nothing is drawn then.
		if (drawTiles == null)
		{
			return;
		}
		drawPreview(canv);
		draw(canv);
	}

	@Override
	protected void processNextTask()
	{

	}

	@Override
	protected void clearTasks()
	{
		// Unlike release, this keeps the lists so the layer can be refreshed again.
		tileSource.clear();

		synchronized (lock)
		{
			downloadQueue.clear();
			// pendingTiles and loadedTiles are already null if release ran first, hence the
			// checks.
			if (pendingTiles != null)
			{
				pendingTiles.clear();
			}
			if (loadedTiles != null)
			{
				loadedTiles.clear();
			}
		}

		if (drawTiles != null)
		{

			RenderTile tileInfo = null;

			int iSize = drawTiles.size();

			// Removing the head iSize times empties the list; nulling each bitmap drops the
			// reference the tile held.
			for (int i = 0; i < iSize; i++)
			{
				tileInfo = drawTiles.remove(0);
				if (tileInfo != null)
				{
					tileInfo.bitmap = null;
				}
				tileInfo = null;
			}
		}
	}

	@Override
	protected void release()
	{
		// Set first so downloadBatch returns at once. Afterwards pendingTiles and loadedTiles are null,
		// and the queue methods check for that.
		busy = true;

		tileSource.clear();

		synchronized (lock)
		{
			downloadQueue.clear();
			pendingTiles.clear();
			pendingTiles = null;
			loadedTiles.clear();
			loadedTiles = null;
		}

		// Empties drawTiles the same way as clearTasks, then sets it to null so drawLayer returns
		// early.
		if (drawTiles != null)
		{
			RenderTile tileInfo = null;

			int iSize = drawTiles.size();

			for (int i = 0; i < iSize; i++)
			{
				tileInfo = drawTiles.remove(0);
				if (tileInfo != null)
				{
					tileInfo.bitmap = null;
				}
				tileInfo = null;
			}

			drawTiles = null;
		}
	}

	@Override
	protected void drawPreview(Canvas canv)
	{

	}

	@Override
	protected void draw(Canvas canv)
	{
		// Reached only through drawLayer, which has already checked drawTiles for null.
		int iSize = drawTiles.size();

		if (iSize <= 0)
		{
			return;
		}

		Bitmap mapDraw = null;
		RenderTile tileDraw = null;

		for (int i = 0; i < iSize; i++)
		{
			tileDraw = drawTiles.get(i);

			if (tileDraw != null)
			{
				mapDraw = tileDraw.bitmap;

				// The tile may have been stored since the refresh; loadCachedBitmap fills its
				// bitmap from tileSource if downloadQueue lists it.
				if (mapDraw == null)
				{
					loadCachedBitmap(tileDraw);
					mapDraw = tileDraw.bitmap;
				}

				// A tile still without a bitmap is skipped and leaves a gap until a later redraw.
				if (mapDraw != null)
				{
					canv.drawBitmap(mapDraw, tileDraw.screenX, tileDraw.screenY, null);
					mapDraw = null;
				}
			}
		}
	}

	/**
	 * Caps how many pending tiles one dequeueTiles call moves into a batch.
	 */
	protected int getMaxTileCount()
	{
		return tileCacheLimit;
	}

	/**
	 * 若瓦片已下载完成，从缓存中取出其位图并移出队列
	 */
	protected void loadCachedBitmap(RenderTile tileTask)
	{
		if (tileTask == null)
		{
			return;
		}

		if (downloadQueue == null)
		{
			return;
		}

		boolean boRemove = false;

		int iUpdateSize = downloadQueue.size();

		if (iUpdateSize <= 0)
		{
			return;
		}

		TileCoord tileGet = null;

		for (int i = 0; i < iUpdateSize; i++)
		{
			tileGet = downloadQueue.get(i);

			// A null entry ends the scan early.
			if (tileGet == null)
			{
				return;
			}

			try
			{
				// TileCoord.equals compares only x, y and zoom, so the RenderTile matches the
				// queued TileCoord.
				if (!tileGet.equals(tileTask))
				{
					continue;
				}

				// toString yields the same "x-y-zoom" key storeTile used. If load yields null, the
				// resulting exception is caught below and the entry stays queued.
				tileTask.bitmap = tileSource.load(tileTask.toString()).bitmap;

				boRemove = downloadQueue.remove(tileGet);

				// Removal shifts later entries left, so the index and bound step back to look at
				// the same slot again.
				if (boRemove)
				{
					i--;
					iUpdateSize--;
				}
			}
			catch (Exception ex)
			{
				continue;
			}

			tileGet = null;
		}
	}

	@Override
	protected void downloadBatch()
	{
		// release sets busy, so no new batch starts after it.
		if (busy)
		{
			return;
		}

		ArrayList<TileCoord> tileDownload = dequeueTiles();

		if (tileDownload == null)
		{
			return;
		}

		int iTaskSize = tileDownload.size();

		if (iTaskSize <= 0)
		{
			return;
		}

		Boolean boDownloadSuccess = false;

		// Without options no request is made and the batch counts as failed, so it is queued again
		// below.
		if (options != null)
		{
			TileLoadTask tileServer = new TileLoadTask(tileDownload);
			// dequeueTiles stamps every tile of a batch with the layer style, so the first tile's
			// type stands for the whole batch.
			tileServer.mapType = tileDownload.get(0).mapType;
			tileServer.setLayer(this);
			// The result is used as the success flag; null counts as failure.
			boDownloadSuccess = (Boolean) tileServer.execute();
			if (boDownloadSuccess == null)
			{
				boDownloadSuccess = false;
			}
			tileServer.setLayer(null);
			tileServer = null;
		}

		TileCoord tileTask = null;

		// Tiles leave loadedTiles before any retry, because enqueueTileList skips tiles still
		// marked there.
		for (int i = 0; i < iTaskSize; i++)
		{
			tileTask = tileDownload.get(i);
			if (tileTask != null)
			{
				unmarkTile(tileTask);
			}
		}

		if (!boDownloadSuccess)
		{
			// Failed tiles are appended without clearing, so tiles that were already pending stay
			// ahead of the retry.
			enqueueTileList(null, tileDownload, false);
		}
	}

	void requestTile(TileCoord tileTask)
	{
		if (tileTask == null)
		{
			return;
		}

		if (downloadQueue == null)
		{
			return;
		}

		// Called by TileLoadTask.storeTile after the bytes are stored; the redraw lets draw pick
		// up the bitmap through loadCachedBitmap.
		downloadQueue.add(tileTask);

		invalidateMap();

		Thread.yield();
	}

	/**
	 * Linear search using TileCoord.equals; returns false for a null list or target, so nothing is
	 * filtered when loadedTiles is null.
	 */
	protected boolean containsTile(List<TileCoord> listTiles, TileCoord tileTarget)
	{
		if (listTiles == null || tileTarget == null)
		{
			return false;
		}

		int iSize = listTiles.size();

		if (iSize <= 0)
		{
			return false;
		}

		TileCoord tileOriginal = null;
		boolean boContain = false;

		for (int i = 0; i < iSize; i++)
		{
			tileOriginal = listTiles.get(i);
			if (tileOriginal != null && tileOriginal.equals(tileTarget))
			{
				boContain = true;
				break;
			}
		}

		return boContain;
	}

	/**
	 * Drops null entries and tiles already in a fetch batch, but does not check pendingTiles
	 * itself, so a repeated tile is queued twice. With listT null it only clears (when boClean is
	 * set) and returns without notifying the listener.
	 */
	protected void enqueueTiles(List<TileCoord> listT, boolean boClean)
	{
		synchronized (lock)
		{
			if (pendingTiles == null)
			{
				return;
			}

			if (boClean)
			{
				pendingTiles.clear();
			}

			if (listT == null)
			{
				return;
			}

			TileCoord tileAddItem = null;

			int iSize = listT.size();

			for (int i = 0; i < iSize; i++)
			{
				tileAddItem = listT.get(i);
				if (tileAddItem != null)
				{
					if (!containsTile(loadedTiles, tileAddItem))
					{
						pendingTiles.add(tileAddItem);
					}
				}
			}

			tileAddItem = null;
		}

		notifyListener();
	}

	/**
	 * Filters tileCells the same way as enqueueTiles and then appends tileCel last. Unlike
	 * enqueueTiles, it notifies the listener even when both arguments are null.
	 */
	protected void enqueueTileList(TileCoord tileCel, ArrayList<TileCoord> tileCells, boolean boClean)
	{
		synchronized (lock)
		{
			if (pendingTiles == null)
			{
				return;
			}

			if (boClean)
			{
				pendingTiles.clear();
			}

			if (tileCells != null)
			{
				TileCoord tileAddItem = null;

				int iSize = tileCells.size();

				for (int i = 0; i < iSize; i++)
				{
					tileAddItem = tileCells.get(i);
					if (tileAddItem != null)
					{
						if (!containsTile(loadedTiles, tileAddItem))
						{
							pendingTiles.add(tileAddItem);
						}
					}
				}
				tileAddItem = null;
			}

			if (tileCel != null && !containsTile(loadedTiles, tileCel))
			{
				pendingTiles.add(tileCel);
			}
		}
		notifyListener();
	}

	protected ArrayList<TileCoord> dequeueTiles()
	{
		ArrayList<TileCoord> listCells = null;
		TileCoord tileJob = null;

		synchronized (lock)
		{
			if (pendingTiles == null)
			{
				return null;
			}

			int iSize = pendingTiles.size();

			if (iSize <= 0)
			{
				return null;
			}

			listCells = new ArrayList<TileCoord>();

			int iDownloadSize = getMaxTileCount();

			// Example: with 25 pending and a limit of 10, this moves 10 tiles and leaves 15.
			int iRemoveSize = (iSize > iDownloadSize) ? iDownloadSize : iSize;

			for (int i = 0; i < iRemoveSize; i++)
			{
				tileJob = pendingTiles.remove(0);
				if (tileJob != null)
				{
					tileJob.mapType = this.style;
					listCells.add(tileJob);
					markTileLoaded(tileJob);
				}
			}

			iSize = pendingTiles.size();

			// Tiles left over prompt a refresh request through the layer manager.
			if (iSize > 0)
			{
				notifyListener();
			}

			return listCells;
		}

	}

	protected void notifyListener()
	{
		if (layerManager != null)
		{
			layerManager.requestRefresh();
		}
	}

	/**
	 * Has no lock of its own; callers must hold lock, as dequeueTiles does.
	 */
	protected boolean markTileLoaded(TileCoord t)
	{
		if (loadedTiles == null)
		{
			return false;
		}

		if (loadedTiles.contains(t))
		{
			return false;
		}
		return loadedTiles.add(t);
	}

	protected boolean unmarkTile(TileCoord t)
	{
		synchronized (lock)
		{
			if (loadedTiles == null)
			{
				return false;
			}

			if (!loadedTiles.contains(t))
			{
				return false;
			}

			return loadedTiles.remove(t);
		}
	}

	protected void invalidateMap()
	{
		if (layerManager == null)
		{
			return;
		}

		// Each link from layer manager to map view may be null and stops the walk. postInvalidate
		// only schedules the redraw and may be called from any thread.
		MapView.MapAdapter mapadapter = layerManager.getMapAdapter();

		if (mapadapter == null)
		{
			return;
		}

		MapView mapview = mapadapter.getMapView();

		if (mapview == null)
		{
			return;
		}

		mapview.postInvalidate();
	}

	@Override
	protected void refreshTiles(ArrayList<OffsetTileCoord> listTileInDomain, boolean boFastMove, boolean bozoom)
	{
		if (listTileInDomain == null)
		{
			return;
		}

		// The old view's tiles are dropped first, so any early return below leaves nothing to
		// draw.
		recycleTiles(drawTiles);

		// Stored tiles not yet picked up are forgotten here; their bytes stay in tileSource, and
		// the rebuilt drawTiles reads them directly.
		downloadQueue.clear();

		int iCurrentZoomLevel = layerManager.mapView.getZoomLevel();

		if (iCurrentZoomLevel > this.maxZoom || iCurrentZoomLevel < this.minZoom)
		{
			return;
		}

		// With an empty list, the tiles in view are computed from the projection at the current
		// zoom, view size and scale.
		if (listTileInDomain.size() == 0)
		{
			listTileInDomain = layerManager.projection.getTilesInView(iCurrentZoomLevel, layerManager.mapView.getViewWidth(),
					layerManager.mapView.getViewHeight(), layerManager.mapView.getScale());
		}

		List<TileCoord> listNeedDownLoad = null;

		listNeedDownLoad = computeDownloadTiles(listTileInDomain, layerManager.mapView.getZoomLevel(), boFastMove);

		if (listNeedDownLoad != null && listNeedDownLoad.size() > 0)
		{
			// In batch mode, pendingTiles is only cleared and the uncached tiles are not queued
			// here.
			if (batchLoad == true)
			{
				enqueueTiles(null, true);
			}
			else
			{
				// Otherwise the new view's uncached tiles replace whatever was pending.
				enqueueTiles(listNeedDownLoad, true);
			}
		}

		if (listNeedDownLoad != null)
		{
			listNeedDownLoad.clear();
			listNeedDownLoad = null;
		}

	}

	/**
	 * Empties the list in place and nulls each tile's bitmap reference; used on drawTiles before
	 * it is rebuilt.
	 */
	protected void recycleTiles(List<RenderTile> listWantToClear)
	{
		if (listWantToClear == null)
		{
			return;
		}

		int iSize = listWantToClear.size();

		RenderTile drawInfo = null;

		for (int i = 0; i < iSize; i++)
		{
			drawInfo = listWantToClear.remove(0);
			if (drawInfo != null)
			{
				drawInfo.bitmap = null;
			}
			drawInfo = null;
		}
	}

	private ArrayList<TileCoord> computeDownloadTiles(ArrayList<OffsetTileCoord> tileFound, int iCurrentZoomLevel,
			boolean boIsFastMove)
	{
		if (tileFound == null)
		{
			return null;
		}

		// When not ready, when the zoom is out of range or when nothing was found, null is
		// returned and drawTiles stays empty.
		if (!ready)
		{
			return null;
		}

		if (iCurrentZoomLevel > this.maxZoom || iCurrentZoomLevel < this.minZoom)
		{
			return null;
		}

		int iTileSize = tileFound.size();

		if (iTileSize <= 0)
		{
			return null;
		}

		ArrayList<TileCoord> listDownload = new ArrayList<TileCoord>();

		RenderTile tileNeedDraw = null;
		OffsetTileCoord tileCoordInDomain = null;
		StringBuilder strBuildKey = null;
		CacheEntry mapInf = null;

		for (int i = 0; i < iTileSize; i++)
		{
			tileCoordInDomain = tileFound.get(i);
			if (tileCoordInDomain != null)
			{
				// Example: x=3, y=5, zoom=12 gives "3-5-12", the same form TileCoord.toString and
				// storeTile produce.
				strBuildKey = new StringBuilder();

				strBuildKey.append(tileCoordInDomain.x);
				strBuildKey.append("-");
				strBuildKey.append(tileCoordInDomain.y);
				strBuildKey.append("-");
				strBuildKey.append(tileCoordInDomain.zoom);

				mapInf = tileSource.load(strBuildKey.toString());

				tileNeedDraw = new RenderTile(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom);
				tileNeedDraw.screenX = tileCoordInDomain.screenX;
				tileNeedDraw.screenY = tileCoordInDomain.screenY;

				if (mapInf != null)
				{
					tileNeedDraw.bitmap = mapInf.bitmap;
					mapInf = null;
				}

				drawTiles.add(tileNeedDraw);

				// During a fast move only cached tiles are shown, and nothing is queued for
				// download.
				if (!boIsFastMove)
				{
					if (tileNeedDraw.bitmap == null)
					{
						listDownload.add(new TileCoord(tileCoordInDomain.x, tileCoordInDomain.y, tileCoordInDomain.zoom));
					}
				}

				tileNeedDraw = null;
				tileCoordInDomain = null;
			}
		}

		return listDownload;
	}

	@Override
	protected void initialize()
	{
		drawTiles = new ArrayList<RenderTile>();
		loadedTiles = new ArrayList<TileCoord>();
		pendingTiles = new ArrayList<TileCoord>();
		downloadQueue = new ArrayList<TileCoord>();
	}

	@Override
	protected int getBatchSize()
	{
		// TileLoadTask.buildUrl passes this to the URL formatter.
		return 10;
	}

	@Override
	protected void collectDisplayTiles()
	{

	}

}
