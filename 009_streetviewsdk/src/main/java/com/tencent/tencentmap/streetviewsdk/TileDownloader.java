/*
 * Loads street-view data (street info, thumbnails, tiles, scene info and photos) cache-first. A
 * new thread or AsyncTask opens a stored file through StreetFileCache and passes it to the
 * callback's onInputStream. If the file is missing or rejected, the data is requested through the
 * shared HttpLoader. Downloaded bytes go to onData, and for most types only accepted data is saved
 * under the same name, so later loads hit the cache. cancel and destroy forward to the loader.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;

public class TileDownloader {
	
	private HttpLoader loader;
	private static TileDownloader instance;
	/**
	 * Running total of bytes consumed by readFully and readBytes while parsing multi-tile
	 * responses; this class never resets it.
	 */
	public int bytesRead;
	
	private TileDownloader(){
		loader = new HttpLoader();
	}
	
	public static TileDownloader getInstance(){
		if (instance == null){
			instance = new TileDownloader();
		}
		return instance;
	}
	
	/**
	 * Clears the shared instance, so the next getInstance builds a new one with a new loader.
	 */
	public void destroy(){
		cancel();
		instance = null;
	}
	
	public void cancel(){
		Logger.log("cancel TileDownload");
		loader.cancel();
	}
	
	
	public void loadStreetInfo(final String streetId,final DataCallback callback){
		new Thread(){
			public void run(){
				// Cache first on a new thread. A missing file, or one the callback rejects, falls
				// back to the network request.
				boolean result = readStreetInfoCache(streetId,callback);
				if (!result){
					fetchStreetInfo(streetId, callback);
				}
			}
		}.start();
	}

	/**
	 * 加载缓存中的街景信息
	 */
	private boolean readStreetInfoCache(String streetId,
			DataCallback callback) {
		InputStream is = StreetFileCache.open(streetId,"street_info.dat");
		if (is == null){
			return false;
		}
		boolean result = callback.onInputStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void fetchStreetInfo(final String streetId, final DataCallback callback) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://sv.map.qq.com/sv?");
		builder.append("svid=").append(streetId);
		builder.append("&pf=").append("android");
		builder.append("&output=").append("json");
		builder.append("&fm=").append("1");
		String urlStr = builder.toString();
		Logger.log("street url:"+urlStr);
		loader.load(urlStr,new ResponseCallback() {

			@Override
			public void onResponse(int statusCode, InputStream is) throws IOException { //请求返回
				// The response is zlib-compressed, so it is inflated before reading; the cache
				// stores the inflated bytes.
				InflaterInputStream iis = new InflaterInputStream(is);
				byte[] data = IoUtils.readAll(iis);
				iis.close();
				if (callback.onData(data)){
					// Saved only after the callback accepts the data, so a rejected response is
					// never cached.
					boolean store = StreetFileCache.save(streetId,"street_info.dat", data);
					Logger.logError("存储街景xml数据:"+store);
				}else{
					Logger.logError("解析街景xml数据失败");
					callback.onException(new Exception());
				}
			}

			@Override
			public void onError(String message, Exception e) {
				// The loader's exception is replaced by a UrlLoadException carrying only its
				// message.
				callback.onException(new UrlLoadException(message));
			}
		});
	}
	
	/**
	 * level affects only the download URL. The cache name depends on the model type alone, so a
	 * cached thumbnail is reused whatever level is asked for.
	 */
	public void loadTile(final String street,final ModelType type,int level,final DataCallback callback){
		new Thread(){
			public void run(){
				boolean result =  readThumbnailCache(street,type,callback);
				if (!result){
					fetchTileImage(street, type, level,thumbnailFileName(type),callback);
				}
			}
			
		}.start();
	}
	
	/**
	 * Downloads without reading or writing the file cache, unlike loadTile.
	 */
	public void fetchThumbnail(String street,final DataCallback callback){
		String urlStr = "http://sv0.map.qq.com/mmthumb?svid="+street; //这是请求缩略图的地址
		loader.load(urlStr,new ResponseCallback() {

			@Override
			public void onResponse(int statusCode, InputStream is)throws IOException {
				byte []data = IoUtils.readAll(is);
				if (!callback.onData(data)){
					callback.onException(new IOException("下载缩略图失败"));
				}
			}

			@Override
			public void onError(String message, Exception e) {
				callback.onException(e);
			}
		});
	}

	/**
	 * 读取缩略图缓存
	 */
	private boolean readThumbnailCache(String streetId,ModelType type, DataCallback callback) {
		InputStream is = StreetFileCache.open(streetId,thumbnailFileName(type));
		if (is == null){
			return false;
		}
		boolean result = callback.onInputStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * filename is the name accepted data is cached under; loadTile passes thumbnailFileName(type).
	 */
	public void fetchTileImage(final String streetId,final ModelType type, int level, final String filename, final DataCallback callback) {
		String urlStr = buildThumbnailUrl(streetId, type, level); 
		loader.load(urlStr, new ResponseCallback() {
			
			@Override
			public void onResponse(int statusCode, InputStream is) throws IOException {
				byte []data = IoUtils.readAll(is);
				if (callback.onData(data)){
					boolean store = StreetFileCache.save(streetId, filename,data);
					if (store){
						Logger.logError("存储缩略图:"+filename+store);
					}
				}else{
					callback.onException(new IOException("下载缩略图失败"));
				}
			}
			
			@Override
			public void onError(String message, Exception e) {
				callback.onException(e);
			}
		});
		
	}
	
	/**
	 * 加载多个瓦片
	 */
	public void loadTiles(final String streetId,final ModelType type,final ArrayList<StreetTile>tiles){
		new Thread(){
			public void run(){
				// Tiles the cache can satisfy are fed from disk; only the rest are requested, all
				// in one batched call.
				final ArrayList<StreetTile> newTiles = filterUncachedTiles(streetId,type,tiles);
				if (newTiles.isEmpty()){
					return;
				}
				fetchTiles(streetId,type,newTiles);
			}
		}.start();
	};
	
	/**
	 * 加载缓存中的瓦片图片，返回未能从缓存加载的瓦片
	 */
	private ArrayList<StreetTile> filterUncachedTiles(String streetId,ModelType type,ArrayList<StreetTile> tiles) {
		ArrayList<StreetTile> list = new ArrayList<StreetTile>();
		for (StreetTile tile:tiles){
			String filename = tileFileName(tile,type);
			InputStream is = StreetFileCache.open(streetId, filename);
			// A tile counts as cached only when its file exists and the tile accepts the stream;
			// otherwise it is downloaded. The stream is closed either way.
			if (is == null || !tile.onInputStream(is)){
				list.add(tile);
			}
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}


	public void fetchTiles(final String streetId,final ModelType type, final ArrayList<StreetTile> tiles) { //下载瓦片集合
		String url = buildMultiTileUrl(streetId, type, tiles);
		loader.load(url,new ResponseCallback() {
			
			@Override
			public void onResponse(int statusCode, InputStream is) throws IOException {
				// Response layout: a 4-byte count, then that many 4-byte sizes, then the bodies
				// back to back. Each field is decoded by ByteUtils.readInt, and body i is given to
				// tiles.get(i).
				byte []buffer = new byte[4];
				readFully(is,buffer);
			
				int count = ByteUtils.readInt(buffer,0);
				Logger.log("返回:"+count+"个瓦块图片");
				// A count above the number requested would index past tiles, so the whole response
				// is aborted. A smaller count leaves the remaining tiles with no callback.
				if (count < 0 || count > tiles.size()){		  	
					throw new IOException("data error");
				}
				int []sizes = new int[count];
				for (int i = 0;i<count;i++){
					byte []sizeBuffer = new byte[4];
					readFully(is, sizeBuffer);
					sizes[i] = ByteUtils.readInt(sizeBuffer, 0);
					// Negative sizes are rejected before any body is read.
					if (sizes[i] < 0){
						throw new IOException("data error");
					}
				}
				for (int i = 0;i<count;i++){
					byte []data = readBytes(is, sizes[i]);
					StreetTile tile = tiles.get(i);
					// An accepted tile is cached under tileFileName so filterUncachedTiles finds
					// it next time; a rejected one gets onException and is not cached.
					if (tile.onData(data)){
						String filename = tileFileName(tile,type);
						boolean store = StreetFileCache.save(streetId, filename, data);
						if (store){
							Logger.logError("存储tile:"+filename+store);
						}
					}else{
						tile.onException(new Exception(tile.toString()+"加载瓦片图片失败"));
					}
				}
			}
			
			@Override
			public void onError(String message, Exception e) {
				e.printStackTrace();
				// A transport error fails every requested tile.
				for (StreetTile tile:tiles){
					tile.onException(e);
				}
			}
			
		});
	}
	
	/**
	 * Loops because read may return fewer bytes than asked; end of stream before the buffer is
	 * full aborts the parse.
	 */
	private void readFully(InputStream is,byte[] buffer) throws IOException{
		int len = 0;
		while(len < buffer.length){
			int newLen = is.read(buffer, len, buffer.length-len);
			if (newLen < 0){
				throw new IOException("unexpected end of stream");
			}
			len += newLen;
		}
		bytesRead += len;
	}
	
	private byte[] readBytes(InputStream is,int size) throws IOException{
		byte []chunk = new byte[8192];
		// Initial capacity is capped at the 8 KB chunk size, so a large declared size is not
		// allocated up front. Each read is limited to the remaining count so the next body is not
		// consumed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
		int remaining = size;
		while(remaining > 0){
			int newLen = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (newLen < 0){
				throw new IOException("unexpected end of stream");
			}
			out.write(chunk, 0, newLen);
			remaining -= newLen;
		}
		bytesRead += size;
		return out.toByteArray();
	}

	private String buildThumbnailUrl(String svid,ModelType type, int level) {
		StringBuffer url = new StringBuffer("http://sv1.map.qq.com/");
		url.append("mthumb?svid="+svid);
		url.append("&x=0&y=0&level="+level+"&size=0");
		appendMapType(url,type);
		return url.toString();
	}
	
	/**
	 * Expects a non-empty list, as loadTiles ensures. Tiles become level_x_y entries joined by
	 * commas, with the trailing comma dropped: level 2 tiles (1,0) and (1,1) give 2_1_0,2_1_1.
	 */
	private String buildMultiTileUrl(String svid,ModelType type, ArrayList<StreetTile> tiles) {
		StringBuffer url = new StringBuffer("http://sv1.map.qq.com/");
		url.append("multile?svid=").append(svid);
		url.append("&tiles=");
		for (StreetTile tile:tiles){
			url.append(tile.getLevel());
			url.append("_");
			url.append(tile.getTileX());
			url.append("_");
			url.append(tile.getTileY());
			url.append(",");
		}
		url.deleteCharAt(url.length()-1);
		appendMapType(url,type);
		return url.toString();
	}
	
	/**
	 * CUBE maps to mobile-cube; every other model type uses the mobile default.
	 */
	private void appendMapType(StringBuffer url,ModelType type){
		String typeStr = "mobile";//默认
		switch (type) {
		case CUBE:
			typeStr = "mobile-cube";
			break;
		default:
			break;
		}
		url.append("&").append("mtype=").append(typeStr);
	}
	
	private String thumbnailFileName(ModelType type){
		// Cache names use the enum ordinal, so reordering ModelType constants makes existing cache
		// files match the wrong type.
		return "thumb_"+type.ordinal()+".dat";
	}
	
	/**
	 * The name is ordinal_level_x_y.dat, such as 1_2_3_4.dat for ordinal 1, level 2, tile (3,4).
	 * The street id is passed to StreetFileCache separately.
	 */
	private String tileFileName(StreetTile tile,ModelType type){
		StringBuilder builder = new StringBuilder();
		builder.append(type.ordinal()+"_");
		builder.append(tile.getLevel()).append("_");
		builder.append(tile.getTileX()).append("_");
		builder.append(tile.getTileY()).append(".dat");
		return builder.toString();
	}


	/**
	 * Same cache-then-network flow as loadStreetInfo, run in AsyncTask's background with the id
	 * passed as its parameter.
	 */
	public void loadScene(String sceneId,final DataCallback callback) {
		new AsyncTask<String, Void, Void>(){

			@Override
			protected Void doInBackground(String... params) {
				String streetId = params[0];
				boolean result = readSceneCache(streetId, callback);
				if (!result){
					fetchScene(streetId, callback);
				}
				return null;
			}
			
		}.execute(sceneId);
	}


	/**
	 * All scene files share the one scene_info group, named by id; the other data types are
	 * grouped per street id.
	 */
	private String sceneFileName(String streetId) {
		return streetId+".dat";
	}

	/**
	 * 加载场景信息缓存
	 */
	private boolean readSceneCache(String streetId, DataCallback callback) {
		InputStream is =StreetFileCache.open("scene_info", sceneFileName(streetId));
		if (is == null ){
			return false;
		}
		boolean result = callback.onInputStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void fetchScene(final String streetId,final DataCallback callback) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://sv.map.qq.com/photos?");
		builder.append("id=").append(streetId);
		builder.append("&output=").append("json");
		builder.append("&fm=").append("1");
		String sceneUrl = builder.toString();
		Logger.logError("loadScene:"+sceneUrl);
		loader.load(sceneUrl, new ResponseCallback() {
			
			@Override
			public void onResponse(int statusCode, InputStream is)throws IOException {
				// Inflated like street info. A rejected response is dropped without calling
				// onException.
				InflaterInputStream iis = new InflaterInputStream(is);
				byte[]data = IoUtils.readAll(iis);
				iis.close();
				if (callback.onData(data)){
					StreetFileCache.save("scene_info", sceneFileName(streetId), data);
				}
			}
			
			@Override
			public void onError(String message, Exception e) {
				callback.onException(e);
			}
		});
	}

	public void loadPhoto(String streetId,final DataCallback callback) {
		new AsyncTask<String, Void, Void>(){

			@Override
			protected Void doInBackground(String... params) {
				String streetId = params[0];
				boolean result = readPhotoCache(streetId, callback);
				if (!result){
					fetchPhoto(streetId, callback);
				}
				return null;
			}
			
		}.execute(streetId);
	}

	/**
	 * 从缓存加载图片
	 */
	private boolean readPhotoCache(String streetId, DataCallback callback) {
		// photo.dat lives in the street's own cache group.
		InputStream is = StreetFileCache.open(streetId, "photo.dat");
		if (is == null){
			return false;
		}
		boolean result = callback.onInputStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void fetchPhoto(final String streetId,final DataCallback callback) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://sv3.map.qq.com/image?");
		builder.append("svid=").append(streetId);
		builder.append("&source=").append("soso");
		builder.append("&type=").append("exhibit");
		builder.append("&from=").append("android");
		
		String imageUrl = builder.toString();
		loader.load(imageUrl, new ResponseCallback() {
			
			@Override
			public void onResponse(int statusCode, InputStream is)throws IOException {
				byte[] data = IoUtils.readAll(is);
				// Accepted bytes are cached; rejected bytes are reported as an IOException.
				if (callback.onData(data)){
					StreetFileCache.save(streetId, "photo.dat", data);
				}else{
					callback.onException(new IOException("下载缩略图失败"));
				}
			}
			
			@Override
			public void onError(String message, Exception e) {
				callback.onException(e);
			}
		});
	}
	
}
