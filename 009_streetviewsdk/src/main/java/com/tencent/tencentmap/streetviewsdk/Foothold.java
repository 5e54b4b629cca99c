/*
 * A Foothold holds one panorama location: its street info, its thumbnail, and one TileGroup of
 * tile meshes per data source. On the GL thread, draw() turns the downloaded thumbnail into a
 * texture. Until that texture exists it draws a grey placeholder sphere; after that it draws the
 * visible tiles inside the camera frustum and asks TileDownloader for the missing tiles of the
 * topmost visible group. Thumbnail downloads come back on this object's DataCallback methods,
 * which hand the bitmap over under lock. notifyThumbReady then dispatches event 14 with this
 * foothold. Access to tileGroups is guarded by synchronizing on the list itself.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;

import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Equality and hash code depend only on svid, so two footholds built from different StreetInfo
 * objects with the same svid are interchangeable in collections.
 */
public class Foothold implements DataCallback {

	/**
	 * Written by setThumbnail on the download callback and consumed by getThumbTexture on the GL
	 * thread, always under lock. It is recycled and set to null as soon as it becomes a texture.
	 */
	private Bitmap thumbnail;// /< 缩略图凭据
	private StreetInfo info;// /< 街景信息凭据
	private ArrayList<TileGroup> tileGroups;
	/**
	 * A zero-length array used only as a monitor for handing over the thumbnail.
	 */
	private byte[] lock; // /< 缩略图加载锁

	/**
	 * Stops requestThumbnail from sending a second request while one is in flight. It is cleared
	 * on both success and failure, so a failed download is retried on the next draw.
	 */
	private boolean loading; // /< 缩略图是否被加载中

	public Foothold(StreetInfo info, ArrayList<PanoramaDataSource> dataSources) {
		this.info = info;
		lock = new byte[0];
		tileGroups = new ArrayList<Foothold.TileGroup>();
		// initTiles reads tileGroups.get(0), so dataSources must hold at least one element.
		initTiles(info.svid, dataSources);
	}

	/*
	 * 缩略图纹理就绪时通知框架
	 */
	public void tryDraw(GL10 gl, TextureCache texCache) {
		int texture = getThumbTexture(gl, texCache);
		if (texture != 0) {
			// Only a texture that is already in the cache or was just uploaded triggers the
			// notification; a zero return means a download was requested instead.
			notifyThumbReady();
		}
	}

	// 缩略图就绪, 通知框架绘制
	private void notifyThumbReady() {
		EventDispatcher.getInstance().dispatchEventSync(14, this);
		EventDispatcher.getInstance().dispatchEvent(20);
	}

	public void clearTiles() {
		TileDownloader.getInstance().cancel();
		synchronized (tileGroups) {
			for (TileGroup tg : tileGroups) {
				tg.meshes.clear();
			}
			tileGroups.clear();
		}
	}

	/**
	 * 设置指定类型的网格组可见性, 默认仅有高清网格组(类型0)可见
	 * 
	 * @param level
	 */
	public void setVisibleLevel(int level) {
		synchronized (tileGroups) {
			boolean setInvisible = false;
			for (TileGroup group : tileGroups) {
				// Every group up to and including the one whose index equals level becomes
				// visible, and every later group is hidden. With groups 0 and 1, level 0 shows
				// only group 0 and level 1 shows both; if no index matches, all groups stay
				// visible.
				if (setInvisible == false) {
					group.visible = true;
				} else {
					group.visible = false;
				}
				if (group.index == level) {
					setInvisible = true;
				}
			}
		}
	}

	private void initTiles(String svid, ArrayList<PanoramaDataSource> dataSources) {

		for (int i = 0; i < dataSources.size(); i++) {
			// 排列顺位
			PanoramaDataSource dataSource = dataSources.get(i);
			// The index i is the group's position in the list, which setVisibleLevel and isTopTile
			// rely on to treat later groups as higher levels.
			TileGroup tg = new TileGroup(svid, dataSource, i);
			tileGroups.add(tg);
		}
		// 默认显示高清部分
		tileGroups.get(0).visible = true;
	}

	/**
	 * @return 返回街景信息
	 */
	public StreetInfo getInfo() {
		return info;
	}

	/**
	 * 发送远程加载缩略图请求
	 */
	private void requestThumbnail() {
		if (loading) {
			return; // already loading
		}
		loading = true;
		ModelType mesh = StreetViewController2.getMeshType(info);
		// The thumbnail request goes through loadTile with level 0, the mesh type from
		// getMeshType, and this object as the callback.
		TileDownloader.getInstance().loadTile(info.svid, mesh, 0, this);
	}

	private void resetLoading() {
		loading = false;
	}

	/**
	 * @return 驻脚点缩略图键串
	 */
	private String getThumbKey() {
		return "thumb:" + info.svid;
	}

