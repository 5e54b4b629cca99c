/*
 * Shows a single billboard icon at a planar position, given directly or converted from E6 latitude
 * and longitude, drawn in screen space. Each frame, the item's distance and yaw from the current
 * scene build a model-view matrix. The icon's anchor vertex is projected to window coordinates and
 * the quad is drawn there at a scale subclasses choose. The adapter supplies size, unique id and
 * bitmap; the quad is rebuilt under mLock when that size changes. Hit tests reuse the window
 * position and scale stored by the latest draw.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.CoordinateConverter;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.Logger;
import com.tencent.tencentmap.streetviewsdk.StreetViewCamera;
import com.tencent.tencentmap.streetviewsdk.StreetViewController;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.Vertex;
import com.tencent.tencentmap.streetviewsdk.VertexList;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.streetviewsdk.overlay.BaseModel;

import javax.microedition.khronos.opengles.GL10;

/**
 * 这个类用来提供在街景视图中需要显示的单个图标
 */
public class ItemModel extends BaseModel {

	/**
	 * Subclasses return this from onGetItemScale to hide the item; draw and testHint then skip it
	 * entirely.
	 */
	protected static int SCALE_INVISIBLE = -1;

	private double mX;
	private double mY;
	private int mWidth;
	private int mHeight;
	private IItemMarkerAdapter mAdapter;
	private float mWinX;
	private float mWinY;

	private float mScale;


	/**
	 * Zero-length array used only as a monitor, so quad rebuilds and drawing never overlap.
	 */
	private byte[] mLock;

	/**
	 *
	 * @param latE6 纬度, 已经乘以1e6
	 * @param lonE6 经度, 已经乘以1e6
	 */
	public ItemModel(int latE6, int lonE6) {
		// Without an adapter no quad is built until setAdapter supplies one.
		this(latE6, lonE6, null);

	}

	public ItemModel(int latE6, int lonE6, IItemMarkerAdapter adapter) {
		setLatLon(latE6, lonE6);
		init(adapter);
	}

	/**
	 * 如果使用这个构造函数,说明你直接使用了平面坐标.
	 */
	public ItemModel(double x, double y, IItemMarkerAdapter adapter) {
		mX = x;
		mY = y;
		init(adapter);
	}

	private void init(IItemMarkerAdapter adapter) {
		mAdapter = adapter;
		this.mLock = new byte[0];
		if (mAdapter != null) {
			buildIconModel();
		}
		setState(2);
	}

	public void setAdapter(IItemMarkerAdapter adapter) {
		if (adapter == null) {
			return;
		}
		mAdapter = adapter;
		synchronized (mLock) {
			buildIconModel();
		}
	}

	/**
	 * 设置经度和纬度, 这个经纬度已经乘以1e6
 	 * @param latE6	纬度
	 * @param lonE6	经度
	 */
	public void setLatLon(int latE6, int lonE6) {
		Point mercatorPoint = CoordinateConverter.toScreenPoint(new GeoPoint(latE6, lonE6));
		mX = mercatorPoint.x;
		mY = mercatorPoint.y;
	}
	
	private void buildIconModel() {
		mWidth = mAdapter.getMarkerWidth();
		mHeight = mAdapter.getMarkerHeight();
		// Texture sizes are rounded up to powers of two to match the padding done in getTextureBm.
		float targetWid = GeometryUtil.nextPowerOfTwo(mWidth);
		float targetHei = GeometryUtil.nextPowerOfTwo(mHeight);
		buildIcon(mWidth, mHeight, targetWid, targetHei);
	}

	/**
	 * 构造icon对应的model以及需要用到的纹理的坐标.
	 */
	private void buildIcon(float wid, float hei, float targetWid, float targetHei) {
		// The quad is anchored at its bottom centre: x runs from -wid/2 to wid/2 and y from 0 up
		// to hei; vertex 0 is the top-left corner, the one draw projects and getItemZ tests.
		float halfWid = wid / 2;
		VertexList vList = new VertexList();
		vList.add(new Vertex(-halfWid, hei, 0));
		vList.add(new Vertex(-halfWid, 0, 0));
		vList.add(new Vertex(halfWid, 0, 0));
		vList.add(new Vertex(halfWid, hei, 0));
		setVertices(vList.toArray());
		short[] ss = new short[] { 0, 1, 2, 3, 0, 2 };
		setIndices(ss);
		float uScale = wid / targetWid;
		float vScale = hei / targetHei;
		// Texture coordinates pair with the vertices in order, e.g. a 100x40 marker in a 128x64
		// texture gives uScale 0.78125 and vScale 0.625.
		setTextureCoordinates(new float[] { 0, 0, 0, vScale, uScale, vScale, uScale, 0 });
	}

