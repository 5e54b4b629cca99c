/*
 * Holds the tile geometry and thumbnail texture of one street-view point. Each mesh source becomes
 * a group of tiles, which the GL thread draws or uploads when they fall inside the frustum planes.
 * The thumbnail arrives asynchronously: uploadThumb starts a download with this node as callback,
 * applyThumb stores the decoded bitmap under lock, and a later uploadThumb turns it into a cached
 * texture.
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
 * Mesh groups and thumbnail texture of one street-view point, as PanoramaManager keeps them.
 * Equality and hash go by svid only.
 */
public final class PanoramaNode implements DataCallback {
    /**
     * Incremented by loadVisibleMeshes once per visible tile, across every node.
     */
    public static int drawCount = 0;
    /**
     * A zero-length array used only as the monitor guarding thumbBitmap and loading.
     */
    private byte[] lock;
    ArrayList<MeshGroup> groups;
    StreetInfo streetInfo;
    private Bitmap thumbBitmap;
    /**
     * True while a thumbnail request is outstanding, so uploadThumb does not start a second one.
     * It is cleared on success, on decode failure and on exception.
     */
    private boolean loading;

    final class MeshGroup {
        String svid;
        ModelType mesh;
        ArrayList<Tile> meshes;
        boolean visible;
        int index;

        /**
         * index is the source's position in the list given to PanoramaNode. Only group 0 gets the
         * shadow-texture placeholder.
         */
        private MeshGroup(String svid, MeshSource mesh, int index) {
            this.svid = svid;
            this.mesh = mesh.getBounds();
            this.index = index;
            this.meshes = buildMeshes(mesh);
        }

        /**
         * Builds one Tile per vertex set. Entry i takes the vertex, index, normal and
         * texture-coordinate arrays and the size the source returns for i, so the source must
         * answer every i below getVertexCount.
         */
        private ArrayList<Tile> buildMeshes(MeshSource mesh) {
            int count = mesh.getVertexCount();
            ArrayList<Tile> meshes = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                float[] vertexData = mesh.getVertices(i);
                short[] indexData = mesh.getIndices(i);
                float[] normal = mesh.getNormals(i);
                float[] texture = mesh.getTextureCoords(i);
                Point size = mesh.getPoint(i);
                meshes.add(new Tile(this.svid, vertexData, indexData, normal, texture, size, this.index));
            }
            return meshes;
        }

        /**
         * Tests each tile against the frustum planes and draws the ones inside, holding the meshes
         * monitor while it iterates.
         */
        public final void draw(GL10 gl, float[][] plane, float[] matrix, float[] mvpMatrix) {
            boolean visible = false;
            synchronized (this.meshes) {
                for (Tile mesh : this.meshes) {
                    visible = mesh.checkVisibility(plane);
                    if (visible) {
                        mesh.drawMesh(gl, matrix, mvpMatrix);
                    }
                }
            }
        }

