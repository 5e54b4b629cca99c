package com.tencent.tencentmap.streetviewsdk;

import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh drawn with GL ES 1.x vertex arrays: vertices (x, y, z), triangle indices, texture
 * coordinates and a colour. mModelMatrix mirrors the item's own rotatef/translatef calls, so the
 * camera can cull it and hit-test it on screen.
 */
public class GlRenderable {
	protected float[] mModelMatrix = new float[16];
	protected PointList mVertexList = new PointList();
	private float[] vertices = new float[0];
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	private short[] indices = new short[0];
	private FloatBuffer textureBuffer;
	private float[] color = { 1, 1, 1, 1 };

	public GlRenderable() {
		Matrix.setIdentityM(mModelMatrix, 0);
	}

	public static FloatBuffer toFloatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	public void setVertices(float[] vertices) {
		this.vertices = vertices;
		vertexBuffer = toFloatBuffer(vertices);
		mVertexList = new PointList();
		for (int i = 0; i + 2 < vertices.length; i += 3) {
			mVertexList.addPoint(new Point3D(vertices[i], vertices[i + 1], vertices[i + 2]));
		}
	}

	public void setIndices(short[] indices) {
		this.indices = indices;
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);
	}

	public void setTextureCoordinates(float[] coordinates) {
		setTextureBuffer(toFloatBuffer(coordinates));
	}

	public void setTextureBuffer(FloatBuffer buffer) {
		textureBuffer = buffer;
	}

	public void setColor(float red, float green, float blue, float alpha) {
		color = new float[] { red, green, blue, alpha };
	}

	/** Draws the triangles in the current matrix, textured when textureId is not 0. */
	public void drawWithTexture(GL10 gl, int textureId) {
		if (vertexBuffer == null || indexBuffer == null) {
			return;
		}
		boolean textured = textureId != 0 && textureBuffer != null;
		if (textured) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		}
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		if (textured) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}

	/** Draws the triangles untextured in faceColor, then their edges in borderColor. */
	public void drawMesh(GL10 gl, float[] faceColor, float[] borderColor) {
		if (vertexBuffer == null || indexBuffer == null) {
			return;
		}
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glColor4f(faceColor[0], faceColor[1], faceColor[2], faceColor[3]);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glColor4f(borderColor[0], borderColor[1], borderColor[2], borderColor[3]);
		for (int i = 0; i + 2 < indices.length; i += 3) {
			indexBuffer.position(i);
			gl.glDrawElements(GL10.GL_LINE_LOOP, 3, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
		indexBuffer.position(0);
	}

	public void rotatef(GL10 gl, float angle, float x, float y, float z) {
		gl.glRotatef(angle, x, y, z);
		Matrix.rotateM(mModelMatrix, 0, angle, x, y, z);
	}

	public void translatef(GL10 gl, float x, float y, float z) {
		gl.glTranslatef(x, y, z);
		Matrix.translateM(mModelMatrix, 0, x, y, z);
	}

	/** Whether any vertex lies inside the given frustum planes. */
	public boolean isVisibility(float[][] planes) {
		return FrustumUtil.isVisible(planes, vertices);
	}

	/** Whether the mesh, placed by mModelMatrix, is inside the camera's frustum. */
	public boolean isVisibility() {
		return isVisibility(StreetViewCamera.getInstance().getFrustumPlanes(mModelMatrix));
	}

	protected boolean canbeTestHint() {
		return true;
	}

	/** Whether the screen point (y down) falls on one of the mesh's triangles as last placed. */
	public boolean testHint(float x, float y) {
		if (!canbeTestHint()) {
			return false;
		}
		StreetViewCamera camera = StreetViewCamera.getInstance();
		float[] modelView = camera.multiplyViewMatrix(mModelMatrix);
		float[] touch = { x, camera.getViewport()[3] - y, 0 };
		for (int i = 0; i + 2 < indices.length; i += 3) {
			float[] triangle = new float[9];
			for (int corner = 0; corner < 3; corner++) {
				float[] win = camera.project(modelView, mVertexList.getPoint(indices[i + corner]));
				triangle[corner * 3] = win[0];
				triangle[corner * 3 + 1] = win[1];
			}
			if (new Triangle(triangle).containsPoint(touch)) {
				return true;
			}
		}
		return false;
	}
}
