/*
 * Draws a screen-facing marker at a map position near the current scene. For each frame it finds
 * the marker's direction and distance from the scene position, projects its anchor vertex to
 * window coordinates and draws the bitmap quad there in window space. An IItemMarkerAdapter
 * supplies the bitmap, its size and its cache key, and subclasses can change scale and vertical
 * offset through two hooks. draw stores the scale and window position that testHint and onTap
 * later read, so hits only match where the last drawn frame placed the marker. A private lock
 * object keeps geometry rebuilds from overlapping a draw.
 */
package com.tencent.tencentmap.streetviewsdk.overlay.model;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.Matrix;

import com.tencent.tencentmap.streetviewsdk.BitmapUtils;
import com.tencent.tencentmap.streetviewsdk.EventDispatcher;
import com.tencent.tencentmap.streetviewsdk.GeometryUtil;
import com.tencent.tencentmap.streetviewsdk.Logger;
import com.tencent.tencentmap.streetviewsdk.PointList;
import com.tencent.tencentmap.streetviewsdk.Point3D;
import com.tencent.tencentmap.streetviewsdk.ProjectionUtil;
import com.tencent.tencentmap.streetviewsdk.StreetViewCamera;
import com.tencent.tencentmap.streetviewsdk.StreetViewController2;
import com.tencent.tencentmap.streetviewsdk.TextureCache;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.streetviewsdk.TextureStateItem;

import javax.microedition.khronos.opengles.GL10;

/**
 * 类似于ItemizedOverlay 点类
 */
public class ItemModel extends TextureStateItem {

    /**
     * marker适配器，控制marker的显示
     */
    public interface IItemMarkerAdapter {
        /**
         * 取得当前的Marker Bitmap对象
         */
        public Bitmap getMarker(int state);
        
        /**
         * 每张bitmap唯一id
         */
        public String getMarkerUID();
        
        /**
         * marker宽度
         */
        public int getMarkerWidth();
        
        /**
         * marker高度
         */
        public int getMarkerHeight();
        /**
         * 获取当前的Marker,返回是否正常获取到了marker
         */
        public void onGetMarker(boolean hasMarker);
    }

    /**
     * Plane coordinates that are compared with StreetInfo x/y: the int constructor projects its
     * input with setLatLon, while the double constructor takes the values as they are.
     */
    private double mX;
    private double mY;
    private IItemMarkerAdapter mAdapter;
    /**
     * An empty array used only as the lock object for geometry rebuilds and drawing.
     */
    private byte[] mLock;

    /**
     * Set by draw; mWinY counts from the bottom of the viewport, so the hit tests convert it with
     * screenHeight.
     */
    private float mWinX, mWinY; // 世界投影坐标

    /**
     * Unscaled marker size in pixels; refresh compares it with the adapter to detect a size
     * change.
     */
    private int mWidth, mHeight;

    private float mScale;

    /**
     * Returning this from onGetItemScale hides the item and also turns off hit tests.
     */
    protected static int SCALE_INVISIBLE = -1;

    public ItemModel(int x, int y, IItemMarkerAdapter adapter) {
        setLatLon(x, y);
        init(adapter);
    }

    public ItemModel(int x, int y) {
        this(x, y, null);
    }
    
    public ItemModel(double mX, double mY, IItemMarkerAdapter adapter) {
        this.mX = mX;
        this.mY = mY;
        init(adapter);
    }

    private void init(IItemMarkerAdapter adapter) {
        mAdapter = adapter;
        mLock = new byte[] {};
        // Without an adapter no geometry is built until setAdapter supplies one.
        if (adapter != null) {
            buildIconModel();
        }
        setState(STATE_NORMAL);
    }

    public void setAdapter(IItemMarkerAdapter adapter) {
        if (adapter == null)
            return;
        mAdapter = adapter;
        synchronized (mLock) {
            buildIconModel();
        }
    }

    public void setLatLon(int x, int y) {
        GeoPoint point = new GeoPoint(x, y);
        // The int pair is treated as a GeoPoint and converted to pixel coordinates.
        Point pixl = ProjectionUtil.geoPointToPixel(point);
        mX = pixl.x;
        mY = pixl.y;
    }

