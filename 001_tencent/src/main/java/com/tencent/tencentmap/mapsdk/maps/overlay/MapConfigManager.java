/*
 * Prepares local map storage and wires the map engine to its data sources. updateConfig creates
 * the render, satellite and config directories, copies two default config files in when absent,
 * installs the adapter, then asks ConfigManager to check for updates. The adapter gives the engine
 * anonymous objects that report directory paths, fetch tile data over the network, and load named
 * bitmaps from the config directory or from app resources.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.tencentmap.mapsdk.maps.engine.DataFetcherManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MapConfigManager extends MapGLSurfaceView {

	private int tileIndex = 0;
	private boolean googleTileMode = false;

	/**
	 * Decides which URLs download() may fetch; successful fetches are marked in it.
	 */
	private RecentUrlCache downloadFilter = new RecentUrlCache();

	public MapConfigManager(Context context) {
		super(context);
	}

	/***
	 *更新配置接口
	 */
	public void updateConfig() {
		MapConfigStore pref = MapConfigStore.getInstance(getContext());

		MapEnvironment.getInstance().init(getContext());

		FileUtil.makeDirs(pref.getRenderDir());
		FileUtil.makeDirs(pref.getSatDir());
		FileUtil.makeDirs(pref.getConfigDir());

		// Existing files are kept, so a config already on disk is not replaced by the bundled
		// copy.
		copyAssetIfMissing(getContext(), pref.getConfigDir(), "mapconfig.dat",
				"mapconfig.dat");
		copyRawIfMissing(getContext(), pref.getConfigDir(), "rttcfg.dat",
				"rttcfg.dat");

		setAdapter(callbacks);

		boolean ret = ConfigManager.getInstance(getContext()).checkUpdate();
		MapLog.log("Config update returns:" + ret);
	}

	public MapAdapter callbacks = new MapAdapter() {
		@Override
		public MapStorage getStorage() {
			return configProvider;
		}

		@Override
		public DataExecutor getDataExecutor() {
			return tileDownloader;
		}

		@Override
		public BitmapProvider getBitmapProvider() {
			return tileProvider;
		}

		@Override
		public AuxiliaryProvider getConfig() {
			return null;
		}
	};

	MapStorage configProvider = new MapStorage() {
		private MapConfigStore store = MapConfigStore.getInstance(getContext());

		/**
		 *设置矢量地图的根目录
		 */
		@Override
		public String getDataPath() {
			return store.getRenderDir();
		}

		/**
		 *设置卫星图的根目录
		 */
		@Override
		public String getSatellitePath() {
			return store.getSatDir();
		}

		/**
		 *设置矢量地图业务相关配置文件的根目录
		 */
		@Override
		public String getConfigPath() {
			return store.getConfigDir();
		}
	};

	/**
	 *设置底图数据下载的回调接口类
	 *自己的底图下载方式写在这里
	 */
	DataExecutor tileDownloader = new DataExecutor() {
		@Override
		public byte[] download(String url) {
			// Returns null, meaning no data, for URLs the filter does not report as new, for fetch
			// failures and for a missing stream.
			boolean boShouldDownload = false;

			boShouldDownload = downloadFilter.isNewUrl(url);

			if (!boShouldDownload) {
				return null;
			}
			String myUrl = url;

			String debugUrl = myUrl;
			// Non-.jpg URLs get the suffix from MapUtils appended; .jpg URLs are rewritten only in
			// googleTileMode, and convertTileUrl returns null when the URL does not parse.
			if (!myUrl.endsWith(".jpg")) {
				debugUrl = url + MapUtils.getUrlSuffix();
			} else if (googleTileMode) {
				// 需要转换为tile
				debugUrl = convertTileUrl(debugUrl);
			}

			NetResponse resp = null;
			InputStream in = null;
			try {
				// through the app's data fetcher, by default a GET with the user agent "androidsdk"
				in = DataFetcherManager.getInstance().getDataFetcher().get(debugUrl);
				// The whole body is read before the stream is closed; a null stream counts as
				// failure.
				resp = in == null ? null : new NetResponse(FileUtil.readBytes(in));
				FileUtil.close(in);
			} catch (Exception e1) {
				FileUtil.close(in);
				return null;
			}

			if (resp == null) {
				return null;
			}

			// URLs containing qt=rtt are not marked as used, unlike every other successful URL.
			if (!url.contains("qt=rtt")) {
				downloadFilter.markUsed(url);
			}

			return resp.data;
		}
	};

	BitmapProvider tileProvider = new BaseBitmapProvider() {
		@Override
		public Bitmap getBitmap(String name) {
			String fileName = null;
			fileName = resolveFileName(name);

			Bitmap bmp = loadBitmap(getContext(), fileName);

			return bmp;
		}

		@Override
		public String getCityName(GeoPoint geoPoint) {
			return null;
		}
	};

	/**
	 * Lookup order is BitmapCache, then the file in the config directory, then a raw resource,
	 * then a resource; returns null for an empty name or when none of these opens. The decoded
	 * bitmap is returned without being added to the cache here.
	 */
	private Bitmap loadBitmap(Context context, String strFileName) {
		if (TextUtils.isEmpty(strFileName)) {
			return null;
		}

		if (BitmapCache.contains(strFileName)) {
			Bitmap bitmap = BitmapCache.get(strFileName);
			if (bitmap != null) {
				return bitmap;
			}
		}

		InputStream inputStr = FileUtil.openFile(MapConfigStore
				.getInstance(context).getConfigDir() + strFileName);

		if (inputStr == null) {
			inputStr = MapUtils.openRawStream(context, strFileName);
		}

		if (inputStr == null) {
			inputStr = MapUtils.openResourceStream(context, strFileName);
		}

		if (inputStr == null) {
			return null;
		}

		Bitmap bmptem = BitmapFactory.decodeStream(inputStr);
		FileUtil.close(inputStr);
		return bmptem;
	}

	private void copyAssetIfMissing(Context context, String dir,
			String fileName, String fileId) {
		File file = new File(dir, fileName);
		if (!file.exists()) {
			copyAsset(context, dir, fileName, fileId);
		}
	}

	/**
	 * Copies the asset, falling back to a raw resource of the same id, into dir/fileName, and
	 * deletes the partial file on an IOException. Both streams are closed in finally whether or
	 * not the copy failed.
	 */
	private void copyAsset(Context context, String dir, String fileName,
			String fileId) {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			File outFile = null;

			inStream = MapUtils.openAssetStream(
					context, fileId);
			if (inStream == null) {
				inStream = MapUtils.openRawStream(context, fileId);
			}
			outFile = new File(dir, fileName);
			outStream = new FileOutputStream(outFile);
			FileUtil.copy(inStream, outStream);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtil.close(outStream);
			new File(dir, fileName).delete();
		} finally {
			FileUtil.close(outStream);
			FileUtil.close(inStream);
		}
	}

	private void copyRawIfMissing(Context context, String dir, String fileName,
			String fileId) {
		File file = new File(dir, fileName);
		if (!file.exists()) {
			copyRaw(context, dir, fileName, fileId);
		}
	}

	/**
	 * Same copy as copyAsset, but from raw resources only.
	 */
	private void copyRaw(Context context, String dir, String fileName,
			String fileId) {
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			File outFile = null;
			inStream = MapUtils.openRawStream(context, fileId);
			outFile = new File(dir, fileName);
			outStream = new FileOutputStream(outFile);
			FileUtil.copy(inStream, outStream);
		} catch (IOException e) {
			e.printStackTrace();
			FileUtil.close(outStream);
			new File(dir, fileName).delete();
		} finally {
			FileUtil.close(outStream);
			FileUtil.close(inStream);
		}
	}

	private String convertTileUrl(String strSat) {
		if (strSat == null) {
			return null;
		}

		strSat = strSat.trim();

		if (strSat.length() == 0) {
			return null;
		}

		strSat = strSat.replace("http://", "");
		String[] strsSplit = strSat.split("/");
		if (strsSplit == null || strsSplit.length != 6) {
			return null;
		}

		String strLevel = strsSplit[2];
		String strXY = strsSplit[5];

		strXY = strXY.replace(".jpg", "");

		String[] strsSplit2 = strXY.split("_");
		if (strsSplit2 == null || strsSplit2.length == 0) {
			return null;
		}

		String strX = strsSplit2[0];
		String strY = strsSplit2[1];

		return buildGoogleTileUrl(strLevel, strX, strY);
	}

	private String buildGoogleTileUrl(String strZoom, String strTileX,
			String strTileY) {
		int izoom = Integer.parseInt(strZoom);
		int ix = Integer.parseInt(strTileX);
		int iy = Integer.parseInt(strTileY);

		// Cycles the server number through 1, 2, 3, 0 across calls.
		tileIndex++;
		if (tileIndex > 3) {
			tileIndex = 0;
		}
		int random = tileIndex;
		if (random > 3) {
			random = 3;
		}

		// Counts rows from the opposite edge: at zoom 3, row 2 becomes 8 - 1 - 2 = 5.
		iy = (int) Math.pow(2, izoom) - 1 - iy;

		String strUrl = "http://mt" + random
				+ ".google.com/vt/lyrs=m@159000000&hl=zh-CN&gl=cn&x=" + ix
				+ "&y=" + iy + "&z=" + izoom + "&s=Gali";

		return strUrl;
	}
}
