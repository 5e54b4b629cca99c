/*
 * Draws one marker icon at a map position in the street view and hit-tests taps against it. Each
 * frame, the position in plane coordinates becomes a model matrix built from its distance and
 * angle to the current StreetInfo. draw projects that matrix to window coordinates and stores them
 * with the scale, and testHint and onTap reuse those stored values from the last draw. The adapter
 * supplies the icon size, bitmap and cache id, and mLock keeps rebuilding the quad apart from
 * drawing it.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.CameraController;
import com.tencent.tencentmap.streetviewsdk.EventDispatcher;
import com.tencent.tencentmap.streetviewsdk.GeoMath;
import com.tencent.tencentmap.streetviewsdk.LinkedCache;
import com.tencent.tencentmap.streetviewsdk.Point3;
import com.tencent.tencentmap.streetviewsdk.PointList;
import com.tencent.tencentmap.streetviewsdk.SessionManager;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;

import javax.microedition.khronos.opengles.GL10;

/**
 * 图标模型数据
 * 
 */
public class ItemModel extends TextureStateItem {
	/**
	 * 用户自定义Adapter实现
	 * 
	 */
	public interface IItemMarkerAdapter {
		/**
		 * 提供图片ID(用于图片缓存)
		 * 
		 * @return ID
		 */

		public String getMarkerUID();

		/**
		 * 获取图片的宽度
		 * 
		 * @return 宽度
		 */
		public int getMarkerWidth();

		/**
		 * 获取图片的高度
		 * 
		 * @return 高度
		 */
		public int getMarkerHeight();

		/**
		 * 提供图片。如果刷新ItemModel缓存将再次调用本接口。
		 * 
		 * @param redrawCount
		 *            参数可以用来区分redraw
		 * @return 图片
		 */
		public Bitmap getMarker(int redrawCount);

		/**
		 * 当获取图片完成后通过该接口通知使用者
		 * 
		 * @param success
		 *            是否成功
		 */
		void onGetMarker(boolean success);
	}

	public ItemModel(int latitudeE6, int longtitudeE6) {
		this(latitudeE6, longtitudeE6, null);
	}

	public ItemModel(int latitudeE6, int longtitudeE6,
			IItemMarkerAdapter adapter) {
		setLatLon(latitudeE6, longtitudeE6);
		init(adapter);
	}

	/**
	 * Takes plane coordinates as they are, skipping the conversion that setLatLon performs.
	 */
	public ItemModel(double x, double y, IItemMarkerAdapter adapter) {
		mX = x;
		mY = y;
		init(adapter);
	}

	/**
	 * Without an adapter no quad is built. setAdapter must be called before draw, refresh or
	 * texture loading, all of which read the adapter.
	 */
	private void init(IItemMarkerAdapter adapter) {
		mAdapter = adapter;
		// An empty array serves only as a monitor object.
		mLock = new byte[0];
		if (adapter != null) {
			buildIconModel();
		}
		setState(2);
	}

	/**
	 * A null adapter is ignored and the current one is kept.
	 */
	public void setAdapter(IItemMarkerAdapter adapter) {
		if (adapter == null)
			return;
		mAdapter = adapter;
		synchronized (mLock) {
			buildIconModel();
		}
	}

	/**
	 * 根据经纬度计算墨卡托坐标系
	 * 
	 * @param latitudeE6
	 *            纬度
	 * @param longtitudeE6
	 *            经度
	 */
	public void setLatLon(int latitudeE6, int longtitudeE6) {
		GeoPoint gp = new GeoPoint(latitudeE6, longtitudeE6);
		// The E6 values are divided by 1E6 into degrees, converted by LinkedCache and offset by
		// two fixed constants. Passing through android.graphics.Point truncates both results to
		// whole numbers.
		Point mercator27391 = new Point(LinkedCache.lngToMercatorX(gp
				.getLongitudeE6() / 1E6) - 20037508,
				LinkedCache.latToMercatorY(gp.getLatitudeE6() / 1E6)
						- 30240971);
		mX = mercator27391.x;
		mY = mercator27391.y;

	}