	/**
	 * GL线程调用, 缩略图纹理化
	 * 
	 * @param gl
	 * @param texCache
	 * @return
	 */
	private int getThumbTexture(GL10 gl, TextureCache texCache) {

		String key = getThumbKey();
		int texture = texCache.getTextureId(key);
		// A cache hit returns without taking the lock, so once the texture exists the bitmap path
		// is skipped.
		if (texture != 0)
			return texture;

		// setThumbnail writes thumbnail from the download thread, so checking, uploading and
		// clearing it share this lock.
		synchronized (lock) {
			if (thumbnail != null) {

				// 有缩略图则转化成纹理id
				texture = BitmapUtils.loadTexture(gl, thumbnail);

				// 回收缩略图
				thumbnail.recycle();
				// The bitmap is cleared after recycling so later calls never upload a recycled
				// bitmap; from then on the texture comes from texCache under getThumbKey().
				thumbnail = null;

				// 放入纹理cache
				texCache.put(key, texture);

			} else {

				// 无缩略图, 则发送远程请求
				requestThumbnail();

			}
		}

		// The result is 0 when no thumbnail has arrived yet, and draw treats 0 as "draw the
		// placeholder".
		return texture;
	}

	/**
	 * GL线程调用, 绘制驻脚点内容
	 */
	public void draw(GL10 gl, TextureCache texCache) {

		int defaultTexture = getThumbTexture(gl, texCache);
		if (defaultTexture == 0) {
			// 缩略图没有, 则绘制空白缩略图球
			drawPlaceholder(gl);
			return;
		}

		gl.glPushMatrix();
		// The sphere is rotated about the Y axis by 360 minus the foothold's dir so the panorama
		// matches its stored heading.
		gl.glRotatef(360 - getInfo().dir, 0, 1, 0);
		// drawnTileCount is static and reset each frame here; uploadMeshes increments it once per
		// tile inside the frustum.
		drawnTileCount = 0;
		synchronized (tileGroups) {
			float[][] frustumMatrix = buildMatrix();
			for (TileGroup tg : tileGroups) {
				if (!tg.visible)
					continue;
				// The thumbnail texture is passed down so tiles in group 0 without their own
				// texture can still be drawn with it.
				ArrayList<StreetTile> emptyTiles = tg.uploadMeshes(gl, frustumMatrix, texCache, defaultTexture);
				requestMeshes(tg, emptyTiles);// 排除正在加载的,继续拿其他tile的block去加载
			}
		}
		Logger.log("绘制了" + drawnTileCount + "个tile");
		gl.glPopMatrix();
	}

	/**
	 * 绘制空内容的球体
	 * 
	 * @param gl
	 */
	private void drawPlaceholder(GL10 gl) {
		// 没大图没小图,都要绘制空白球体
		float[] faceColor = { 0.5f, 0.5f, 0.5f, 0.8f };
		float[] borderColor = { 0.5f, 0.5f, 0.5f, 0.8f };
		gl.glPushMatrix();
		gl.glRotatef(360 - getInfo().dir, 0, 1, 0);
		synchronized (tileGroups) {
			final float[][] frustumMatrix = buildMatrix();
			for (TileGroup tg : tileGroups) {
				if (!tg.visible)
					continue;
				tg.drawMeshes(gl, frustumMatrix, faceColor, borderColor);
			}
		}
		// The colour is reset to opaque white so the grey placeholder colour does not tint
		// anything drawn afterwards.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glPopMatrix();
	}

	private float[][] buildMatrix() {
		float[] current_mvm = new float[16];
		Matrix.setIdentityM(current_mvm, 0);
		// The rotation uses the controller's current info rather than this foothold's info. It
		// mirrors the glRotatef in draw so the culling planes match the drawn orientation.
		Matrix.rotateM(current_mvm, 0, 360 - StreetViewController2.getInstance().getCurrentInfo().dir, 0, 1, 0);
		return StreetViewCamera.getInstance().getFrustumPlanes(current_mvm);
	}

	/**
	 * Tiles that are already loading are skipped, and the rest are marked loading before one
	 * batched loadTiles call. This way a tile is requested at most once across frames until its
	 * load state changes.
	 */
	private void requestMeshes(TileGroup tileGroup, ArrayList<StreetTile> emptyTiles) {
		// 只请求最上层的tiles
		if (!isTopTile(tileGroup))
			return;

		ArrayList<StreetTile> loadedTiles = new ArrayList<StreetTile>();
		// 过滤正在加载的tiles
		for (StreetTile meshTile : emptyTiles) {
			if (meshTile.isLoading()) {
				continue;
			}
			loadedTiles.add(meshTile);
			meshTile.startLoading();
		}
		if (loadedTiles.isEmpty())
			return;
		TileDownloader.getInstance().loadTiles(tileGroup.svid, tileGroup.type, loadedTiles);
	}