	@Override
	public boolean onTap(float x, float y) {
		boolean isOnHint = testHint(x, y);
		return isOnHint;
	}

	/**
	 * 功能: 当点击到marker的时候, 返回点击到的点在marker图片(未缩放)中的位置.
	 * @param point 返回点击到的点在marker图片中的坐标
	 * @return 是否点击到了marker
	 */
	public boolean onTap(float x, float y, PointF point) {
		boolean isOnTap = onTap(x, y);
		if (!isOnTap) {
			return false;
		}
		int[] view = StreetViewCamera.getInstance().getViewportArray();
		int viewHei = view[3];
		// Maps the tap back into unscaled marker pixels, e.g. mWinX 200, width 100 and scale 0.5
		// give halfWid 25 and left 175, so a tap at x 190 gives point.x 30.
		int halfWid = (int) Math.ceil(mWidth * mScale / 2);
		float left = mWinX - halfWid;
		float top = viewHei - mWinY - (int) Math.ceil(mHeight * mScale);
		point.x = (x - left) / mScale;
		point.y = (y - top) / mScale;
		return true;
	}

	/**
	 * 由于marker的scale在不停的变换, 因此这里需要根据scale来计算出来当前的Marker到底有多大
	 */
	@Override
	public boolean testHint(float winx, float winy) {
		if(mScale == SCALE_INVISIBLE){
			return false;
		}
		float[] modelViewMatrix = getPoiModelMatrix();
		if (isInBehind(modelViewMatrix)) {
			return false;
		}
		int[] view = StreetViewCamera.getInstance().getViewportArray();
		int viewHei = view[3];
		// Touch y grows downward while window y grows upward, so bottom flips mWinY against the
		// viewport height and the box extends up by the scaled height; before the first draw
		// mScale is 0, which yields an empty rectangle that contains nothing.
		int halfWid = (int) Math.ceil(mWidth * mScale / 2);
		float left = mWinX - halfWid;
		float bottom = viewHei - mWinY;
		float top = bottom - (int) Math.ceil(mHeight * mScale);
		float right = mWinX + halfWid;

		RectF rect = new RectF(left, top, right, bottom);
		return rect.contains(winx, winy);
	}

	protected float onGetItemScale(double distance, float angleScale) {
		return 1;
	}

	protected float onGetItemHeightOffset() {
		return 0;
	}

	@Override
	public final void draw(GL10 gl, TextureCache textureCache) {
		// Scale is recomputed every frame before the matrix is built, because getPoiModelMatrix
		// applies mScale too.
		mScale = onGetItemScale(getDitance(), StreetViewCamera.getInstance().getZoomRatio());
		if(mScale == SCALE_INVISIBLE){
			return ;
		}
		float[] modelViewMatrix = getPoiModelMatrix();
		synchronized (this.mLock) {
			if (isInBehind(modelViewMatrix)) {
				return;
			}
			// Only vertex 0 is projected; the quad is then drawn from that window point with its
			// own vertex units, scaled by mScale.
			Vertex leftTop = mVertexList.get(0);
			float[] win = StreetViewCamera.getInstance().project(modelViewMatrix, leftTop);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			mWinX = win[0];
			mWinY = win[1] + onGetItemHeightOffset();
			gl.glTranslatef(mWinX, mWinY, 0);
			gl.glScalef(mScale, mScale, 1);
			super.draw(gl, textureCache);
			gl.glPopMatrix();
		}
	}