	/**
	 * When onGetItemScale returns this value, draw and testHint skip the item.
	 */
	protected static int SCALE_INVISIBLE = -1;// 不可见
	/**
	 * 图标模型X坐标
	 */
	private double mX;
	/**
	 * 图标模型Y坐标
	 */
	private double mY;
	/**
	 * 图标适配器
	 */
	private IItemMarkerAdapter mAdapter;
	/**
	 * 图标宽度
	 */
	private int mWidth;
	/**
	 * 图标高度
	 */
	private int mHeight;
	/**
	 * 多线程同步
	 */
	private byte[] mLock;
	/**
	 * 图标在窗口上的X坐标
	 */
	private float mWinX;
	/**
	 * 图标在窗口上的Y坐标
	 */
	private float mWinY;

	/**
	 * 图标的绘制缩放比例
	 */
	private float mScale;

	/**
	 * Rebuilds the quad from the adapter's current size. refresh compares the adapter's size with
	 * the stored mWidth and mHeight to decide whether a rebuild is needed.
	 */
	private void buildIconModel() {
		mWidth = mAdapter.getMarkerWidth();
		mHeight = mAdapter.getMarkerHeight();
		final float unit2WidthRatio = GeoMath.toTextureSize(mWidth);
		final float unit2HeightRatio = GeoMath.toTextureSize(mHeight);

		buildIcon(mWidth, mHeight, unit2WidthRatio, unit2HeightRatio);
	}

	private void buildIcon(float width, float height, float unit2WidthRatio,
			float unit2HeightRatio) {
		// The quad is anchored at its bottom centre: x runs from -width/2 to width/2 and y from 0
		// to height.
		final float w = width / 2;
		// vertex
		PointList vList = new PointList();
		float vertex[] = null;
		vList.addPoint(new Point3(-w, height, 0.0f));
		vList.addPoint(new Point3(-w, 0.0f, 0.0f));
		vList.addPoint(new Point3(w, 0.0f, 0.0f));
		vList.addPoint(new Point3(w, height, 0.0f));
		vertex = vList.toFloatArray();
		setVertices(vertex);

		// index
		short[] indexs = new short[]{0, 1, 2, 3, 0, 2};
		// Two triangles, vertices 0-1-2 and 3-0-2, cover the quad.
		setIndices(indexs);

		// textuer
		final float w1 = width / unit2WidthRatio;
		final float h1 = height / unit2HeightRatio;
		float[] text = new float[]{0.0f, 0.0f, 0.0f, h1, w1, h1, w1, 0.0f};
		setTextureCoordinates(text);
	}

	/**
	 * 事件触发点是否落在itemModel之间
	 * 
	 * @param x
	 *            触发点的x坐标
	 * @param y
	 *            触发点的y坐标
	 * @return Item模型是否感知返回true，否则返回false
	 */
	@Override
	public boolean onTap(float x, float y) {
		boolean insideX = testHint(x, y);
		if (!insideX)
			return insideX;
		return insideX;
	}

	/**
	 * 事件触发点是否落在itemModel之间
	 * 
	 * @param x
	 *            触发点的x坐标
	 * @param y
	 *            触发点的y坐标
	 * @param coord
	 *            返回触发点距离对应IItem模型左上角的像素坐标
	 * @return Item模型是否感知返回true，否则返回false
	 */
	public boolean onTap(float x, float y, PointF coord) {
		boolean contian = onTap(x, y);
		if (!contian)
			return false;

		// Example: viewport height 800, mWinX 100, mWinY 300, a 40 by 60 icon and scale 1. Then
		// winLeft is 80 and winBottom is 800-300-60 = 440, so a tap at (90, 450) yields coord (10,
		// 10) from the icon's upper-left corner, in icon pixels.
		int viewportHeight = CameraController.getInstance().getViewport()[3];
		int leftOffset = (int) Math.ceil(mWidth * mScale / 2);
		float winLeft = mWinX - leftOffset;
		int realHeight = (int) Math.ceil(mHeight * mScale);
		float winBottom = viewportHeight - mWinY - realHeight;

		coord.x = (x - winLeft) / mScale;
		coord.y = (y - winBottom) / mScale;
		return true;
	}