    private void buildIconModel() {
        int width = mAdapter.getMarkerWidth();
        int height = mAdapter.getMarkerHeight();

        float uWidth = width, uHeight = height;
        // For example, a width of 100 becomes a texture width of 128, so the u range is 100/128 =
        // 0.78125.
        float textureWidth = GeometryUtil.nextPowerOfTwo(width);
        float textureHeight = GeometryUtil.nextPowerOfTwo(height);

        mWidth = width;
        mHeight = height;

        buildIcon(uWidth, uHeight, textureWidth, textureHeight);
    }

    private void buildIcon(float width, float height, float textureWidth, float textureHeight) {
        float z = 0;
        // The quad is anchored at its bottom centre, reaching half the width to each side and the
        // full height upward.
        float left = -width / 2f, right = width / 2f;
        float bottom = 0, top = height;
        PointList vertices = new PointList();
        vertices.addPoint(new Point3D(left, top, z));
        vertices.addPoint(new Point3D(left, bottom, z));
        vertices.addPoint(new Point3D(right, bottom, z));
        vertices.addPoint(new Point3D(right, top, z));
        setVertices(vertices.toFloatArray());

        // Triangle 0-1-2 covers the lower left and triangle 3-0-2 covers the upper right.
        short[] indices = new short[] {
                0, 1, 2,
                3, 0, 2, // 右上三角形
        };
        setIndices(indices);

        float _w = width / textureWidth;
        float _h = height / textureHeight;

        float uvs[] = new float[] {
                0.0f, 0.0f, // 左下
                0.0f, _h, // 左上
                _w, _h, // 右上
                _w, 0.0f, // 右下
        };
        setTextureCoordinates(uvs);
    }

    @Override
    public boolean onTap(float x, float y) {
        return testHint(x, y);
    }

    public boolean onTap(float x, float y, PointF pos) {
        if (!onTap(x, y))
            return false;
        StreetViewCamera instance = StreetViewCamera.getInstance();
        int[] viewPort = instance.getViewport();
        int screenHeight = viewPort[3];
        // Turns the tap into marker pixels from the marker's top-left corner. Example: screen
        // height 1000, mWinY 200, mHeight 50 and scale 1 give a top edge y1 = 750, so a tap at y =
        // 770 yields pos.y = 20.
        int left = (int) Math.ceil(mWidth * mScale / 2f);
        float x1 = mWinX - left;

        int bottom = (int) Math.ceil(mHeight * mScale);
        float y1 = screenHeight - mWinY - bottom;

        float ratiox = (x - x1) / mScale;
        float ratioy = (y - y1) / mScale;
        pos.x = ratiox;
        pos.y = ratioy;

        return true;
    }

    @Override
    public boolean testHint(float x, float y) {
        if (mScale == SCALE_INVISIBLE)
            return false;
        
        float[] matrix = this.getPoiModelMatrix();
        // A positive view-space z means the marker is behind the camera, which looks down -z.
        if (isInBehind(matrix)) {
            return false;
        }

        StreetViewCamera instance = StreetViewCamera.getInstance();
        int[] viewPort = instance.getViewport();
        int screenHeight = viewPort[3];

        int left = (int) Math.ceil(mWidth * mScale / 2f);
        float x1 = mWinX - left;
        int bottom = (int) Math.ceil(mHeight * mScale);
        // Window y counts upward, so it is flipped into screen y, and the hit box reaches up from
        // the anchor by the scaled height.
        float y1 = screenHeight - mWinY;
        float top = y1 - bottom;
        float right = mWinX + left;
        RectF rectF = new RectF(x1, top, right, y1);
        return rectF.contains(x, y);
    }