        /**
         * Each tile inside the planes tries uploadTexture. A tile whose texture is not ready is
         * drawn with the shadow placeholder when this is group 0, and in every group it is added
         * to the returned list.
         */
        ArrayList<Tile> loadVisibleMeshes(GL10 gl, float[][] plane, TextureCache textureCache, int shadowTextureId) {
            boolean visible = false;
            ArrayList<Tile> lostMeshes = new ArrayList<>();
            synchronized (this.meshes) {
                for (Tile mesh : this.meshes) {
                    visible = mesh.checkVisibility(plane);
                    if (visible) {
                        PanoramaNode.drawCount++;
                        visible = mesh.uploadTexture(gl, textureCache);
                        if (!visible) {
                            if (this.index == 0) {
                                mesh.drawTile(gl, shadowTextureId);
                            }
                            lostMeshes.add(mesh);
                        }
                    }
                }
            }
            return lostMeshes;
        }
    }

    public PanoramaNode(StreetInfo streetInfo, ArrayList<MeshSource> meshes) {
        this.streetInfo = streetInfo;
        this.lock = new byte[0];
        this.groups = new ArrayList<>();
        buildGroups(streetInfo.svid, meshes);
    }

    /**
     * Cancels the shared downloader first, then empties each group's tile list and the group list
     * under the groups monitor.
     */
    public final void release() {
        StreetViewManager.getInstance().downloader.cancel();
        synchronized (this.groups) {
            for (MeshGroup group : this.groups) {
                group.meshes.clear();
            }
            this.groups.clear();
        }
    }

    private void buildGroups(String svid, ArrayList<MeshSource> sources) {
        for (int i = 0; i < sources.size(); i++) {
            MeshSource mesh = sources.get(i);
            MeshGroup group = new MeshGroup(svid, mesh, i);
            this.groups.add(group);
        }
        // At least one source is required; with an empty list this get throws
        // IndexOutOfBoundsException.
        this.groups.get(0).visible = true;
    }

    /**
     * Returns the thumbnail's texture id, or 0 while it is not ready. A cached id under
     * thumb:<svid> returns at once. Otherwise, under lock, a decoded bitmap is uploaded, recycled
     * and cached; with no bitmap and no request pending, a download starts and 0 is returned.
     */
    final int uploadThumb(GL10 gl, TextureCache textureCache) {
        int textureId = 0;
        String thumbKey = "thumb:" + this.streetInfo.svid;
        textureId = textureCache.getTextureId(thumbKey);
        if (textureId != 0) {
            return textureId;
        }
        synchronized (this.lock) {
            if (this.thumbBitmap != null) {
                textureId = BitmapUtils.loadTexture(gl, this.thumbBitmap);
                this.thumbBitmap.recycle();
                this.thumbBitmap = null;
                textureCache.put(thumbKey, textureId);
            } else if (!this.loading) {
                this.loading = true;
                ModelType projection = PanoramaManager.getModelType(this.streetInfo);
                StreetViewManager.getInstance().loadThumb(this.streetInfo.svid, projection, this);
            }
        }
        return textureId;
    }

    /**
     * Rotates an identity matrix about the Y axis by 360 minus the current heading; for example,
     * dir 90 gives 270 degrees. The frustum planes CameraController extracts from that matrix are
     * returned.
     */
    static float[][] computeMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.rotateM(m, 0, 360.0f - PanoramaManager.getInstance().getStreetInfo().dir, 0.0f, 1.0f, 0.0f);
        return CameraController.getInstance().extractFrustumPlanes(m);
    }

    @Override
    public final String toString() {
        return "foothold svid:" + this.streetInfo.svid;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof PanoramaNode) || !this.streetInfo.svid.equals(((PanoramaNode) o).streetInfo.svid)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.streetInfo.svid.toString().hashCode();
    }

    /**
     * Clearing loading here lets a later uploadThumb request the thumbnail again.
     */
    @Override
    public final void onException(Exception e) {
        e.printStackTrace();
        StreetViewManager.getInstance().downloader.cancel();
        EventDispatcher.getInstance().dispatchEvent(9, null);
        this.loading = false;
    }

    @Override
    public final boolean onInputStream(InputStream inputStream) {
        return applyThumb(BitmapUtils.decodeStream(inputStream));
    }

    @Override
    public final boolean onData(byte[] data) {
        return applyThumb(BitmapUtils.decodeBytes(data));
    }

    /**
     * A null bitmap from onInputStream or onData dispatches event 9 and returns false. A decoded
     * bitmap is kept for uploadThumb, and the ready events fire.
     */
    private boolean applyThumb(Bitmap b) {
        if (b == null) {
            EventDispatcher.getInstance().dispatchEvent(9, null);
            this.loading = false;
            return false;
        }
        synchronized (this.lock) {
            this.thumbBitmap = b;
            this.loading = false;
        }
        notifyThumbReady();
        return true;
    }

    /**
     * Event 14 goes out synchronously with this node, then event 20 through the plain
     * dispatchEvent.
     */
    final void notifyThumbReady() {
        EventDispatcher.getInstance().dispatchEventSync(14, this);
        EventDispatcher.getInstance().dispatchEvent(20, null);
    }
}
