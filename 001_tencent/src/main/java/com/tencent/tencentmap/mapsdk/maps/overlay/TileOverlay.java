/*
 * Draws a grid of 512-pixel tiles over the GL map while the map center lies outside ChinaRegion
 * and the scale level exceeds zoomThreshold. Map callbacks mark work through onDetach;
 * RefreshTask, ticking every 80 ms, waits for those marks to stop and then posts refreshTiles to
 * the controller's action queue. refreshTiles finds the visible tiles, reuses textures already
 * shown and queues the rest on one loader thread, which tries DiskTileCache and passes misses to a
 * download pool that fetches, saves and sets the bitmap. Finished loads set redrawPending; on a
 * level change old tiles fade out until onFadeOut recycles them.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class TileOverlay extends Overlay2 implements MapChangeListener,
		MapRotateListener, MapStatusListener, HeatTile.TileFadeListener {
	private static final TimeUnit timeUnit = TimeUnit.SECONDS;

	/**
	 * Drawing and refreshing need the integer scale level to be strictly greater; with 0.0 every
	 * level from 1 up qualifies.
	 */
	public float zoomThreshold = 0.0f;
	/**
	 * Pixel edge of one tile, used both for on-screen layout and for turning pixel positions into
	 * tile indices.
	 */
	public final int tileSize = 512;
	public static int scaleStep = 1;
	/**
	 * Period of RefreshTask, and so also the quiet time a burst of map changes must leave before
	 * tiles refresh.
	 */
	private final int refreshIntervalMs = 80;

	private OverlayMapView mapView;
	private Projection projection;
	private TextureCache tileTextures;
	private DiskTileCache diskCache;
	private ThreadPoolExecutor loadExecutor;
	private ThreadPoolExecutor downloadExecutor;

	/**
	 * Tiles for the current level and view, read by onDraw and rebuilt by refreshTiles.
	 */
	ArrayList<HeatTile> currentTiles = new ArrayList<HeatTile>();
	/**
	 * Tiles from the previous level that are still fading out; drawn beneath currentTiles.
	 */
	ArrayList<HeatTile> fadingTiles = new ArrayList<HeatTile>();

	private final BlockingQueue<Runnable> loadQueue = new LinkedBlockingQueue<Runnable>();
	private final BlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Set by finished loads and by draws that want another frame; RefreshTask clears it and
	 * requests a render.
	 */
	private volatile boolean redrawPending = false;
	/**
	 * Together with changeCount this debounces map changes: onDetach sets the flag and bumps the
	 * count, and RefreshTask refreshes once the count stops moving between ticks.
	 */
	private volatile boolean refreshPending = false;

	private Timer refreshTimer;
	private volatile int changeCount = 0;
	/**
	 * Last GL handle seen in onDraw; refreshTiles does nothing until one exists, and release3
	 * frees textures with it.
	 */
	volatile private GL10 glContext;

	boolean visible3;

	UrlProvider urlProvider;

	public TileOverlay(OverlayMapView mapView, UrlProvider urlProvider) {
		diskCache = DiskTileCache.getInstance();
		init(mapView, urlProvider);
	}

	private void init(OverlayMapView mapView, UrlProvider urlProvider) {
		this.mapView = mapView;
		this.urlProvider = urlProvider;
		this.projection = new Projection(mapView);

		tileTextures = new TextureCache();
		// One loader thread, so disk reads happen one at a time; downloads get processors + 1
		// threads, e.g. 5 on a four-core device. With unbounded queues the pools never grow past
		// their core size.
		loadExecutor = new ThreadPoolExecutor(1, 1, 30, timeUnit, loadQueue);
		int tNumber = Runtime.getRuntime().availableProcessors();
		downloadExecutor = new ThreadPoolExecutor(tNumber + 1, tNumber + 1,
				30, timeUnit, downloadQueue);

		refreshTimer = new Timer();
		refreshTimer.schedule(new RefreshTask(), refreshIntervalMs,
				refreshIntervalMs);

		// Map changes, status changes and larger rotations all route to onDetach.
		mapView.getMapController().addMapChangeListener(this);
		mapView.getMapController().addMapStatusListener(this);
		mapView.getMapController().addMapRotateListener(this);

		ChinaRegion.setEnabled(false);
	}

	boolean isOutOfChina(GeoPoint point) {

		// True when the point lies outside China. The overlay only draws when this is true and
		// the level is above zoomThreshold.
		ChinaRegion.setPoint(point.getLongitudeE6() / 1e6,
				point.getLatitudeE6() / 1e6);

		return !ChinaRegion.isInChina();
	}

	@Override
	public void onDraw(GL10 gl) {
		glContext = gl;

		// Having nothing to draw counts as a change, so the next quiet timer tick builds the tile
		// list.
		if (currentTiles == null || currentTiles.isEmpty()) {
			onDetach();
			return;
		}

		final boolean active = isOverlayActive();

		// Map labels are hidden while tiles cover the map and shown otherwise.
		mapView.labelLayer.setVisible(!active);

		if (!active) {
			return;
		}

		// Fading tiles go first so the current level paints over them.
		drawTiles(gl, fadingTiles);
		drawTiles(gl, currentTiles);

		// Texture deletion needs the GL handle, so it runs inside the draw pass.
		tileTextures.deleteTextures(gl);
	}

	private boolean isOverlayActive() {
		final GeoPoint center = mapView.getMapController().getCenter();
		boolean outOfChina = isOutOfChina(center);
		final int scaleLevel = mapView.getMapController().getScaleLevel();
		// The rule shared by drawing and refreshing: center outside China and level above
		// zoomThreshold.
		return outOfChina && scaleLevel > zoomThreshold;
	}

	private void drawTiles(GL10 gl, ArrayList<HeatTile> tiles) {
		if (!this.visible)
			return;
		if (tiles == null || tiles.isEmpty()) {
			return;
		}
		// 当前地图的缩放比例
		float glScale = mapView.getMapController().getGlScale();
		// 第一块瓦片的级别
		int lastZoom = tiles.get(0).getZoom();
		// 当前地图的级别
		int scaleLevel = mapView.getMapController().getScaleLevel();
		// 级别差距
		int ZoomDiff = scaleLevel - lastZoom;
		// 应该缩放的比例
		float scaleD = (float) (glScale * Math.pow(2, ZoomDiff));

		// All tiles in one list share a level, so one scale fits them all: level 10 tiles on a
		// level 11 map with glScale 1.0 are drawn at 2x.
		gl.glPushMatrix();
		gl.glScalef(scaleD, scaleD, 1.0f);


		float x0 = 0;
		float y0 = 0;
		boolean flag = true;

		HeatTile fTile = null;
		float x = 0;
		float y = 0;

		for (HeatTile tile : tiles) {

			if (tile.isLoaded()) {
				if (flag) {
					flag = false;

					// Only the first loaded tile is projected; its offset from the screen center,
					// divided by 2^ZoomDiff to undo the scale, plus 256, becomes the shared
					// origin. Screen y is flipped so GL y grows upward.
					double px = tile.getTileX() * tileSize * (Math.pow(2, ZoomDiff));
					double py = tile.getTileY() * tileSize * (Math.pow(2, ZoomDiff));

					// 屏幕绘制的起始点
					DoublePoint screenPoint = projection
							.toScreen(new DoublePoint(px, py));
					x0 = (float) ((screenPoint.x - com.tencent.map.lib.gl.ScreenInfo.centerX)
							/ Math.pow(2, ZoomDiff) + 256);
					y0 = (float) ((com.tencent.map.lib.gl.ScreenInfo.centerY - screenPoint.y)
							/ Math.pow(2, ZoomDiff) + 256);
					fTile = tile;
					x = x0;
					y = y0;
				} else {
					// Later tiles are placed from the first by whole tile steps: one column right
					// adds 512 to x, one row up adds 512 to y.
					x = x0 + (tileSize * (tile.getTileX() - fTile.getTileX()));
					y = y0 + (tileSize * (tile.getTileY() - fTile.getTileY()));
				}
				gl.glPushMatrix();
				gl.glTranslatef(x, y, 0);
				// A true result means the tile wants another frame; markRedraw lets the timer
				// request it.
				if (tile.draw(gl, this)) {
					markRedraw(); // redraw required
				}
				gl.glPopMatrix();
			}
		}
		gl.glPopMatrix();
	}

	public TextureCache getTextureManager() {
		return tileTextures;
	}

	@Override
	public boolean onTouch(float x, float y) {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	// overlay release
	public void release3() {
		// Stops new work first (timer, listeners), then drops queued tasks and interrupts running
		// ones, then frees tile bitmaps and GL textures.
		refreshTimer.cancel();
		mapView.getMapController().removeMapChangeListener(this);
		mapView.getMapController().removeMapStatusListener(this);
		mapView.getMapController().removeMapRotateListener(this);

		if (loadQueue != null) {
			loadQueue.clear();
		}

		if (loadExecutor != null) {
			loadExecutor.shutdownNow();
		}

		if (downloadQueue != null) {
			downloadQueue.clear();
		}

		if (downloadExecutor != null) {
			downloadExecutor.shutdownNow();
		}

		recycleTiles(currentTiles);
		recycleTiles(fadingTiles);

		tileTextures.releaseAll(glContext);
		System.gc();
	}

	/**
	 * 回收完全不用的tile块，同时也从纹理缓存里删掉
	 */
	private void recycleTiles(ArrayList<HeatTile> tiles) {
		if (tiles == null)
			return;
		for (HeatTile tile : tiles) {
			// Each tile's texture entry is dropped by key before the tile is recycled; the list is
			// emptied afterward.
			tileTextures.removeTexture(tile.getKey());
			tile.recycle();
		}
		tiles.clear();
	}

	@Override
	public void release() {
		release3();
	}

	@Override
	public void onDetach() {
		// Cheap enough for every callback: it only marks the need and counts calls, leaving the
		// work to RefreshTask.
		refreshPending = true;
		changeCount++;
	}

	public void markRedraw() {
		redrawPending = true;
	}

	private void refreshTiles() {
		final boolean active = isOverlayActive();

		// Before the first onDraw there is no GL handle, and while inactive there is nothing to
		// fetch.
		if (glContext == null || !active) {
			return;
		}

		int rows = mapView.getHeight();
		int columns = mapView.getWidth();

		if (rows <= 0 || columns <= 0) {
			return;
		}

		MapController2 ctrl = mapView.getMapController();
		int scaleLevel = ctrl.getScaleLevel();
		// 确认是否基本级别是否发生变化
		int zoomListCurrent = -1;
		// With no tiles yet the level reads as -1, so any real level counts as a change and stale
		// fading tiles are recycled.
		if (currentTiles.size() > 0)
			zoomListCurrent = currentTiles.get(0).getZoom();

		int zoomChange = zoomListCurrent - scaleLevel;

		// On a level change the old tiles fade out instead of vanishing; currentTiles is then
		// empty, so nothing below is reused and every visible tile loads anew.
		if (Math.abs(zoomChange) > 0) {
			recycleTiles(fadingTiles);
			for (HeatTile tile : currentTiles) {
				tile.fadeOut(this);
				fadingTiles.add(tile);
			}
			currentTiles.clear();


		}


		// 重新找需要更新的图层
		// 1. 上一层弄到这一层
		ArrayList<HeatTile> temp = new ArrayList<HeatTile>(currentTiles);
		// 2. 需要加载的图层
		ArrayList<HeatTile> listNeedload = new ArrayList<HeatTile>();
		// 3.清空
		currentTiles.clear();


		// 开始按照行列加载图块  依次询问内存获得历史瓦片    如果内存中没有就disk(线程),如果有就创建
		HashMap<String, HeatTile> map = new HashMap<String, HeatTile>();
		// Old tiles by key, so a new tile at the same position and level can take over its
		// texture.
		for (HeatTile tile : temp) {
			map.put(tile.getKey(), tile);
		}


		// All four corners are projected because a rotated view is not axis-aligned; their
		// bounding box covers it.
		DoublePoint leftTop = screenToPixel(new DoublePoint(0, 0 ));
		DoublePoint leftBottom = screenToPixel(new DoublePoint(0,
				com.tencent.map.lib.gl.ScreenInfo.screenHeight));
		DoublePoint rightTop = screenToPixel(new DoublePoint(
				com.tencent.map.lib.gl.ScreenInfo.screenWidth, 0));
		DoublePoint rightBottom = screenToPixel(new DoublePoint(
				com.tencent.map.lib.gl.ScreenInfo.screenWidth,
				com.tencent.map.lib.gl.ScreenInfo.screenHeight));

		// 实际地图数据的范围
		DoublePoint realLeftTop = new DoublePoint();
		realLeftTop.x = minOf4(leftTop.x, leftBottom.x, rightBottom.x, rightTop.x);
		// Tile y grows upward, so the top edge takes the largest y and the bottom edge the
		// smallest.
		realLeftTop.y = maxOf4(leftTop.y, leftBottom.y, rightBottom.y, rightTop.y);

		DoublePoint realRightBottom = new DoublePoint();
		realRightBottom.x = maxOf4(leftTop.x, leftBottom.x, rightBottom.x, rightTop.x);
		realRightBottom.y = minOf4(leftTop.y, leftBottom.y, rightBottom.y, rightTop.y);


		HeatTile tileLeftTop = getTileAt(realLeftTop, scaleLevel);
		HeatTile tileRightBottom = getTileAt(realRightBottom, scaleLevel);

		for (int i = tileLeftTop.getTileX(); i <= tileRightBottom.getTileX(); i++) {
			// Columns run left to right and rows top to bottom with j decreasing; e.g. x 2..4 and
			// y 7..5 give nine tiles.
			for (int j = tileLeftTop.getTileY(); j >= tileRightBottom.getTileY(); j--) {
				HeatTile tile = new HeatTile(i, j, scaleLevel);
				// Bounds in pixels: left edge x * 512, top edge (y + 1) * 512 because y grows
				// upward; both pass through toScaled before being stored on the tile.
				DoublePoint tileLeftTopPixel = new DoublePoint(tile.getTileX()
						* tileSize, (tile.getTileY() + 1) * tileSize);
				DoublePoint leftTop20 = projection.toScaled(tileLeftTopPixel);
				DoublePoint tileRightBottomPixel = new DoublePoint(
						(tile.getTileX() + 1) * tileSize, tile.getTileY()
						* tileSize);
				DoublePoint rightBottom20 = projection
						.toScaled(tileRightBottomPixel);
				tile.setLeftTopPixel(leftTop20);
				tile.setRightBottomPixel(rightBottom20);
				currentTiles.add(tile);
				// 从回收表中找相同的tile
				HeatTile oTile = map.get(tile.getKey());
				// A match with a texture is shown at once with its old alpha and taken out of temp
				// so the recycle below spares it; otherwise the tile waits for a load.
				if (oTile != null && oTile.getTexture() != null) {
					// 找到啦
					tile.show(oTile.getAlpha(), oTile.getTexture());
					// 既然找到啦,就从回收表中删除,后面也不会被回收了
					temp.remove(oTile);
				} else
					// 回收表中没找到,添加到需要从盘中加载资源的表中
					listNeedload.add(tile);

			}
		}
		// 回收无用的图层
		recycleTiles(temp);
		// Loads and downloads still queued for the previous view are dropped; tasks already
		// running still finish.
		loadQueue.clear();
		downloadQueue.clear();

		for (HeatTile tile : listNeedload) {
			loadExecutor.execute(new LoadTask(tile));
		}
	}

	private double maxOf4(double... x) {
		return Math.max(Math.max(x[0], x[1]), Math.max(x[2], x[3]));
	}

	private double minOf4(double... x) {
		return Math.min(Math.min(x[0], x[1]), Math.min(x[2], x[3]));
	}

	private DoublePoint screenToPixel(DoublePoint screenPoint) {
		GeoPoint leftTopGeo = mapView.getProjection().fromScreenLocation(screenPoint);
		return MapMath.geoToPixel(projection.getMapState(),
				leftTopGeo);
	}

	/**
	 * 求点所在的瓦片
	 */
	private HeatTile getTileAt(DoublePoint p, int scaleLevel) {
		// Truncating division: pixel 1300 lies in tile 2, since 1300 / 512 = 2.54.
		int x = (int) (p.x / tileSize);
		int y = (int) (p.y / tileSize);

		return new HeatTile(x, y, scaleLevel);
	}

	ThreadLocal<float[]> floatBuffers = new ThreadLocal<float[]>();
	ThreadLocal<int[]> intBuffers = new ThreadLocal<int[]>();
	ThreadLocal<ByteArrayOutputStream> streamBuffers = new ThreadLocal<ByteArrayOutputStream>();

	private class LoadTask implements Runnable {
		private HeatTile tile;

		public LoadTask(HeatTile tile) {
			this.tile = tile;
		}

		@Override
		public void run() {
			try {
				loadTile(tile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取瓦片
	 */
	private void loadTile(HeatTile tile) {
		// Runs on the single loader thread: a cache hit asks for a frame right away, and a miss
		// moves to the download pool so network fetches do not hold up disk reads.
		if (tile.isLoaded()) {
			return;
		}

		// 读取缓存中的瓦片
		if (diskCache.loadTile(tile)) {
			markRedraw();
			mapView.getMapController().requestRender();
			return;
		}

		downloadExecutor.execute(new DownloadTask(tile));
	}

	private class DownloadTask implements Runnable {
		private HeatTile tile;

		public DownloadTask(HeatTile tile) {
			this.tile = tile;
		}

		@Override
		public void run() {
			try {
				downloadTile(tile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void downloadTile(HeatTile tile) {
		TileImage tileToDownload = new TileImage(tile.getTileX(), tile.getTileY(), tile.getZoom());
		fetchTileBitmap(tileToDownload);
		try {
			Bitmap bitmap = tileToDownload.getBitmap();

			// 缓存下载得到的瓦片
			if (bitmap != null) {
				// Saved to disk first, so later visits to this tile can load from the cache.
				diskCache.saveTile(tile, bitmap);
			}
			// The tile receives the result even when it is null.
			tile.setBitmap(bitmap);

			markRedraw();
			mapView.getMapController().requestRender();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从网络读取
	public static final String acceptLanguage = Locale.getDefault()
			.getLanguage() + "-" + Locale.getDefault().getCountry();

	/**
	 * Up to three attempts; nothing is returned, the bitmap is left on mTile by decodeTile. An
	 * attempt fails when decoding yields null or any step throws.
	 */
	public void fetchTileBitmap(TileImage mTile) {
		HttpURLConnection urlConnection = null;
		Proxy proxy = null;
		Bitmap map = null;

		if (urlProvider == null) {
			return;
		}

		for (int i = 0; i < 3; i++) {
			InputStream inputStream;

			try {

				// Uses the system's default HTTP proxy when one is configured.
				String proxyHost = android.net.Proxy.getDefaultHost();

				if (proxyHost != null) {
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
							android.net.Proxy.getDefaultHost(),
							android.net.Proxy.getDefaultPort()));
				}
				URL url = new URL(urlProvider.getTileUrl(mTile.getX(),
						mTile.getY(), mTile.getZoom()));

				if (proxy != null) {
					urlConnection = (HttpURLConnection) url
							.openConnection(proxy);
				} else {
					urlConnection = (HttpURLConnection) url.openConnection();
				}
				urlConnection.setConnectTimeout(5 * 1000); // 5 seconds
				urlConnection.setReadTimeout(15 * 1000); // 15 seconds
				urlConnection.setRequestProperty("Accept-Encoding", "deflate");
				urlConnection.setRequestProperty("User-Agent",
						"ExampleMapSdk/1.1.0 Android");
				urlConnection.setRequestProperty("Accept-Language",
						acceptLanguage);
				inputStream = urlConnection.getInputStream();
				map = decodeTile(inputStream, mTile);
				inputStream.close();

				if (map == null) {
					continue;
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection is released after every attempt, successful or not.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}

	/**
	 * Reads the whole stream into memory, then decodes; out-of-memory and other decode failures
	 * return null without touching tileSave.
	 */
	public Bitmap decodeTile(InputStream inputStream, TileImage tileSave) {
		if (tileSave == null || inputStream == null) {
			return null;
		}
		Bitmap bitMapObj = null;
		//先读字节再转换成Bitmap
		byte[] tbyte = FileUtil.readBytes(inputStream);
		try {
			bitMapObj = BitmapFactory.decodeByteArray(tbyte, 0, tbyte.length);
		} catch (Exception oom) {
			return null;
		} catch (OutOfMemoryError oom) {
			return null;
		}
		tileSave.setBitmap(bitMapObj);

		return bitMapObj;
	}

	private class RefreshTask extends TimerTask {
		private int lastChangeCount = 0;

		@Override
		public void run() {
			// Redraw requests are merged: several loads finishing within one tick cause a single
			// render.
			if (redrawPending) {
				// redraw the map in case there's anything
				// to show
				redrawPending = false;
				mapView.getMapController().requestRender();
			}
			if (refreshPending) {
				// No new change since the last tick means the map has been still for a full
				// period; e.g. counts 3 then 3 trigger a refresh, while 3 then 5 wait another
				// tick.
				if (lastChangeCount == changeCount) {
					changeCount = 0;
					lastChangeCount = 0;
					refreshPending = false;
					// idle state, refresh needed
					mapView.getMapController().addAction(
							new MainThreadTask(new Runnable() {
								@Override
								public void run() {
									// refreshTiles runs through the controller's action queue, not
									// on the timer thread.
									refreshTiles();
								}
							}));
				} else {
					lastChangeCount = changeCount;
				}
			}
		}
	}

	@Override
	public void onMapChanged() {
		onDetach();
	}

	@Override
	public void onMapStatusChanged(MapState.MapChangeType type) {
		// Any real status change triggers a tile refresh.
		if (type != MapState.MapChangeType.NO_CHANGED) {
			onDetach();
		}
    }

	@Override
	public void onMapRotate(double angle) {
        // Rotations within one unit either way are ignored.
        if(angle > 1 || angle< -1){
            onDetach();
        }
    }

	@Override
    public void onFadeOut(final HeatTile tileFadedOut) {
		// Posted through the controller's action queue, the same route refreshTiles takes; the
		// tile then leaves fadingTiles, loses its texture and is recycled.
		mapView.getMapController()
				.addAction(new MainThreadTask(new Runnable() {
					@Override
					public void run() {

						fadingTiles.remove(tileFadedOut);
						tileTextures.removeTexture(tileFadedOut.getKey());
						tileFadedOut.recycle();

					}
				}));
	}
}
