/*
 * Captures the frame on screen into a texture, lays it over a box-shaped grid mesh, then pushes
 * the mesh along its z axis while fading it out over 1500 ms. buildMesh creates the vertices and
 * indices. updateTextureCoordinates projects each vertex through the shared CameraController to
 * find where it fell in the captured frame, and rearms the capture and animation. The next draw
 * takes the capture, and later calls run the animation. updateTextureCoordinates reads the public
 * mesh field, which the caller has to set from buildMesh's result.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.opengl.Matrix;

import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public final class PanoramaMesh extends GlRenderable {
    /**
     * 0 means the animation has not started; the next draw stamps the current time.
     */
    private long animStartTime;
    private float alpha;
    private boolean textureLoaded;
    /**
     * The value zoomOffset approaches at the end of the animation: the effective pano size divided
     * by the reference size of 300.
     */
    private float baseScale;
    /**
     * Animated offset; draw translates along z by a 250th of it.
     */
    private float zoomOffset;
    public int textureId;
    private float yaw;
    private float pitch;
    public float scaleFactor;
    private boolean animationDone;
    public PointList mesh;

    /**
     * These read the shared camera's viewport, so they are 0 until its onSurfaceChanged runs.
     */
    public static int getViewportWidth() {
        return CameraController.getInstance().getViewport()[2];
    }

    public static int getViewportHeight() {
        return CameraController.getInstance().getViewport()[3];
    }

    /**
     * Widths under 50 are raised to 50 before scaling, so a panoWidth of 30 with a scaleFactor of
     * 2 gives 100 and a baseScale of 100 / 300 ≈ 0.33.
     */
    public final void updateTextureCoordinates(float panoWidth, float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        float effectiveSize = Math.max(50.0f, panoWidth) * this.scaleFactor;
        CameraController.getInstance();
        this.baseScale = effectiveSize / CameraController.getReferenceSize();
        // Holds two texture coordinates, u and v, per mesh vertex.
        float[] projectionMatrix = new float[this.mesh.size() * 2];
        float[] viewMatrix = new float[16];
        Matrix.setIdentityM(viewMatrix, 0);
        // Yaw then pitch: the same rotations in the same order that draw applies before its
        // translate and scale.
        Matrix.rotateM(viewMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
        Matrix.rotateM(viewMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
        // The captured frame sits at the corner of a larger texture (see draw), so coordinates are
        // divided by the texture size and capped at the ratio of viewport to texture size. For
        // example, a 720-pixel-wide viewport with a texWidth of 1024 gives a scaleX of about 0.70.
        int texWidth = GeometryUtil.nextPowerOfTwo(getViewportWidth());
        int texHeight = GeometryUtil.nextPowerOfTwo(getViewportHeight());
        float scaleX = ((float) getViewportWidth()) / ((float) texWidth);
        float scaleY = ((float) getViewportHeight()) / ((float) texHeight);
        // Project every vertex to the screen and map it into the captured texture
        for (int i = 0; i < this.mesh.size(); i++) {
            float[] screenPoint = CameraController.getInstance().projectPoint(viewMatrix, this.mesh.getPoint(i));
            screenPoint[0] = screenPoint[0] / ((float) texWidth);
            screenPoint[1] = screenPoint[1] / ((float) texHeight);
            // Vertices projected outside the viewport are clamped to the edge of the captured
            // area.
            if (screenPoint[0] > scaleX) {
                screenPoint[0] = scaleX;
            }
            if (screenPoint[0] < 0.0f) {
                screenPoint[0] = 0.0f;
            }
            if (screenPoint[1] > scaleY) {
                screenPoint[1] = scaleY;
            }
            if (screenPoint[1] < 0.0f) {
                screenPoint[1] = 0.0f;
            }
            projectionMatrix[i * 2] = screenPoint[0];
            projectionMatrix[(i * 2) + 1] = screenPoint[1];
        }
        setTextureCoordinates(projectionMatrix);
        // Resetting these makes the next draw capture a fresh frame and restart the 1500 ms
        // animation.
        this.zoomOffset = 0.0f;
        this.animStartTime = 0;
        this.textureLoaded = false;
        this.animationDone = false;
    }

    /**
     * Columns step x from left by |left - top| / 12 and y from bottom by |right - bottom| / 12.
     * Rows step z by a 108th of farPlane between +farPlane/2 and -farPlane/2. Walls sit at z =
     * -farPlane/2, x = left, y = right, x = top and y = bottom. That makes 169 + 4 × 1417 = 5837
     * vertices and 31968 indices. The points are returned but not stored in the mesh field.
     */
    public PointList buildMesh(float left, float right, float top, float bottom, float farPlane) {
        PointList mesh = new PointList();
        ArrayList<Integer> indices = new ArrayList<>();
        float offset = farPlane / 2.0f;
        float halfFar = (-farPlane) / 2.0f;
        float dx = Math.abs(left - top) / ((float) 12);
        float dy = Math.abs(right - bottom) / ((float) 12);
        float dz = Math.abs(offset - halfFar) / ((float) 108);
        // Five faces: one 12x12 grid, four 12x108 grids along the depth
        addQuadIndices(indices, mesh.size(), 12, 12);
        for (int row = 0; row <= 12; row++) {
            for (int col = 0; col <= 12; col++) {
                mesh.addPoint(new Point3D(left + (((float) col) * dx), bottom + (((float) row) * dy), halfFar));
            }
        }
        float topY = right;
        addQuadIndices(indices, mesh.size(), 12, 108);
        for (int row2 = 0; row2 <= 108; row2++) {
            for (int col2 = 0; col2 <= 12; col2++) {
                mesh.addPoint(new Point3D(left, topY - (((float) col2) * dy), offset - (((float) row2) * dz)));
            }
        }
        addQuadIndices(indices, mesh.size(), 12, 108);
        for (int row3 = 0; row3 <= 108; row3++) {
            for (int col3 = 0; col3 <= 12; col3++) {
                mesh.addPoint(new Point3D(left + (((float) col3) * dx), topY, halfFar + (((float) row3) * dz)));
            }
        }
        addQuadIndices(indices, mesh.size(), 12, 108);
        for (int row4 = 0; row4 <= 108; row4++) {
            for (int col4 = 0; col4 <= 12; col4++) {
                mesh.addPoint(new Point3D(top, topY - (((float) col4) * dy), halfFar + (((float) row4) * dz)));
            }
        }
        addQuadIndices(indices, mesh.size(), 12, 108);
        int col5 = 0;
        while (col5 <= 108) {
            for (int col6 = 0; col6 <= 12; col6++) {
                mesh.addPoint(new Point3D(left + (((float) col6) * dx), bottom, offset - (((float) col5) * dz)));
            }
            col5++;
        }
        setVertices(mesh.toFloatArray());
        short[] indexArray = new short[indices.size()];
        for (int i = 0; i < indexArray.length; i++) {
            // Narrowing to short works because the largest index, 5836, is below 32767.
            indexArray[i] = (short) indices.get(i).intValue();
        }
        setIndices(indexArray);
        return mesh;
    }

    /**
     * Vertices lie in rows of 13, so each of the 12 quads in a row splits into the triangles
     * (index2, index0, index1) and (index1, index3, index2). For startIndex 0, row 0 and col 0
     * that gives 13, 0, 1 and 1, 14, 13.
     */
    private static void addQuadIndices(ArrayList<Integer> indices, int startIndex, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 12; col++) {
                int index0 = startIndex + (row * 13) + col;
                int index1 = index0 + 1;
                int index2 = startIndex + ((row + 1) * 13) + col;
                int index3 = index2 + 1;
                indices.add(Integer.valueOf(index2));
                indices.add(Integer.valueOf(index0));
                indices.add(Integer.valueOf(index1));
                indices.add(Integer.valueOf(index1));
                indices.add(Integer.valueOf(index3));
                indices.add(Integer.valueOf(index2));
            }
        }
    }

    /**
     * alpha and zoomOffset computed in one frame are drawn in the next, since the colour and
     * transform are applied before they are updated.
     */
    public final void draw(GL10 gl) {
        // Capture the current frame into a texture once
        if (!this.textureLoaded) {
            this.textureLoaded = true;
            // Reads back the viewport pixels once after each updateTextureCoordinates; later calls
            // reuse textureId.
            IntBuffer pixelBuffer = GeometryUtil.readPixels(gl, 0, 0, getViewportWidth(), getViewportHeight());
            int fboWidth = getViewportWidth();
            int fboHeight = getViewportHeight();
            int texWidth = GeometryUtil.nextPowerOfTwo(fboWidth);
            int texHeight = GeometryUtil.nextPowerOfTwo(fboHeight);
            int texId = LinkedCache.createTexture(gl);
            // Storage is allocated at the padded size with no data, then the frame is copied in at
            // offset 0,0. That is why texture coordinates are capped at the viewport-to-texture
            // ratio.
            gl.glTexImage2D(3553, 0, 6408, texWidth, texHeight, 0, 6408, 5121, null);
            gl.glTexSubImage2D(3553, 0, 0, 0, fboWidth, fboHeight, 6408, 5121, pixelBuffer);
            this.textureId = texId;
        }
        if (this.animStartTime == 0) {
            this.animStartTime = System.currentTimeMillis();
        }
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glRotatef(this.yaw, 0.0f, 1.0f, 0.0f);
        gl.glRotatef(this.pitch, 1.0f, 0.0f, 0.0f);
        gl.glTranslatef(0.0f, 0.0f, this.zoomOffset / 250.0f);
        gl.glScalef(0.004f, 0.004f, 0.004f);
        setColor(1.0f, 1.0f, 1.0f, this.alpha);
        drawWithTexture(gl, this.textureId);
        long elapsed = System.currentTimeMillis() - this.animStartTime;
        // Past 1500 ms the last computed offset and alpha stay in place, and event 2 is dispatched
        // once.
        if (elapsed > 1500) {
            if (!this.animationDone) {
                EventDispatcher.getInstance().dispatchEvent(2, null);
                this.animationDone = true;
            }
        } else {
            // Ease-out zoom and fade over 1500 ms
            float t = ((float) elapsed) / 1500.0f;
            // baseScale × t × (2 - t) goes from 0 at t = 0 to baseScale at t = 1, and is 0.75 ×
            // baseScale at t = 0.5.
            this.zoomOffset = (-this.baseScale) * t * (t - 2.0f) + 0.0f;
            float t2 = ((float) elapsed) / 1500.0f;
            // 1 - t^4 stays near 1 early on, is 0.9375 at t = 0.5 and reaches 0 at t = 1.
            this.alpha = 1.0f - (1.0f * t2 * t2 * t2 * t2 + 0.0f);
            // Event 20 is dispatched on every animating frame.
            EventDispatcher.getInstance().dispatchEvent(20, null);
        }
        gl.glPopMatrix();
    }
}
