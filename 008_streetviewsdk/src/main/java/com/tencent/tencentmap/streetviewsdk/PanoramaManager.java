/*
 * Keeps the street-view scene state in one shared instance: it loads panorama records by svid,
 * caches them as PanoramaNode objects in an access-ordered list, builds tile meshes the nodes
 * share, and draws the current node and its overlays through GL calls. A view change starts in
 * startStreet or openStreet, which either reuses a cached node or parses newly loaded data into a
 * new one. showNode then dispatches event 13, and the node becomes current only when event 14
 * reaches onEvent and onNodeChanged runs through the handler. onNodeChanged rebuilds the overlays
 * and sets the camera, while nodes whose isScenicInvalid() is true also get a scene list through
 * loadPanorama and its hand-managed LRU cache. init must run before the other methods, because it
 * creates the collections, texture caches, handler and event registrations they use; destroy
 * undoes them.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Scene;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;

/**
 * 管理街景场景全信息的类
 * 单例
 */
public final class PanoramaManager implements EventDispatcher.EventListener {
    /**
     * Created lazily on the first getInstance call and kept for the life of the process; destroy
     * does not reset it.
     */
    private static PanoramaManager instance;
    /**
     * Sphere or cube radius for sub-view 0 and sub-view 1. buildModel multiplies every vertex
     * coordinate by this value.
     */
    private static int[] viewRadii = {1000, 900};

    /**
     * Set by saveViewState together with savedYaw and savedPitch. goBack returns to it first, and
     * onNodeChanged restores the saved camera and clears it once the node with this svid becomes
     * current.
     */
    private String pendingSvid = null;
    /**
     * 认为不接收跳进的情况下，全景切换时保持角度
     */
    private float savedYaw = 0;
    private float savedPitch = 0;

    private Context context;

    /**
     * 存储的缓存池
     */
    private HashMap<Integer, MeshSource> tileModels; //展示的模型数据
    /**
     * Ordered from least to most recently used: createNode appends, findNode moves a hit to the
     * end, and removeLruNode drops index 0. The list is also the lock for node changes.
     */
    private ArrayList<PanoramaNode> nodes;//存储的结点
    private PanoramaNode currentNode;//当前结点

    /**
     * Used only by loadPanorama and postScenicFailed, which edit its map and head/tail links
     * directly instead of going through methods.
     */
    private LinkedCache<String, SceneList> panoramaCache;//全景数据缓存
    private OverlayManager overlays;//地标层的数据显示管理
    private Handler handler;

    /**
     * Texture cache for panorama tiles; it is passed to the nodes during drawing and with event
     * 13, and it is emptied of textures at the end of every drawPanorama call.
     */
    private TextureCache renderer;
    private TextureCache overlayRenderer;

    /**
     * When true, createNode builds a second sub-view mesh for each node, and event 11 switches
     * layer visibility by zoom.
     */
    private boolean twoViews;

    /**
     * Told about each svid change that does not come from openStreet.
     */
    private StreetViewPanorama.OnStreetViewPanoramaChangeListener panoramaChangeListener = null;

    private PanoramaManager() {
    }

    /**
     * Later calls get the same object. Its fields stay null until init runs, so most methods need
     * init first.
     */
    public static PanoramaManager getInstance() {
        return instance == null ? (instance = new PanoramaManager()) : instance;
    }

    /**
     * Sets up the caches and registers for events 11, 14, 21 and 22. new Handler() binds to the
     * looper of the calling thread, so event 14 work later runs on that thread.
     */
    public final void init(Context context) {
        this.context = context;
        overlays = new OverlayManager();
        renderer = new TextureCache(150);
        overlayRenderer = new TextureCache(150);

        tileModels = new HashMap<Integer, MeshSource>();
        nodes = new ArrayList<PanoramaNode>();
        panoramaCache = new LinkedCache<String, SceneList>(5);
        handler = new Handler();

        // destroy removes the same four event registrations.
        EventDispatcher.getInstance().addListener(11, this);
        EventDispatcher.getInstance().addListener(14, this);
        EventDispatcher.getInstance().addListener(21, this);
        EventDispatcher.getInstance().addListener(22, this);
    }

    /**
     * Cancels downloads, unregisters the events, releases every cached node's resources and
     * empties the overlays, shared meshes and scene cache. The null checks let it run even if init
     * never did.
     */
    public final void destroy() {
        //停止工作中的网络线程
        StreetViewManager.getInstance().downloader.cancel();

        EventDispatcher.getInstance().removeListener(11, this);
        EventDispatcher.getInstance().removeListener(14, this);
        EventDispatcher.getInstance().removeListener(21, this);
        EventDispatcher.getInstance().removeListener(22, this);
        currentNode = null;
        pendingSvid = null;

        // Each node is released under the nodes lock so a concurrent findNode or createNode cannot
        // see a half-cleared list.
        if (nodes != null) {
            synchronized (nodes) {
                for (PanoramaNode pNode : nodes) {
                    pNode.release();
                }
                nodes.clear();
            }
        }

        if (overlays != null) {
            synchronized (overlays) {
                overlays.clear();
                currentNode = null;
            }
        }

        if (tileModels != null) {
            tileModels.clear();
        }

        // The map and both link ends are reset together, because loadPanorama treats a null tail
        // as an empty list.
        if (panoramaCache != null) {
            panoramaCache.nodes.clear();
            panoramaCache.tail = null;
            panoramaCache.head = null;
        }

    }