	/**
	 * 提示当前是否点中itemModel图标
	 * 
	 * @see com.tencent.tencentmap.streetviewsdk.TextureStateItem#testHint(float,
	 *      float)
	 */
	@Override
	public boolean testHint(float x, float y) {
		// mScale, mWinX and mWinY all come from the last draw.
		if (mScale == SCALE_INVISIBLE)
			return false;
		float[] modelMatrix = getPoiModelMatrix();
		if (isInBehind(modelMatrix)) {
			return false;
		}

		// The stored window y counts from the bottom, so it is flipped against the viewport height
		// into tap coordinates. With the numbers in onTap's example, the box spans y 440 to 500.
		int viewportHeight = CameraController.getInstance().getViewport()[3];
		int leftOffset = (int) Math.ceil(mWidth * mScale / 2);
		float winLeft = mWinX - leftOffset;
		float realHeight = (int) Math.ceil(mHeight * mScale);
		float winBottom = viewportHeight - mWinY - realHeight;
		float winRight = mWinX + leftOffset;
		float winTop = viewportHeight - mWinY;
		// RectF.contains needs left < right and top < bottom, so a zero scale or zero width never
		// matches.
		RectF rf = new RectF(winLeft, winBottom, winRight, winTop);
		return rf.contains(x, y);
	}

	/**
	 * 通过OpenGL接口绘制到Texutre
	 * 
	 * @param gl
	 *            OpenGL 接口
	 */
	@Override
	public final void draw(GL10 gl, TextureCache bmCache) {
		// 1.检测用户是否自定义IItemModel的可见性
		double distance = getDitance();
		// The scale must be computed first because getPoiModelMatrix applies it.
		mScale = onGetItemScale(distance, CameraController.getInstance()
				.getZoomRatio());
		if (mScale == SCALE_INVISIBLE)
			return;// 指定状态下不可见
		float[] modelMatrix = getPoiModelMatrix();
		synchronized (mLock) {
			// Markers behind the camera are not drawn.
			if (isInBehind(modelMatrix)) {
				return;
			}
			// Vertex 0, projected through the model matrix, gives the window anchor. The quad is
			// then drawn in the orthographic space set up by ItemizedOverlay.draw, translated to
			// that anchor and scaled by mScale.
			Point3 vertex = mVertexList.getPoint(0);
			float[] winpos = CameraController.getInstance().projectPoint(
					modelMatrix, vertex);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			mWinX = winpos[0];
			// Subclasses can lift the icon through onGetItemHeightOffset, and testHint also uses
			// this shifted y.
			mWinY = winpos[1] + onGetItemHeightOffset();
			gl.glTranslatef(mWinX, mWinY, 0);
			gl.glScalef(mScale, mScale, 1.0f);
			super.draw(gl, bmCache);
			gl.glPopMatrix();
		}
	}

	/**
	 * 图标大小发生变化时重建图标模型
	 * 
	 */
	public final void refresh() {
		// Only a change in width or height triggers a rebuild of the quad.
		if ((mWidth != mAdapter.getMarkerWidth())
				|| (mHeight != mAdapter.getMarkerHeight())) {
			synchronized (mLock) {
				buildIconModel();
			}
		}
	}

	/**
	 * 自定义ItemModel的缩放比例与可见性。需要隐藏时请直接返回
	 * ItemModel.SCALE_INVISIBLE，此时点击等事件也不可用。
	 * 
	 * @param distance
	 *            当前观察点与目标点的距离
	 * @param zoomRatio
	 *            当前缩放比例
	 * @return 比例缩放因子，当需要隐藏当前ItemModel时返回ItemModel.SCALE_INVISIBLE
	 */
	protected float onGetItemScale(double distance, float zoomRatio) {
		// By default every marker stays at scale 1 whatever the distance and zoom.
		return 1;
	}