	private boolean isTopTile(TileGroup tileGroup) {
		TileGroup topTile = null;
		// The scan runs from the end, so the topmost group is the last visible one. With both
		// groups visible only group 1 requests tiles; with only group 0 visible, group 0 does.
		for (int i = tileGroups.size() - 1; i >= 0; i--) {
			TileGroup tile = tileGroups.get(i);
			if (tile.visible) {
				topTile = tile;
				break;
			}
		}
		return tileGroup == topTile;
	}

	// ===================== DEBUG =========================
	@Override
	public String toString() {
		return "foothold svid:" + info.svid;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Foothold))
			return false;
		Foothold another = (Foothold) o;
		return info.svid.equals(another.info.svid);
	}

	@Override
	public int hashCode() {
		return info.svid.toString().hashCode();
	}

	/*
	 * ===================== 网格组 ========================= 一个网格组是指一个层级的网格,
	 * 网格组从数据源获取, 并持有type, 用于发送加载请求
	 */
	private class TileGroup {
		/**
		 * The type comes from the data source and is sent with every tile request for this group.
		 */
		ModelType type; // / 网格类型
		String svid; // / 网格属于的街景svid
		ArrayList<StreetTile> meshes; // / 网格数组
		boolean visible;// 该网格是否可见
		int index;

		private TileGroup(String svid, PanoramaDataSource dataSource, int index) {
			this.svid = svid;
			this.type = dataSource.getPanoramaInfo();
			this.index = index;
			this.meshes = createMeshes(dataSource);
		}

		private ArrayList<StreetTile> createMeshes(PanoramaDataSource ds) {
			// 生成StreetTiles
			final int tileCount = ds.getTileCount();
			final ArrayList<StreetTile> result = new ArrayList<StreetTile>(tileCount);

			// 创建StreetTile, 负责该tile的信息同步
			for (int i = 0; i < tileCount; i++) {
				final float[] vertexArray = ds.getTileVertices(i);
				final short[] indexArray = ds.getTileIndices(i);
				final float[] colorArray = ds.getTileColors(i);
				final float[] textureArray = ds.getTileTexCoords(i);
				final Point res = ds.getTileSize(i);

				StreetTile st = new StreetTile(svid, vertexArray, indexArray, colorArray, textureArray, res, index);
				result.add(st);
			}

			return result;
		}

		public void drawMeshes(GL10 gl, float[][] frustumMatrix, float[] faceColor, float[] borderColor) {
			synchronized (meshes) {
				for (StreetTile sm : meshes) {
					if (!sm.isInFrustum(frustumMatrix))
						continue;
					sm.drawMesh(gl, faceColor, borderColor);
				}
			}
		}

		/**
		 * The returned list contains every in-frustum tile whose own texture could not be drawn.
		 * Group 0 paints those tiles with the thumbnail first; higher groups leave them undrawn
		 * but still list them for loading.
		 */
		private ArrayList<StreetTile> uploadMeshes(GL10 gl, float[][] frustumMatrix, TextureCache texCache,
				int defaultTexture) {
			ArrayList<StreetTile> emptyTiles = new ArrayList<StreetTile>();
			synchronized (meshes) {
				for (StreetTile sm : meshes) {
					if (!sm.isInFrustum(frustumMatrix))
						continue;
					drawnTileCount++;
					if (sm.drawTile(gl, texCache)) {
						// 已绘制的表示不再需要加载tile
						continue;
					} else if (index == 0) {
						// 使用默认tile
						sm.drawWithDefaultTexture(gl, texCache, defaultTexture);
					}
					emptyTiles.add(sm);
				}
			}
			return emptyTiles;
		}
	}

	// ===================== 缩略图 Callback =========================
	public static int drawnTileCount = 0;

	@Override
	public void onException(Exception e) {
		// A failure cancels all pending TileDownloader work, dispatches event 9 and clears loading
		// so the next draw retries the thumbnail.
		e.printStackTrace();
		Logger.log("缩略图下载失败");
		TileDownloader.getInstance().cancel();
		EventDispatcher.getInstance().dispatchEvent(9);
		resetLoading();
	}

	@Override
	public boolean onInputStream(InputStream is) {
		Bitmap bm = BitmapUtils.decodeStream(is);
		return setThumbnail(bm);
	}

	@Override
	public boolean onData(byte[] data) {
		Bitmap bm = BitmapUtils.decodeBytes(data);
		return setThumbnail(bm);
	}

	/**
	 * A bitmap that failed to decode follows the same event-9 path as a download exception and
	 * returns false to the downloader. A good bitmap is stored under lock and announced through
	 * event 14.
	 */
	private boolean setThumbnail(Bitmap bm) {
		// 缩略图读取失败
		if (bm == null) {
			Logger.log("缩略图下载失败");
			EventDispatcher.getInstance().dispatchEvent(9);
			resetLoading();
			return false;
		}
		// 缩略图读取成功
		synchronized (lock) {
			thumbnail = bm;
			resetLoading();
			Logger.log("缩略图设置成功");
		}
		notifyThumbReady();
		return true;
	}

}