    public final void setTwoViews(boolean twoViews) {
        this.twoViews = twoViews;
    }

    /**
     * 获取街景模型
     */
    public static ModelType getModelType(StreetInfo streetInfo) {
        //默认为球体类型
        ModelType modelType = ModelType.SPHERE;
        //如果存在立方体结构data
        if (!StringUtils.isBlank(streetInfo.mclevel0)) {
            // A non-blank mclevel0 decides CUBE. Otherwise the result stays SPHERE even if mlevel0
            // is blank.
            modelType = ModelType.CUBE;
        }
        return modelType;
    }

    /**
     * Runs on the GL thread once per frame. uploadThumb's result selects the path: 0 draws every
     * visible layer whole with the fixed fog and add colors; any other value is passed as
     * superSampling to loadVisibleMeshes, and the last visible layer then queues the tiles that
     * are not yet ready.
     */
    final void drawPanorama(GL10 gl) {
        if (currentNode != null) {
            PanoramaNode node = currentNode;
            // A local copy is used so that a change to currentNode from onNodeChanged in the
            // middle of the frame does not switch nodes mid-draw.
            int superSampling = node.uploadThumb(gl, renderer);
            if (superSampling == 0) {
                float[] fogColor = {0.5f, 0.5f, 0.5f, 0.8f};
                float[] addColor = {0.5f, 0.5f, 0.5f, 0.8f};
                gl.glPushMatrix();
                // Rotates the scene about the vertical axis by 360 minus the record's dir, so a
                // dir of 90 gives a 270 degree turn.
                gl.glRotatef(360 - node.streetInfo.dir, 0, 1, 0);
                synchronized (node.groups) {
                    float[][] planes = PanoramaNode.computeMatrix();
                    for (PanoramaNode.MeshGroup layer : node.groups) {
                        if (layer.visible) {
                            layer.draw(gl, planes, fogColor, addColor);
                        }
                    }
                }
                gl.glColor4f(1, 1, 1, 1);
                gl.glPopMatrix();
            } else {
                gl.glPushMatrix();
                gl.glRotatef(360 - node.streetInfo.dir, 0, 1, 0);
                PanoramaNode.drawCount = 0;
                synchronized (node.groups) {
                    float[][] planes = PanoramaNode.computeMatrix();
                    for (PanoramaNode.MeshGroup layer : node.groups) {
                        if (layer.visible) {
                            ArrayList<Tile> tiles = layer.loadVisibleMeshes(gl, planes, renderer, superSampling);

                            //只有最后一个可见层负责请求缺失的tile
                            PanoramaNode.MeshGroup lastVisible = null;
                            // Only the last visible layer requests missing tiles. The tile's ready flag
                            // marks it requested before the task starts, so later frames do not queue
                            // the same tile twice.
                            for (int k = node.groups.size() - 1; k >= 0; k--) {
                                PanoramaNode.MeshGroup candidate = node.groups.get(k);
                                if (candidate.visible) {
                                    lastVisible = candidate;
                                    break;
                                }
                            }
                            if (layer == lastVisible) {
                                ArrayList<Tile> pendingTiles = new ArrayList<Tile>();
                                for (Tile tile : tiles) {
                                    if (!tile.ready) {
                                        pendingTiles.add(tile);
                                        tile.ready = true;
                                    }
                                }
                                // One TileLoadThread is started per frame at most, and only when
                                // some tile in the last visible layer was newly marked.
                                if (!pendingTiles.isEmpty()) {
                                    new TileLoadThread(StreetViewManager.getInstance(), layer.svid,
                                            layer.mesh, pendingTiles).start();
                                }
                            }
                        }
                    }
                }
                new StringBuilder("绘制了").append(PanoramaNode.drawCount).append("个tile");
                gl.glPopMatrix();
            }
        }

        // Runs even when there is no current node, so texture deletions queued in the cache are
        // still carried out on the GL thread.
        if (renderer != null) {
            renderer.deleteTextures(gl);
        }

    }

    /**
     * Draws overlays with their own texture cache and then flushes that cache's queued deletions
     * in the same GL pass.
     */
    final void drawOverlays(GL10 gl) {
        if (overlays == null || overlayRenderer == null) {
            return;
        }
        overlays.drawOverlays(gl, overlayRenderer);
        // Clearing textures right after drawing keeps deletions on the GL thread that made them.
        overlayRenderer.deleteTextures(gl);

    }

    /**
     * Returns false before init, when there is no overlay manager to take the event.
     */
    final boolean onTouchEvent(MotionEvent event) {
        if (overlays == null) {
            return false;
        }

        return overlays.dispatchTouchEvent(event);
    }

    final boolean onTap(float x, float y) {
        if (overlays == null) {
            return false;
        }

        return overlays.dispatchTap(x, y);
    }

