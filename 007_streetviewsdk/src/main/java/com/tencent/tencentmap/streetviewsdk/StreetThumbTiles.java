/*
 * Draws one panorama as levels of frustum-culled mesh tiles over a shared thumbnail texture, and
 * asks the downloader for what is still missing. On the GL thread, draw() looks up the thumbnail
 * texture. If it is absent, draw() uploads a bitmap left by the download callbacks or starts a
 * single request, and draws grey meshes until then. Once the thumbnail exists, each visible level
 * draws its tiles, level 0 paints untextured tiles with the thumbnail, and only the deepest
 * visible level queues downloads. thumbLock passes the bitmap from the callbacks to the drawing
 * code.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;

import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class StreetThumbTiles implements DataCallback {

	private StreetInfo streetInfo;
	private ArrayList<TileLevel> levels;

	/**
	 * Lock object for thumbBitmap, which the download callbacks write and loadThumbTexture
	 * consumes.
	 */
	private byte[] thumbLock;
	private Bitmap thumbBitmap;
	/**
	 * Keeps a second thumbnail request from being sent while one is in flight; success and failure
	 * both clear it.
	 */
	private boolean requesting;

	/**
	 * Static, so it is shared by all instances; draw() resets it and each tile that passes the
	 * frustum test adds one.
	 */
	public static int drawnTileCount;

	public StreetThumbTiles(StreetInfo streetInfo, ArrayList<MeshSource> modelAdapters) {
		this.streetInfo = streetInfo;
		thumbLock = new byte[0];

		levels = new ArrayList<TileLevel>();
		createLevels(streetInfo.svid, modelAdapters);
	}

	/**
	 * Needs a current GL context. It posts a redraw whenever a texture exists, whether it came
	 * from the cache or was just uploaded.
	 */
	public void uploadThumb(GL10 gl, TextureCache cache) {
		int thumbTextureId = loadThumbTexture(gl, cache);
		if (thumbTextureId != 0) {
			postRedraw();
		}
	}

	public void clearLevels() {
		// Cancels every pending request of the shared downloader, not just this panorama's.
		TileDownloader.getInstance().cancel();
		synchronized (levels) {
			for (TileLevel level : levels) {
				level.tiles.clear();
			}
			levels.clear();
		}
	}

	/**
	 * Levels are visible from the first one through the one whose number matches, and all later
	 * ones are hidden. With levels 0, 1, 2 and currentLevel 1, levels 0 and 1 show and 2 hides.
	 * With no match, all levels stay visible.
	 */
	public void updateVisibleLevel(int currentLevel) {
		synchronized (levels) {
			boolean isFound = false;
			for (TileLevel sl : levels) {
				if (!isFound) {
					sl.visible = true;
				} else {
					sl.visible = false;
				}
				if (sl.level == currentLevel) {
					isFound = true;
				}
			}
		}
	}

	private void createLevels(String svid, ArrayList<MeshSource> modelAdapters) {
		// The level number is the adapter's position in the list, so the list order defines
		// coarse-to-fine.
		for (int level = 0; level < modelAdapters.size(); level++) {
			MeshSource adapter = modelAdapters.get(level);
			TileLevel tl = new TileLevel(svid, adapter, level);
			levels.add(tl);
		}

		// modelAdapters must not be empty, or get(0) throws IndexOutOfBoundsException.
		levels.get(0).visible = true;
	}

	public StreetInfo getStreetInfo() {
		return streetInfo;
	}

	private void requestThumb() {
		if (requesting) {
			return;
		}
		requesting = true;
		ModelType modelType = StreetViewController2.getMeshType(streetInfo);
		// The result comes back through onData or onInputStream on success, or through
		// onException.
		TileDownloader.getInstance().loadTile(streetInfo.svid, modelType, 0, this);
	}

	private void resetRequesting() {
		requesting = false;
	}

	private String getThumbTextureId() {
		// Cache key for this panorama's thumbnail; svid "abc" gives "thumb:abc".
		return "thumb:" + streetInfo.svid;
	}

	/**
	 * Returns the texture name, with 0 meaning none yet. A cached name wins. A pending bitmap is
	 * uploaded, recycled and cached. Otherwise a download is started.
	 */
	private int loadThumbTexture(GL10 gl, TextureCache cache) {
		// 读取纹理
		String thumbTextureId = getThumbTextureId();
		int thumbTextureName = cache.getTextureId(thumbTextureId);
		if (thumbTextureName != 0) {
			return thumbTextureName;
		}
		synchronized (thumbLock) {
			if (thumbBitmap != null) {
				thumbTextureName = BitmapUtils.loadTexture(gl, thumbBitmap);
				// Recycling and nulling after the upload means the bitmap is turned into a texture
				// only once.
				thumbBitmap.recycle();
				thumbBitmap = null;
				cache.put(thumbTextureId, thumbTextureName);
			} else {
				requestThumb();
			}
		}
		return thumbTextureName;
	}

	public void draw(GL10 gl, TextureCache cache) {
		// 读取缩略纹理
		int thumbTextureName = loadThumbTexture(gl, cache);
		if (thumbTextureName == 0) {
			drawFallback(gl);
			return;
		}
		gl.glPushMatrix();
		// 设置方向
		gl.glRotatef(360 - getStreetInfo().dir, 0.0f, 1.0f, 0.0f);

		// The counter is reset once per frame and summed across all visible levels.
		drawnTileCount = 0;
		synchronized (levels) {
			// The frustum is built with the same 360 - dir yaw as the rotation above, so culling
			// matches what is drawn.
			float[][] frustum = getFrustum();
			for (TileLevel pl : levels) {
				if (!pl.visible) {
					continue;
				}
				ArrayList<StreetTile> drawList = pl.drawTiles(gl, frustum, cache, thumbTextureName);
				requestTileDownloads(pl, drawList);
			}
		}
		Logger.log("绘制了" + drawnTileCount + "个tile");

		gl.glPopMatrix();
	}

	private void drawFallback(GL10 gl) {
		// The fill and line colours are the same translucent grey.
		float[] fillColor = new float[] { 0.5f, 0.5f, 0.5f, 0.8f };
		float[] lineColor = new float[] { 0.5f, 0.5f, 0.5f, 0.8f };
		gl.glPushMatrix();
		// 设置方向
		gl.glRotatef(360 - getStreetInfo().dir, 0.0f, 1.0f, 0.0f);
		synchronized (levels) {
			float[][] frustum = getFrustum();
			for (TileLevel pl : levels) {
				if (!pl.visible) {
					continue;
				}
				pl.drawFill(gl, frustum, fillColor, lineColor);
			}
		}
		// Restores opaque white so later textured draws are not tinted grey.
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
	}

	private float[][] getFrustum() {
		// 物体矩阵
		float[] modelMatrix = new float[16];
		Matrix.setIdentityM(modelMatrix, 0);
		float yaw = 360 - StreetViewController2.getInstance().getCurrentInfo().dir;
		Matrix.rotateM(modelMatrix, 0, yaw, 0, 1, 0);
		float[][] frustum = StreetViewCamera.getInstance().getFrustumPlanes(modelMatrix);
		return frustum;
	}

	/**
	 * Only the deepest visible level downloads. Each tile is sent once because isLoading() is
	 * checked before startLoading(). Empty batches are not sent.
	 */
	private void requestTileDownloads(TileLevel pl, ArrayList<StreetTile> drawList) {
		if (!isTargetLevel(pl)) {
			return;
		}
		ArrayList<StreetTile> pendingDownload = new ArrayList<StreetTile>();
		for (StreetTile tile : drawList) {
			if (tile.isLoading()) {
				continue;
			}
			pendingDownload.add(tile);
			// Marking the tile before the batch is sent makes the next frame skip it.
			tile.startLoading();
		}
		if (pendingDownload.isEmpty()) {
			return;
		}
		TileDownloader.getInstance().loadTiles(pl.svid, pl.modelType, pendingDownload);
	}

	/**
	 * 标记需要请求的级别
	 */
	private boolean isTargetLevel(TileLevel src) {
		// Scans from the end, so the last visible level wins. With levels 0 and 1 visible and 2
		// hidden, only level 1 returns true.
		TileLevel targetTl = null;
		for (int index = levels.size() - 1; index >= 0; index--) {
			TileLevel tl = levels.get(index);
			boolean isVisible = tl.visible;
			if (isVisible) {
				targetTl = tl;
				break;
			}
		}
		if (src == targetTl) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "foothold svid:" + streetInfo.svid;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both use svid, so two instances for the same panorama count as one
		// in sets and maps.
		if (o == null || !(o instanceof StreetThumbTiles)) {
			return false;
		}
		StreetThumbTiles other = (StreetThumbTiles) o;
		return streetInfo.svid.equals(other.streetInfo.svid);
	}

	@Override
	public int hashCode() {
		return streetInfo.svid.toString().hashCode();
	}

	@Override
	public void onException(Exception e) {
		e.printStackTrace();
		Logger.log("缩略图下载失败");
		// 下载错误，取消所有请求
		TileDownloader.getInstance().cancel();
		EventDispatcher.getInstance().dispatchEvent(9);
		resetRequesting();
	}

	/**
	 * Tiles of one detail level, with the visible flag that updateVisibleLevel sets.
	 */
	private class TileLevel {
		String svid;
		ModelType modelType;
		ArrayList<StreetTile> tiles;
		boolean visible;
		int level;

		private TileLevel(String svid, MeshSource modelAdapter, int level) {
			this.svid = svid;
			this.modelType = modelAdapter.getBounds();
			this.level = level;
			this.tiles = buildTiles(modelAdapter);
		}

		/**
		 * Builds one StreetTile per index 0..getVertexCount()-1. getNormals(i) is stored as the tile's
		 * thumbnail texture coordinates.
		 */
		private ArrayList<StreetTile> buildTiles(MeshSource adapter) {
			int size = adapter.getVertexCount();
			ArrayList<StreetTile> list = new ArrayList<StreetTile>(size);
			for (int i = 0; i < size; i++) {
				// 创建Tile对象
				float[] vertexArray = adapter.getVertices(i);
				short[] indexArray = adapter.getIndices(i);
				float[] thumbsTextureCoords = adapter.getNormals(i);
				float[] originalTextureCoords = adapter.getTextureCoords(i);
				Point key = adapter.getPoint(i);
				StreetTile tile = new StreetTile(svid, vertexArray, indexArray, thumbsTextureCoords, originalTextureCoords, key, level);
				list.add(tile);
			}
			return list;
		}

		public void drawFill(GL10 gl, float[][] frustum, float[] fillColor, float[] lineColor) {
			synchronized (tiles) {
				for (StreetTile tile : tiles) {
					boolean isNeedDraw = tile.isInFrustum(frustum);
					if (!isNeedDraw) {
						continue;
					}
					tile.drawMesh(gl, fillColor, lineColor);
				}
			}
		}

		/**
		 * Returns the in-frustum tiles that drawTile did not finish. At level 0 these are painted
		 * with the thumbnail first. Higher levels only list them for download.
		 */
		private ArrayList<StreetTile> drawTiles(GL10 gl, float[][] frustum, TextureCache cache, int thumbTextureId) {
			ArrayList<StreetTile> drawList = new ArrayList<StreetTile>();
			synchronized (tiles) {
				for (StreetTile tile : tiles) {
					boolean isNeedDraw = tile.isInFrustum(frustum);
					if (!isNeedDraw) {
						continue;
					}
					// 绘制
					drawnTileCount++;
					boolean hasTileTexture = tile.drawTile(gl, cache);
					if (hasTileTexture) {
						continue;
					}
					if (level == 0) {
						// 绘制缩略图
						tile.drawWithDefaultTexture(gl, cache, thumbTextureId);
					}
					drawList.add(tile);
				}
			}
			return drawList;
		}
	}

	@Override
	public boolean onInputStream(InputStream inputStream) {
		Bitmap bm = BitmapUtils.decodeStream(inputStream);
		return applyBitmap(bm);
	}

	@Override
	public boolean onData(byte[] bytes) {
		Bitmap bm = BitmapUtils.decodeBytes(bytes);
		return applyBitmap(bm);
	}

	/**
	 * A null bitmap counts as a failed download, but unlike onException it does not cancel the
	 * other requests.
	 */
	private boolean applyBitmap(Bitmap bm) {
		if (bm == null) {
			Logger.log("缩略图下载失败");
			EventDispatcher.getInstance().dispatchEvent(9);
			resetRequesting();
			return false;
		}
		synchronized (thumbLock) {
			thumbBitmap = bm;
			resetRequesting();
			Logger.log("缩略图设置成功");
		}
		// The redraw is posted outside the lock, after the bitmap is stored, so the next frame can
		// upload it.
		postRedraw();
		return true;
	}

	/**
	 * Event 14 is sent synchronously with this instance, and event 20 is then sent through the
	 * normal path.
	 */
	private void postRedraw() {
		EventDispatcher.getInstance().dispatchEventSync(14, this);
		EventDispatcher.getInstance().dispatchEvent(20);
	}
}