	protected float onGetItemHeightOffset() {
		return 0.0f;
	}

	private float getItemZ(float[] modelMatrix) {
		Point3 vertex = mVertexList.getPoint(0);
		Point3 pos = vertex.transform(modelMatrix);
		return pos.z;
	}

	/**
	 * 图标是否位于摄像机背后
	 * 
	 * @param modelMatrix
	 *            转换矩阵
	 * @return 在背后返回true，否则返回false
	 */
	private boolean isInBehind(float[] modelMatrix) {
		// After the model-view transform the camera looks down negative z, so a positive z lies
		// behind it.
		float z = getItemZ(modelMatrix);
		if (z > 0.0f) {
			return true;
		}
		return false;
	}

	private double getDitance() {
		StreetInfo streetInfo = SessionManager.getInstance().getCurrentStreetInfo();
		// Without a current StreetInfo the distance is 0, so the marker gets no translation along
		// z.
		if (streetInfo == null) {
			return 0;
		}
		double distance = GeoMath.distance(streetInfo.x, streetInfo.y, mX, mY);
		return distance;
	}

	private double getAngle() {
		StreetInfo streetInfo = SessionManager.getInstance().getCurrentStreetInfo();
		if (streetInfo == null) {
			return 0;
		}
		double angle = GeoMath.angle(streetInfo.x, streetInfo.y, mX, mY);
		return angle;
	}

	/**
	 * 计算poi的变换矩阵：先沿Z轴平移与距离相应的长度并缩放，然后围绕y轴旋转水平角度，最后乘以摄像机的视图矩阵。
	 * 
	 * @return poi label 的变换矩阵
	 * 
	 */
	private float[] getPoiModelMatrix() {
		float horizontal_angle = (float) getAngle();
		float distance = (float) getDitance();
		new StringBuilder("poi distance:").append(distance);
		new StringBuilder("poi angle:").append(horizontal_angle);

		// The distance is scaled by the camera's reference size and pushed along negative z so the
		// marker sits in front of the camera. It is then rotated about the y axis by minus the
		// horizontal angle.
		float distanceOfRefWidth = distance
				* CameraController.getInstance().getReferenceSize();
		Matrix.setIdentityM(mModelMatrix, 0);
		Matrix.translateM(mModelMatrix, 0, 0, 0, -distanceOfRefWidth);
		Matrix.scaleM(mModelMatrix, 0, mScale, mScale, 1);
		float[] rotatemartix = new float[16];
		Matrix.setIdentityM(rotatemartix, 0);
		Matrix.rotateM(rotatemartix, 0, -horizontal_angle, 0, 1.0f, 0);
		float[] mp2martix = CameraController.getInstance().multiplyView(
				rotatemartix);
		float[] mvmartix = new float[16];
		// The product is view times rotation, times translation times scale, so the translation
		// and scale act on the vertices first.
		Matrix.multiplyMM(mvmartix, 0, mp2martix, 0, mModelMatrix, 0);
		return mvmartix;
	}

	@Override
	protected boolean hasTexture() {
		return true;
	}

	@Override
	protected String getTextureUID() {
		// The key combines position, the adapter's marker id and the current state, so a change to
		// any of them selects a separate cached texture.
		String uid = mX + "," + mY + "," + mAdapter.getMarkerUID() + ","
				+ state;
		return uid;
	}

	@Override
	protected Bitmap getTextureBm(int reDrawState) {
		// The adapter is told whether it returned a bitmap, and the bitmap passes through
		// LinkedCache.padToPowerOfTwo before it is used.
		Bitmap bm = mAdapter.getMarker(reDrawState);
		Bitmap bitmap = LinkedCache.padToPowerOfTwo(bm);
		mAdapter.onGetMarker((bm != null));
		return bitmap;
	}

	public void reDrawItem() {
		// 请求重新渲染
		EventDispatcher.getInstance().dispatchEvent(20, null);
	}
}