    /**
     * 清除一个节点结构（lru策略）
     */
    final void removeLruNode() {
        // Drops the oldest entry at index 0. A list of one node is left unchanged, so the last
        // node is never evicted here.
        synchronized (nodes) {
            if (nodes.size() <= 1) {
                return;
            }
            PanoramaNode cLruNode = nodes.remove(0);
            cLruNode.release();
        }

    }

    /**
     * 清除操作
     */
    public final void clear(GL10 gl) {
        // Both caches are created in init, so this must not run before it.
        renderer.recycle(gl);
        overlayRenderer.recycle(gl);
    }


    /**
     * Returns an empty string, not null, when there is no current node or record; saveViewState
     * stores this value as pendingSvid.
     */
    public final String getSvid() {
        if (currentNode == null) {
            return "";
        }
        StreetInfo streetInfo = currentNode.streetInfo;
        return streetInfo == null ? "" : streetInfo.svid;
    }

    /**
     * Returns the current record's getRoadWidth() value, or 5 before any node is current.
     */
    public final float getViewAngle() {
        if (currentNode != null) {
            return currentNode.streetInfo.getRoadWidth();
        }
        return 5f;// 默认视角为5
    }

    /**
     * Layers are shown in list order up to and including the first layer whose index equals type,
     * and all later layers are hidden. With layers indexed 0 and 1, type 0 shows only the first
     * and type 1 shows both; a type with no match shows every layer.
     */
    private void setTypeVisible(int type) {
        if (currentNode != null) {
            PanoramaNode node = currentNode;
            synchronized (node.groups) {
                //类型匹配的层及其之前的层可见，之后的层隐藏
                boolean found = false;
                for (PanoramaNode.MeshGroup layer : node.groups) {
                    if (!found) {
                        layer.visible = true;
                    } else {
                        layer.visible = false;
                    }
                    if (layer.index == type) {
                        found = true;
                    }
                }
            }
        }

    }


    /**
     * Null until onNodeChanged has set a current node.
     */
    public final StreetInfo getStreetInfo() {
        return currentNode == null ? null : currentNode.streetInfo;
    }


    public final void startStreet(String svid) {
        startStreet(svid, false);
    }

    /**
     * 根据全景ID 开始一次街景启动流程
     */
    private void startStreet(final String svid, boolean fromCache) {
        // Null or whitespace-only ids are ignored before any listener, preference or event side
        // effect happens.
        if (svid == null || svid.trim().length() == 0) {
            return;
        }

        // fromCache is true only on the openStreet path, so the listener hears only about changes
        // started in other ways.
        if (!fromCache && panoramaChangeListener != null) {
            panoramaChangeListener.onStreetViewPanoramaChange(svid);
        }

        new StringBuilder("startStreetBySvid:").append(svid);
        StatCollector.getInstance().increment("A_SV_E_S_F");
        // The svid is written to preferences before the node is found or loaded, so getSavedSvid
        // reflects the request even if loading fails.
        saveSvid(svid);

        // Event 11 is dispatched before the node lookup, so onEvent resets layer visibility on the
        // old current node.
        EventDispatcher.getInstance().dispatchEvent(11);

        //如果缓存中已经存在结点，直接显示
        final PanoramaNode pNode = findNode(svid);
        // A cached node is shown at once and also moved to the most-recent end by findNode, so no
        // download starts.
        if (pNode != null) {
            showNode(pNode);
            return;
        }

        final StreetViewManager localStore = StreetViewManager.getInstance();

        // Parse failures send event 10, and UrlLoadException failures send event 9 with the
        // exception's error code; other exceptions are only printed.
        DataCallback innerCB = new DataCallback() {

            @Override
            public final void onException(final Exception e) {
                e.printStackTrace();
                if (e instanceof UrlLoadException) {

                    UrlLoadException streetException = (UrlLoadException) e;
                    EventDispatcher.getInstance().dispatchEvent(9, streetException.getErrorCode());
                }
            }

            @Override
            public final boolean onData(byte[] dataBytes) {
                ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
                return onInputStream(bais);
            }

            @Override
            public final boolean onInputStream(InputStream is) {

                StreetInfoParser streetParser = new StreetInfoParser();

                //构造一个全景数据
                StreetInfo streetInfo = (StreetInfo) streetParser.parse(is);

                // A null parse result makes onInputStream return false, and no node is created.
                if (streetInfo == null) {
                    EventDispatcher.getInstance().dispatchEvent(10, null);
                    return false;
                }

                //创建一个新的PanoramaNode
                PanoramaNode panoramaNode = createNode(streetInfo);
                //显示出来
                showNode(panoramaNode);
                return true;

            }
        };

        // The record is fetched on a separate thread; the callback creates and shows the node.
        new StreetInfoLoadThread(localStore, svid, innerCB).start();

    }

    private void showNode(PanoramaNode pNode) {
        // currentNode is not set here; that happens only in onNodeChanged, after event 14.
        StreetInfo streetInfo = pNode.streetInfo;
        // When isScenicInvalid() is false only message 21 is posted. When it is true, message 20
        // is posted and the scene list for scenic_id is requested with this svid as the entry to
        // select.
        if (!streetInfo.isScenicInvalid()) {
            StreetViewContainer.postMessage(21);
        } else { //如果是2级结构（场景内部结构）
            StreetViewContainer.postMessage(20);
            loadPanorama(streetInfo.scenic_id, streetInfo.svid);
        }

        // The node and the tile texture cache are passed together as an Object array.
        EventDispatcher.getInstance().dispatchEvent(13, new Object[]{pNode, renderer});
    }