    @Override
    public final void draw(GL10 gl, TextureCache cache) {
        // The scale is computed first because getPoiModelMatrix reads mScale.
        mScale = onGetItemScale(getDitance(), StreetViewCamera.getInstance().getFovScale());
        if (mScale == SCALE_INVISIBLE)
            return;
        float[] matrix = this.getPoiModelMatrix();
        synchronized (mLock) {
            if (isInBehind(matrix)) {
                return;
            }

            Point3D point3d = mVertexList.getPoint(0);
            float[] win = StreetViewCamera.getInstance().project(matrix, point3d);
            gl.glPushMatrix();
            // Loading identity inside the push/pop places the marker only by window coordinates
            // and scale, and the caller's matrix is restored afterwards.
            gl.glLoadIdentity();

            mWinX = win[0];
            // The subclass offset is added in window units, which lifts the marker above its
            // projected anchor.
            mWinY = win[1] + onGetItemHeightOffset();
            gl.glTranslatef(mWinX, mWinY, 0.0f);
            gl.glScalef(mScale, mScale, 1.0f);

            super.draw(gl, cache);

            gl.glPopMatrix();
        }

    }
    
    public final void refresh() {
    	// Geometry is rebuilt only when the adapter's reported size changes; a new image of the
    	// same size needs a new UID to show.
    	int width = mAdapter.getMarkerWidth();
        int height = mAdapter.getMarkerHeight();
        if (mWidth != width || mHeight != height) {
        	synchronized (mLock) {
        		buildIconModel();
        	}
        }
    }
    
    /**
     * By default the distance and the field-of-view scale are ignored, and the marker is drawn at
     * 1:1.
     */
    protected float onGetItemScale(double ditance, float defaultScale) {
        //默认1：1比例画
        return 1;
    }

    protected float onGetItemHeightOffset() {
        return 0;
    }

    private float getItemZ(float[] matrix) {
        Point3D point3d = mVertexList.getPoint(0);
        return point3d.transform(matrix).z;
    }

    private boolean isInBehind(float[] matrix) {
        float z = getItemZ(matrix);
        if (z > 0f) {
            return true;
        }
        return false;
    }

    private double getDitance() {
        StreetInfo currentStreet = StreetViewController2.getInstance().getCurrentInfo();
        if (currentStreet == null)
            return 0.0;

        // With no current scene the distance is 0, which places the marker at the camera.
        return GeometryUtil.distance(currentStreet.x, currentStreet.y, mX, mY);
    }

    private double getAngle() {
        StreetInfo currentStreet = StreetViewController2.getInstance().getCurrentInfo();
        if (currentStreet == null)
            return 0.0;

        return GeometryUtil.yawDegrees(currentStreet.x, currentStreet.y, mX, mY);
    }

    private float[] getPoiModelMatrix() {
        float angle = (float) getAngle();
        float ditance = (float) getDitance();
        Logger.debug("poi distance:" + ditance);
        Logger.debug("poi angle:" + angle);
        StreetViewCamera instance = StreetViewCamera.getInstance();
        // The plane distance is multiplied by the camera's default distance to turn it into scene
        // units.
        float distance = instance.getDefaultDistance() * ditance;

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, 0f, 0.0f, -distance);
        Matrix.scaleM(mModelMatrix, 0, mScale, mScale, 1.0f);

        float[] rotateMatrix = new float[16];
        Matrix.setIdentityM(rotateMatrix, 0);
        // The marker is turned by -angle about the y axis and then combined with the camera's view
        // matrix.
        Matrix.rotateM(rotateMatrix, 0, -angle, 0, 1, 0);
        float[] viewMatrix = instance.multiplyViewMatrix(rotateMatrix);

        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, viewMatrix, 0, mModelMatrix, 0);
        return result;
    }

    public void reDrawItem() {
        EventDispatcher.getInstance().dispatchEvent(20);
    }

    @Override
    protected boolean hasTexture() {
        return true;
    }

    @Override
    protected String getTextureUID() {
        // The key combines position, adapter UID and state, so each state of each marker gets its
        // own texture.
        return mX + "," + mY + "," + mAdapter.getMarkerUID() +"," +  state;
    }

    @Override
    protected Bitmap getTextureBm(int state) {
    	Bitmap src = mAdapter.getMarker(state);
    	Bitmap target = BitmapUtils.toPowerOfTwo(src);
    	// Tells the adapter whether it supplied a bitmap for this state.
    	mAdapter.onGetMarker((src != null));
    	return target;
    }

};