	public final void refresh() {
		// Rebuilds only when the adapter reports a different size, and expects an adapter to be
		// set.
		if (this.mWidth != mAdapter.getMarkerWidth() || this.mHeight != mAdapter.getMarkerHeight()) {
			synchronized (mLock) {
				buildIconModel();
			}
		}
	}

	/**
	 * 计算出点经模型视图变换后的z值.方便判断点是否在摄像机后方
	 */
	private float getItemZ(float[] modelViewMatrix) {
		Vertex leftTop = mVertexList.get(0);
		Vertex afterV = leftTop.transform(modelViewMatrix);
		return afterV.z;
	}

	private boolean isInBehind(float[] modelViewMatrix) {
		float z = getItemZ(modelViewMatrix);
		// After the model-view transform the camera looks down negative z, so a positive z means
		// the item is behind it.
		if (z > 0) {
			return true;
		}
		return false;
	}

	private double getDitance() {
		StreetInfo si = StreetViewController.getInstance().getCurrentStreetInfo();
		if (si == null) {
			return 0;
		}
		double ox = si.x;
		double oy = si.y;
		// Distance from the current scene position to the item; it is 0 when there is no current
		// scene.
		double dis = GeometryUtil.distance(ox, oy, mX, mY);
		return dis;
	}

	private double getAngle() {
		StreetInfo si = StreetViewController.getInstance().getCurrentStreetInfo();
		if (si == null) {
			return 0;
		}
		double ox = si.x;
		double oy = si.y;
		double yaw = GeometryUtil.yawDegrees(ox, oy, mX, mY);
		return yaw;
	}

	private float[] getPoiModelMatrix() {
		float angle = (float) getAngle();
		float distance = (float) getDitance();
		Logger.debug("poi distance:" + distance) ;
		Logger.debug("poi angle:" + angle) ;
		// 按基础焦距换算距离
		distance = distance * StreetViewCamera.getInstance().getBaseFocus();
		Matrix.setIdentityM(mModelMatrix, 0);
		// The item is placed straight ahead at -distance and scaled, then turned by -angle about Y
		// and combined with the camera view, so it appears in the direction of its yaw from the
		// scene.
		Matrix.translateM(mModelMatrix, 0, 0, 0, -distance);
		Matrix.scaleM(mModelMatrix, 0, mScale, mScale, 1);
		float[] revertMatrix = new float[16];
		Matrix.setIdentityM(revertMatrix, 0);
		Matrix.rotateM(revertMatrix, 0, -angle, 0, 1, 0);
		float[] revertWorldMatrix = StreetViewCamera.getInstance().multiplyViewBy(revertMatrix);
		float[] modelViewMatrix = new float[16];
		Matrix.multiplyMM(modelViewMatrix, 0, revertWorldMatrix, 0, mModelMatrix, 0);
		return modelViewMatrix;
	}

	@Override
	protected boolean hasTexture() {
		return true;
	}

	@Override
	protected String getTextureUID() {
		// Position, adapter id and state together form the key, so each state of each item caches
		// its own texture.
		return mX + "," + mY + "," + mAdapter.getMarkerUID() + "," + state;
	}

	@Override
	protected Bitmap getTextureBm(int state) {
		Bitmap src = mAdapter.getMarker(state);
		Bitmap adapterBm = BitmapUtils.padToPowerOfTwo(src);
		// Success is reported according to whether the adapter returned a non-null bitmap.
		mAdapter.onGetMarker(src != null);
		return adapterBm;
	}

	/**
	 * Marker width and height must match the bitmaps returned, since the quad size and texture
	 * coordinates are derived from them.
	 */
	public interface IItemMarkerAdapter {
		/**
		 * 获取到图片之后的回调
		 * @param success 是否获取成功
		 */
		void onGetMarker(boolean success);

		/**
		 * 图片的宽度
		 * @return px值
		 */
		int getMarkerWidth();

		/**
		 * 获取图片的唯一Id.  这里必须保证不同的图片返回的唯一id不同, 否则会导致图片加载出现混乱
		 */
		String getMarkerUID();

		/**
		 * 图片的高度
		 * @return px值
		 */
		int getMarkerHeight();

		/**
		 * 获取指定状态下的图片
		 * @param state 图片状态
		 */
		Bitmap getMarker(int state);
	}
}