    /**
     * 点击点的时候调用这个
     */
    public final void onTapPoint(Point point) {
        // Needs a current record, because its orix and oriy are the start point for the yaw toward
        // the tapped point.
        StreetInfo currentStreet = getStreetInfo();
        double currentX = currentStreet.orix;
        double currentY = currentStreet.oriy;
        double dir2txy = GeometryUtil.yawDegrees(currentX, currentY, point.x,
                point.y);
        //基于北的角度现在的角度
        float currentAngle = CameraController.getInstance().getHeading();
        // A tap is accepted only when the folded difference between the yaw to the point and the
        // camera heading is at most 60 degrees; otherwise event 8 is sent and no move happens.
        boolean accept = GeometryUtil.foldAngle(dir2txy - currentAngle) <= 60;
        if (!accept) {
            EventDispatcher.getInstance().dispatchEvent(8, null);
        } else {
            String svid = point.svid;
            //计算出小球要滚动的角度
            double correctAngle = dir2txy - currentAngle;
            //转向的角度
            float targetDistance = (float) GeometryUtil.distance(point.x, point.y, currentX, currentY);
            // The animation gets the distance to the point and 360 minus the raw yaw difference. A
            // yaw of 100 with heading 70 gives 30, so the second value is 330.
            float[] argus = new float[]{targetDistance, (float) (360 - correctAngle)};

            //显示转向动画
            EventDispatcher.getInstance().dispatchEvent(1, argus);

            startStreet(svid, false);
        }

    }


    /**
     * Tries the saved svid from saveViewState first, then the current record's quit_svid, and
     * returns false when both are blank. pendingSvid is not cleared here but in onNodeChanged.
     */
    public final boolean goBack() {
        if (!StringUtils.isBlank(pendingSvid)) {
            startStreet(pendingSvid, false);
            return true;
        } else if (getStreetInfo() != null && !StringUtils.isBlank(getStreetInfo().quit_svid)) {
            startStreet(getStreetInfo().quit_svid, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The whole list is scanned, so if two nodes share an svid the later one wins. A hit is moved
     * to the end of the list to mark it as most recently used.
     */
    private PanoramaNode findNode(String svid) {
        PanoramaNode pNode = null;
        synchronized (nodes) {
            for (PanoramaNode panoramaNode : nodes) {
                if (svid.equals(panoramaNode.streetInfo.svid)) {
                    pNode = panoramaNode;
                }
            }
            if (pNode != null) {
                nodes.remove(pNode);
                nodes.add(pNode);
            }
        }

        return pNode;
    }

    /**
     * Every node gets the sub-view 0 mesh, and the sub-view 1 mesh too when twoViews is set.
     * Meshes come from getTileModel, so nodes with the same proj_type share them.
     */
    private PanoramaNode createNode(StreetInfo streetInfo) {
        PanoramaNode pNode = null;
        synchronized (nodes) {
            int projType = streetInfo.proj_type;

            ArrayList<MeshSource> tempModels = new ArrayList<MeshSource>();
            MeshSource model0 = getTileModel(projType, 0, viewRadii[0], streetInfo);
            tempModels.add(model0);
            if (twoViews) {
                MeshSource model1 = getTileModel(projType, 1, viewRadii[1], streetInfo);
                tempModels.add(model1);
            }
            pNode = new PanoramaNode(streetInfo, tempModels);
            nodes.add(pNode);
        }
        return pNode;
    }

    /**
     * Caches meshes by projType * 10 + subView, so proj_type 2 with sub-view 1 uses key 21. The
     * StreetInfo is read only on a miss, so the first record seen for a key fixes that mesh for
     * every later node with the same proj_type.
     */
    private MeshSource getTileModel(int projType, int subView, int r, StreetInfo streetInfo) {

        int key = projType * 10 + subView;

        if (!tileModels.containsKey(key)) {
            MeshSource model = buildModel(subView, r, streetInfo);
            tileModels.put(key, model);
            return model;
        }
        return tileModels.get(key);

    }


    /**
     * Starts from defaults for the model type: sphere 8 textures, NA 4, NB 2; cube 12 textures, NA
     * 2, NB 1. Sub-view 0 triples NB and sub-view 1 doubles it, so a sphere uses 6 or 4 steps per
     * tile side.
     */
    private static MeshSource buildModel(int viewType, int r, StreetInfo streetInfo) {
        ModelType modelType = getModelType(streetInfo);
        String[] data = null;
        int texNum = 0;
        int NA = 0;
        int NB = 0;
        switch (modelType) {
            case SPHERE:
                data = new String[]{streetInfo.mlevel0, streetInfo.mlevel1};
                texNum = 8;
                NA = 4;
                NB = 2;
                break;
            case CUBE:
                data = new String[]{streetInfo.mclevel0, streetInfo.mclevel1};
                texNum = 12;
                NA = 2;
                NB = 1;
                break;
            default:
                break;
        }
        String modelDesc = null;
        // Sub-view 0 reads the level-0 description and sub-view 1 the level-1 description of the
        // chosen model type.
        switch (viewType) {
            case 0:
                modelDesc = data[0];
                NB *= 3;
                break;
            case 1:
                modelDesc = data[1];
                NB *= 2;
                break;
            default:
                break;
        }

        try {
            if (!StringUtils.isBlank(modelDesc)) {
                // A description "A*B" sets NA to A and texNum to B, so "4*8" gives 4 columns and 8
                // textures. Any parse error is swallowed; texNum is assigned first, so a bad first
                // part can leave a new texNum with the default NA.
                String[] descs = modelDesc.split("\\*");
                texNum = Integer.parseInt(descs[1]);
                NA = Integer.parseInt(descs[0]);
            }
        } catch (Exception e) {
        }

        switch (modelType) {
            case SPHERE:
                return createSphereModel(r, texNum, NA, NB, NB);
            case CUBE:
                // The cube mesh gets texNum / 6 per face, so the default 12 becomes 2.
                return LinkedCache.buildCubeMesh(r, texNum / 6, NA, NB, NB);
            default:
                throw new RuntimeException("the model type:" + modelType + " is not support");
        }

    }


    /**
     * Builds a sphere cut into texNum rows and NA columns of tiles, each a grid of rowSteps by
     * colSteps quads. With 8 rows, 4 columns and 6 steps each, there are 48 vertex steps around
     * and 24 from pole to pole, both 7.5 degrees, and 32 tiles of 49 vertices each.
     */
    private static MeshSource createSphereModel(int r, int texNum, int NA, int rowSteps, int colSteps) {
        final int rows = texNum;
        final int cols = NA;
        int totalRows = rows * rowSteps;
        int totalCols = cols * colSteps;
        final int count = rows * cols;
        final ArrayList<float[]> rowsData = new ArrayList<float[]>();
        final float[] texCoords = new float[(rowSteps + 1) * (colSteps + 1) * 2];
        final ArrayList<float[]> vertexData = new ArrayList<float[]>();
        final ArrayList<short[]> indexData = new ArrayList<short[]>();
        int countItem = (rowSteps + 1) * (colSteps + 1) * 2;

        //每个tile的纹理坐标
        for (int i = 0; i < rows; ++i) {
            // Builds each tile's coordinates within the whole texture. The first value falls from
            // 1 to 0 across all rows; with 48 total rows, tile row 0 step 0 gives 1.0 and tile row
            // 7 step 6 gives 0. The second value rises with the global column.
            for (int j = 0; j < cols; ++j) {
                float[] tex = new float[countItem];
                rowsData.add(tex);
                for (int row = 0; row <= rowSteps; row++) {
                    for (int col = 0; col <= colSteps; col++) {
                        int t = (row * (colSteps + 1) + col) * 2;
                        tex[t] = (float) ((double) (totalRows - (i * rowSteps + row)) / totalRows);
                        tex[t + 1] = (float) ((double) (j * colSteps + col) / totalCols);
                    }
                }
            }
        }

        //单个tile内部的纹理坐标
        for (double row = 0; row <= rowSteps; row += 1.0) {
            // One grid of tile-local coordinates is shared by every tile; getTextureCoords returns
            // this array whatever the id.
            for (double col = 0; col <= colSteps; col += 1.0) {
                int t = (int) ((row * (colSteps + 1) + col) * 2);
                texCoords[t] = (float) ((rowSteps - row) / rowSteps);
                texCoords[t + 1] = (float) (col / colSteps);
            }
        }

        // Phi spans a full turn over all rows, while theta spans half a turn over all columns.
        final double phiAngle = (Math.PI * 2) / totalRows;
        final double thetaAngle = Math.PI / totalCols;
        for (int i = 0; i < rows; ++i) {
            int startphi = rowSteps * i;
            int endphi = rowSteps * (i + 1);

            for (int j = 0; j < cols; ++j) {

                // Theta is shifted by half the total columns so it runs symmetrically around zero;
                // with 24 columns it goes from -12 to 12, giving -90 to 90 degrees.
                int starttheta = colSteps * j - totalCols / 2;
                int endtheta = colSteps * (j + 1) - totalCols / 2;

                //定义第j个SliceItem
                int itemCount = (endphi - startphi + 1) * (endtheta - starttheta + 1);
                // Vertices are stored three floats each, in row-major order by phi then theta,
                // which is the layout the index loop below assumes.
                float[] item = new float[itemCount * 3];
                vertexData.add(item);

                int countIdx = 0;
                for (int phi = startphi; phi <= endphi; ++phi) {

                    for (int theta = starttheta; theta <= endtheta; ++theta) {
                        //添加顶点
                        double thetaRad = theta * thetaAngle;
                        double phiRad = phi * phiAngle;
                        // At theta 0 and phi 0 the vertex is (0, 0, r). Positive theta gives
                        // negative y, and phi turns about the y axis.
                        float x = (float) (Math.cos(thetaRad) * Math.sin(phiRad)) * r;
                        float y = -(float) Math.sin(thetaRad) * r;
                        float z = (float) (Math.cos(thetaRad) * Math.cos(phiRad)) * r;
                        Point3D vertex = new Point3D(x, y, z);
                        item[countIdx++] = vertex.x;
                        item[countIdx++] = vertex.y;
                        item[countIdx++] = vertex.z;
                    }

                }

                // 添加顶点索引
                int idxPos = 0;
                // Indices are shorts, so a tile must keep its vertex count within the short range;
                // a 7 by 7 grid uses 49.
                int idxCount = (endphi - startphi + 1) * (endtheta - starttheta + 1) * 3 * 2;
                short[] idx = new short[idxCount];
                indexData.add(idx);
                // pos is the start of the current grid row and pos2 of the next. Each quad becomes
                // the triangles (pos, pos2, pos2+1) and (pos2+1, pos+1, pos), offset by the
                // column.
                for (int phi = startphi; phi < endphi; ++phi) {

                    for (int theta = starttheta; theta < endtheta; ++theta) {
                        int pos = (phi - startphi) * (endtheta - starttheta + 1);
                        int pos2 = (phi - startphi + 1) * (endtheta - starttheta + 1);
                        int offset = theta - starttheta;

                        idx[idxPos++] = (short) (pos + offset);
                        idx[idxPos++] = (short) (pos2 + offset);
                        idx[idxPos++] = (short) (pos2 + 1 + offset);
                        idx[idxPos++] = (short) (pos2 + 1 + offset);
                        idx[idxPos++] = (short) (pos + 1 + offset);
                        idx[idxPos++] = (short) (pos + offset);

                    }

                }

            }

        }

        // Tiles are addressed by id = row index * cols + column, in the order the lists above were
        // filled.
        return new MeshSource() {

            @Override
            public final ModelType getBounds() {
                return ModelType.SPHERE;
            }

            @Override
            public final android.graphics.Point getPoint(int id) {
                // Maps an id back to a tile position with the row flipped; with 8 rows and 4
                // columns, id 5 gives row 6, column 1.
                int row = rows - 1 - id / cols;
                int col = id % cols;
                return new android.graphics.Point(row, col);
            }

            @Override
            public final float[] getVertices(int id) {
                return vertexData.get(id);
            }

            @Override
            public final int getVertexCount() {
                return count;
            }

            @Override
            public final float[] getNormals(int id) {
                // Returns the per-tile whole-texture coordinates built in the first loop.
                return rowsData.get(id);
            }

            @Override
            public final float[] getTextureCoords(int id) {
                return texCoords;
            }

            @Override
            public final short[] getIndices(int id) {
                return indexData.get(id);
            }
        };
    }

    @Override
    public final void onEvent(int eventType, final Object data) {
        // Event 11 sets layer visibility, event 14 changes the current node, and events 21 and 22
        // add overlays built from the View lists they carry. Other event types are ignored.
        switch (eventType) {
            case 11: {
                //当前是两视图结构
                if (twoViews) {
                    // At maximum zoom layers up to index 1 are shown; otherwise only layers up to
                    // index 0. This applies only to two-view nodes.
                    if (CameraController.getInstance().isMaxZoom()) {
                        setTypeVisible(1);
                    } else {
                        setTypeVisible(0);
                    }
                    EventDispatcher.getInstance().dispatchEvent(20, null);
                }
            }
            break;

            case 14: {

                // Posted through the handler so onNodeChanged runs on the thread that called init,
                // not the dispatcher's thread.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        onNodeChanged((PanoramaNode) data);
                    }
                });

            }
            break;

            case 21: {
                // The overlay is built and added only when a current node exists; otherwise the
                // views in data are not used.
                ArrayList<View> scenceNames = (ArrayList<View>) data;
                if (currentNode != null) {
                    StreetInfo streetInfo = currentNode.streetInfo;
                    EntranceOverlay enteranceOverlay = new EntranceOverlay(streetInfo.entranceList, scenceNames);
                    overlays.addOverlay(enteranceOverlay);
                    enteranceOverlay.populate();
                }
            }
            break;

            case 22:
                ArrayList<View> poiNames = (ArrayList<View>) data;
                if (currentNode != null) {
                    StreetInfo streetInfo = currentNode.streetInfo;
                    // A record with linked POIs gets a POI overlay; otherwise a park overlay is
                    // added only when park points exist.
                    if (streetInfo.hasLinkPois()) {
                        PoiOverlay poiOverlay = new PoiOverlay(streetInfo.linkPoiList, poiNames);
                        overlays.addOverlay(poiOverlay);
                        poiOverlay.populate();
                    } else {
                        if (streetInfo.hasParkPoints()) {
                            RoadOverlay.ParkOverlay parkPointOverlay = new RoadOverlay.ParkOverlay(streetInfo.parkPointList);
                            overlays.addOverlay(parkPointOverlay);
                        }
                    }
                }
                break;

            default:
                break;
        }

    }

    /**
     * Sets the current node, rebuilds the overlays, posts entrance and POI data, sends the place
     * name with event 18, sets the camera, and finally dispatches event 4.
     */
    private void onNodeChanged(PanoramaNode poNode) {
        if (nodes == null) {
            return;
        }
        synchronized (nodes) {
            // Set under the nodes lock so it does not interleave with destroy, findNode or
            // createNode.
            currentNode = poNode;

            //加载场景数据
            StreetInfo streetInfo = currentNode.streetInfo;
            // The overlays are cleared and rebuilt under their own lock. Overlays added by events
            // 21 and 22 for an earlier node are dropped here.
            synchronized (overlays) {
                overlays.clear();
                overlays.addOverlay(new RoadOverlay2(streetInfo));
                overlays.addOverlay(new RoadOverlay(streetInfo.svid, streetInfo
                        .forward_step, streetInfo.roadList, streetInfo.vpointList));
                EventDispatcher.getInstance().dispatchEvent(3, overlays);

                //如果进入点数据，显示出来
                if (streetInfo.hasEntrances()) {
                    // Message 18 carries the entrance list and message 19 the linked POI list,
                    // each posted only when that data is present.
                    Message message = new Message();
                    message.what = 18;
                    message.obj = streetInfo.entranceList;
                    StreetViewContainer.postMessage(message);
                }

                //如果关联地点显示出来
                if (streetInfo.hasLinkPois()) {
                    Message message = new Message();
                    message.what = 19;
                    message.obj = streetInfo.linkPoiList;
                    StreetViewContainer.postMessage(message);
                }
            }

            //求取地点的名称
            String placeName;
            // With isScenicInvalid() true the scenic name is used; otherwise the road name, where
            // "na" in any case counts as empty. An empty result falls back to the fixed default
            // name.
            StreetInfo currentInfo = getStreetInfo();
            if (currentInfo != null && currentInfo.isScenicInvalid()) {
                placeName = currentInfo.scenic_name;
            } else {
                String roadName;
                placeName = currentNode == null ? "" :
                        currentNode.streetInfo == null ? "" :
                                (roadName = currentNode.streetInfo.getRoadName()).equalsIgnoreCase("na") ? "" : roadName;
            }
            if (StringUtils.isBlank(placeName)) {
                placeName = "全景浏览";
            }
            EventDispatcher.getInstance().dispatchEvent(18, placeName);
        }

        //是否在节点加载完成后刷新视野
        StreetInfo streetInfo1 = poNode.streetInfo;

        // A best_dir other than -1 on such a record takes priority and sets heading and pitch.
        // pendingSvid is then kept, not cleared.
        if (streetInfo1.isScenicInvalid() && streetInfo1.best_dir != -1f) {
            CameraController.getInstance().setHeading(streetInfo1.best_dir);
            CameraController.getInstance().setTilt(streetInfo1.best_pitch);
        } else if (!StringUtils.isBlank(pendingSvid) && streetInfo1.svid.equals(pendingSvid)) {
            // Restores the angles from saveViewState only when this node is the saved svid, then
            // clears pendingSvid so the restore happens only once.
            CameraController.getInstance().setTilt(savedPitch);
            CameraController.getInstance().setHeading(savedYaw);
            pendingSvid = null;
        }

        // Sent after the camera is set, at the end of every node change.
        EventDispatcher.getInstance().dispatchEvent(4);
    }


    /**
     * Manual LRU over the LinkedCache list. head is the eldest entry and a hit is moved to tail.
     * Capacity is 5, as set in init.
     */
    private void loadPanorama(String scenceId, final String lookSvid) {

        // Finds or creates the entry for the scene id, then sends message 20 with a loaded list,
        // returns if a load is in progress, or starts one. A successful load fills the entry and
        // calls this method again, which then takes the loaded branch.
        LinkedCache cache = panoramaCache;
        SceneList scenicEntry = null;

        //LRU查找：命中的条目移到链表尾部
        LinkedCache.CacheNode hit = (LinkedCache.CacheNode) cache.nodes.get(scenceId);
        // A hit that is already the tail stays in place. A head hit advances the head; a middle
        // hit has a non-null next because it is not the tail, so unlinking it is safe.
        if (hit != null) {
            if (cache.tail != hit) {
                if (cache.head == hit) {
                    cache.head = cache.head.next;
                    cache.head.prev = null;
                } else {
                    hit.prev.next = hit.next;
                    hit.next.prev = hit.prev;
                }
                cache.tail.next = hit;
                hit.prev = cache.tail;
                cache.tail = hit;
                cache.tail.next = null;
            }
            scenicEntry = (SceneList) hit.value;
        }

        //缓存中不存在数据时创建一个占位的条目
        if (scenicEntry == null) {
            scenicEntry = new SceneList();
            // At capacity the head entry is removed from the map and unlinked before the new one
            // is appended. With capacity 5, a sixth distinct scene id evicts the oldest one.
            if (cache.nodes.size() >= cache.capacity) {
                Object eldestKey = cache.head.key;
                if (eldestKey != null) {
                    cache.nodes.remove(eldestKey);
                }
                cache.head = cache.head.next;
                if (cache.head == null) {
                    cache.tail = null;
                } else {
                    cache.head.prev = null;
                }
            }
            LinkedCache.CacheNode added = cache.new CacheNode(scenceId, scenicEntry, (byte) 0);
            // A null tail means an empty list, so the new node becomes both head and tail.
            if (cache.tail == null) {
                cache.tail = added;
                cache.head = added;
            } else {
                cache.tail.next = added;
                added.prev = cache.tail;
                cache.tail = added;
            }
            cache.nodes.put(scenceId, added);
        }


        // Selects the scene whose svid matches lookSvid, or -1 when none does, and posts message
        // 20 with the whole list.
        if (scenicEntry.isLoaded()) {
            int position = -1;
            for (int i = 0; i < scenicEntry.size(); i++) {
                Scene info = scenicEntry.getScene(i);
                if (info.svid.equals(lookSvid)) {
                    position = i;
                    break;
                }
            }
            if (position != scenicEntry.getCurrentIndex()) {
                scenicEntry.setCurrentIndex(position);
            }
            Message message = new Message();
            message.what = 20;
            message.obj = scenicEntry;
            StreetViewContainer.postMessage(message);

            return;
        }

        // A second request for a scene id that is still loading returns here without posting
        // anything; the request in progress will post message 20 with its own lookSvid.
        if (scenicEntry.isLoading()) { //已经在searching了，这里等待就是了
            return;
        } else {
            scenicEntry.markLoading();
        }

        // The task fills this exact object, which stays the cached value unless postScenicFailed
        // replaces it.
        final SceneList entryRef = scenicEntry;

        // 异步加载数据
        final StreetViewManager store = StreetViewManager.getInstance();

        DataCallback streetCB = new DataCallback() {

            @Override
            public final void onException(Exception e) {
                postScenicFailed(scenceId);
            }

            @Override
            public final boolean onData(byte[] dataBytes) {
                ByteArrayInputStream bais = new ByteArrayInputStream(dataBytes);
                return onInputStream(bais);
            }

            @Override
            public final boolean onInputStream(InputStream is) {
                try {
                    ArrayList<Scene> infos = StreetInfoParser.parseScenes(is);
                    if (infos != null) {
                        entryRef.setScenes(infos);
                        // Repeats the lookup so the now-filled entry is moved to the tail and
                        // message 20 is posted the same way as for a cache hit.
                        loadPanorama(scenceId, lookSvid);//重新来一次
                    } else {
                        postScenicFailed(scenceId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    postScenicFailed(scenceId);
                    return false;
                }
                return true;
            }
        };
        // Runs as an async task keyed by the scene id; failures and parse errors go to
        // postScenicFailed.
        new SceneLoadTask(store, streetCB).execute(scenceId);

    }

    /**
     * Puts a new SceneList in place of the entry marked as loading, then posts message 21 with the
     * scene id. If the id has already been evicted, only the message is sent.
     */
    private void postScenicFailed(String scenceId) {
        LinkedCache<String, SceneList>.CacheNode failed = panoramaCache.nodes.get(scenceId);
        if (failed != null) {
            failed.value = new SceneList();
        }
        Message message = new Message();
        message.what = 21;
        message.obj = scenceId;
        StreetViewContainer.postMessage(message);
    }

    /**
     * A cached node is shown directly. Otherwise it is loaded with fromCache set to true, so the
     * change listener is not called.
     */
    final void openStreet(String svid) {
        PanoramaNode node = findNode(svid);
        if (node != null) {
            showNode(node);
        } else {
            startStreet(svid, true);
        }

    }


    /**
     * commit writes synchronously, so the value is stored before this returns. Needs the Context
     * from init.
     */
    public final void saveSvid(String pendingSvid) {
        this.prefs().edit().putString("svid", pendingSvid).commit();
    }

    public final String getSavedSvid() {
        return this.prefs().getString("svid", "");
    }

    /**
     * Every read and write uses this one private preferences file and the "svid" key.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("soso_street_sp",
                Context.MODE_PRIVATE);
    }

    /**
     * Saves the current svid and camera angles; they are restored in onNodeChanged when that
     * svid's node next becomes current. With no current node, pendingSvid becomes empty, so
     * nothing is restored.
     */
    public final void saveViewState() {
        this.pendingSvid = getSvid();

        savedPitch = CameraController.getInstance().getTilt();
        savedYaw = CameraController.getInstance().getHeading();
    }


    public final OverlayManager getOverlayManager() {
        return overlays;
    }


    /**
     * 获取全景信息
     */
    public final StreetViewPanoramaInfo getPanoramaInfo() {
        if (currentNode == null) {
            return null;
        }
        // The projected x and y are truncated to int and shifted by fixed offsets before
        // ProjectionUtil turns them into longitude and latitude.
        StreetInfo streetInfo = currentNode.streetInfo;
        if (streetInfo == null) {
            return null;
        }

        //根据坐标X，Y计算出经度和纬度
        double lng = ProjectionUtil.metersToLng((int) streetInfo.x + 20037508);
        double lat = ProjectionUtil.metersToLat((int) streetInfo.y + 30240971);

        // Returns null when there is no current node or record, and otherwise builds the info from
        // the current svid and the converted coordinates.
        StreetViewPanoramaInfo info = new StreetViewPanoramaInfo(streetInfo.svid, lng, lat);
        return info;
    }

    /**
     * 设置全景切换监听
     */
    public final void setOnStreetViewPanoramaChangeListener(StreetViewPanorama.OnStreetViewPanoramaChangeListener listener) {
        // A null listener turns change notifications off, since startStreet checks for null before
        // calling it.
        this.panoramaChangeListener = listener;
    }


}
