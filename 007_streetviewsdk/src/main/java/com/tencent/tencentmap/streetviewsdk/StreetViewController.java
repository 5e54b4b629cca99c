/*
 * Drives a street view session as a process-wide singleton. startStreet resolves a svid from the
 * foothold list or by downloading and parsing its street info, then showFoothold hands the
 * foothold out through event 13. When event 14 brings it back, setFoothold runs on the init
 * thread's handler, makes it current, rebuilds overlays and title, and sets the camera direction.
 * Footholds are kept in least-recently-used order, meshes are shared per projection type and
 * level, and scene lists are cached per scenic id. init must run before other calls, and release
 * tears this shared state down.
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
import com.tencent.tencentmap.streetviewsdk.overlay.EntranceOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.LinkPoiOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;
import com.tencent.tencentmap.streetviewsdk.overlay.ParkPointOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.RoadLinkOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.RoadOverlay;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;

/**
 * 街景模型
 */
public class StreetViewController implements EventDispatcher.Listener {
    /**
     * Created lazily on the first getInstance; the state below lives as long as this one instance,
     * so release is what empties it.
     */
    private static StreetViewController instance;

    /**
     * Both caches are created in init; front is used for the panorama model and back for overlays,
     * and each is cleaned up right after its own draw.
     */
    private TextureCache backRenderer;
    private TextureCache frontRenderer;

    /**
     * Set only by setFoothold and cleared by release; the getters return an empty string or null
     * while it is unset.
     */
    private StreetThumbTiles currentFoothold;// 目前采用的街景
    /**
     * Ordered from least to most recently used: findFoothold moves a hit to the end and
     * addFoothold appends, so index 0 is what evictOldestFoothold drops. Access is guarded by
     * synchronizing on the list itself.
     */
    private ArrayList<StreetThumbTiles> footholds;
    private Context context;

    private OverlayManager overlayManager;

    /**
     * Scene lists keyed by scenic id; a failed load replaces the entry with a fresh, unloaded list
     * so a later request downloads again.
     */
    private LruCache<String, SceneList> sceneCache;
    /**
     * Built with the no-arg constructor, so it posts to the looper of the thread that called init,
     * and setFoothold runs there.
     */
    private Handler handler;

    private StreetViewController() {
    }

    public static StreetViewController getInstance() {
        if (instance == null) {
            instance = new StreetViewController();
        }
        return instance;
    }

    /**
     * Must run before any method that uses these fields; calling it again discards whatever an
     * earlier init built.
     */
    public void init(Context context) {
        this.context = context;
        overlayManager = new OverlayManager();
        frontRenderer = new TextureCache(150);
        backRenderer = new TextureCache(150);
        adapterCache = new HashMap<Integer, MeshSource>();
        footholds = new ArrayList<StreetThumbTiles>();
        sceneCache=new LruCache<String, SceneList>(5);
        handler=new Handler();
        registerEvents();
    }

    /**
     * Cancels downloads and unregisters from events before clearing; each foothold frees its
     * levels before the list is emptied.
     */
    public void release() {
        TileDownloader.getInstance().cancel();
        unregisterEvents();
        currentFoothold = null;
        pendingSvid = null;
        if (footholds != null) {
            synchronized (footholds) {
                for (StreetThumbTiles f : footholds) {
                    f.clearLevels();
                }
                footholds.clear();
            }
        }
        if (overlayManager != null) {
            synchronized (overlayManager) {
                overlayManager.clear();
                currentFoothold = null;
            }
        }
        if (adapterCache != null) {
            adapterCache.clear();
        }
        if (sceneCache!=null) {
            sceneCache.clear();
        }
    }

    // 注册的事件编号与 onEvent 中的分支一一对应
    private void registerEvents() {
        EventDispatcher.getInstance().addListener(11, this);
        EventDispatcher.getInstance().addListener(14, this);
        EventDispatcher.getInstance().addListener(21, this);
        EventDispatcher.getInstance().addListener(22, this);
    }

    private void unregisterEvents() {
        EventDispatcher.getInstance().removeListener(11, this);
        EventDispatcher.getInstance().removeListener(14, this);
        EventDispatcher.getInstance().removeListener(21, this);
        EventDispatcher.getInstance().removeListener(22, this);
    }
    

    /**
     * When false, only the level 0 mesh is built and onStreetRequested does nothing.
     */
    private boolean supportDoubleModel;

    public void setSupportDoubleModel(boolean isSupport){
        supportDoubleModel = isSupport;
    }
    
    /**
     * A non-empty mclevel0 selects the cube model, otherwise the sphere; proj_type plays no part
     * here.
     */
    public static ModelType getModelType(StreetInfo streetInfo) {
        String cLevelInfo = streetInfo.mclevel0;
        if (!StringUtil.isEmpty(cLevelInfo)) {
            return ModelType.CUBE;
        }
        return ModelType.SPHERE;
    }

    /**
     * 画正面
     */
    void drawFront(GL10 gl) {
        if (currentFoothold != null) {
            // 画模型
            currentFoothold.draw(gl, frontRenderer);
        }
        // Cleanup runs even when no foothold is current.
        if (frontRenderer != null) {
            frontRenderer.cleanup(gl);
        }
    }

    /**
     * 画背面
     */
    void drawBack(GL10 gl) {
        if (overlayManager != null) {
            if (backRenderer != null) {
                // 画叠加物
                overlayManager.drawAll(gl, backRenderer);
                backRenderer.cleanup(gl);
            }
        }
    }

    /**
     * 用在激活状态,触屏事件
     */
    boolean onTouchEvent(MotionEvent event) {
        if (overlayManager != null) {
            return overlayManager.dispatchTouch(event);
        }
        return false;
    }

    boolean onTapAt(float x, float y) {
        if (overlayManager != null) {
            return overlayManager.dispatchTap(x, y);
        }
        return false;
    }


    /**
     * 移除最老的一张街景
     */
    void evictOldestFoothold(GL10 gl) {
        // Never drops the last remaining foothold; the removed one frees its levels.
        synchronized (footholds) {
            if (footholds.size() <= 1) {
                return;
            }
            footholds.remove(0).clearLevels();
        }
    }

    public void drawOverlays(GL10 gl) {
        frontRenderer.release(gl);
        backRenderer.release(gl);
    }

    /**
     * 当前svid
     * 
     * @return SVID
     */
    public String getCurrentSvid() {
        String EMPTY = "";
        if (currentFoothold == null) {
            return EMPTY;
        }
        StreetInfo streetInfo = currentFoothold.getStreetInfo();
        if (streetInfo == null) {
            return EMPTY;
        }
        return streetInfo.svid;
    }

    /**
     * 当前街景所属的路名
     * 
     * @return 路名
     */
    public String getCurrentRoadName() {
        String EMPTY = "";
        if (currentFoothold == null) {
            return EMPTY;
        }
        StreetInfo streetInfo = currentFoothold.getStreetInfo();
        if (streetInfo == null) {
            return EMPTY;
        }
        String roadName = streetInfo.getRoadName();
        // A road name of "na", in any letter case, counts as no name, so updateTitle falls back to
        // its default.
        if (roadName.equalsIgnoreCase("na")) {
            return EMPTY;
        }
        return roadName;
    }

    /**
     * 获取当前街景的比例尺
     * 
     * @return 比例尺
     */
    public float getCurrentScale() {
        if (currentFoothold != null) {
            return currentFoothold.getStreetInfo().getScale();
        }
        // Default scale when no street is shown.
        return 5f;
    }

    /**
     * Mesh size per level: index 0 for level 0, index 1 for the level built only with double-model
     * support.
     */
    public static final int[] levelSizes = new int[] { 1000, 900 };

    /**
     * Meshes keyed by proj_type * 10 + level and shared by every foothold with the same key; for
     * example type 2 at level 1 uses key 21.
     */
    private HashMap<Integer, MeshSource> adapterCache;

    /**
     * 缩放级别改变回调
     * 
     * @param level
     *            缩放级别
     */
    private void setCurrentLevel(int level) {
        if (currentFoothold != null) {
            currentFoothold.updateVisibleLevel(level);
        }
    }

    /**
     * 获取当前StreetInfo信息
     * 
     * @return StreetInfo
     * @see StreetInfo
     */
    public StreetInfo getCurrentStreetInfo() {
        if (currentFoothold != null) {
            return currentFoothold.getStreetInfo();
        }
        return null;
    }

    /**
     * 由svid直接启动一个街景
     * 
     * @param svid
     */
	public void startStreet(String svid) {
		// Null, empty or whitespace-only ids are ignored before anything is saved or dispatched.
		if (svid == null || svid.trim().length() == 0) {
			return;
		}
		Logger.debug("startStreetBySvid:" + svid);
		SessionManager.getInstance().recordEvent("A_SV_E_S_F");
		// 保存地址
		saveSvid(svid);

		// The svid was persisted just before this, so it stays saved even if the download later
		// fails. This controller listens for 11 itself, so onStreetRequested picks the mesh level
		// before the foothold is shown.
		EventDispatcher.getInstance().dispatchEvent(11);

		// A cached hit is moved to the end of the list by findFoothold and shown without a
		// download.
		StreetThumbTiles foothold = findFoothold(svid);
		if (foothold != null) { // 在缓存里面找到
			Logger.debug("getFoothold from cache");
			showFoothold(foothold);
		} else {
			TileDownloader.getInstance().loadStreetInfo(svid , new LoadObserver() {
				
				@Override
				public boolean onStreamLoaded(InputStream is) {
					// A parse failure dispatches 10 and returns false; parsed info becomes a new
					// foothold appended to the list.
					StreetInfo streetInfo = (StreetInfo) new StreetInfoParser().parse(is);
					if (streetInfo == null) {
						Logger.info("街景xml解析错误");
						EventDispatcher.getInstance().dispatchEvent(10);
						return false;
					}
					
					StreetThumbTiles foothold = addFoothold(streetInfo);
					showFoothold(foothold);
					return true;
				}
				
				@Override
				public void onError(Exception ex) {
                    ex.printStackTrace();
					// Only UrlException failures are reported, as event 9 with the failing URL;
					// other exceptions are just printed.
					if(ex instanceof UrlException) {
						Logger.info("网络加载街景xml失败");
						UrlException netException = (UrlException) ex;
						EventDispatcher.getInstance().dispatchEvent(9, netException.getUrl());
					}
				}
				
				@Override
				public boolean onBytesLoaded(byte[] data) {
					// Byte payloads are wrapped and parsed through the same stream path.
					ByteArrayInputStream bis = new ByteArrayInputStream(data) ;
					return onStreamLoaded(bis);
				}
			});
		}

	}
	
	/**
	 * Message 20 carries the scene list, and message 21 in postScenicId carries the scenic id of a
	 * failed load.
	 */
	private void postScenes(SceneList scenes) {
		Message msg=new Message();
		msg.what=20;
		msg.obj=scenes;
		StreetView.sendMessage(msg);
	}

	private void postScenicId(String scenicId) {
		Message msg=new Message();
		msg.what=21;
		msg.obj=scenicId;
		StreetView.sendMessage(msg);
	}
	
	/**
	 * Info without a scenic id sends a bare 21 and stops; otherwise a bare 20 goes out before the
	 * scene list is loaded and posted.
	 */
	private void handleStreetInfo(StreetInfo streetInfo) {
			if (!streetInfo.hasScenicId()) {
				StreetView.sendWhat(21);
				return;
			}
			StreetView.sendWhat(20);
			String scenicId=streetInfo.scenic_id;
			loadScenes(scenicId,streetInfo.svid);
	}
	
	private void loadScenes(final String scenicId,final String svid) {
		// An absent entry is created and cached before loading, so repeated calls see its loading
		// state.
		SceneList scenes=sceneCache.get(scenicId);
		if(scenes==null) {
			scenes=new SceneList();
			sceneCache.put(scenicId, scenes);
		}
		if(scenes.isLoaded()) {
			Logger.info("loadScenes from mem");
			// Focus becomes the index of the first scene whose svid matches, or -1 when none does;
			// a svid matching the third scene gives 2.
			int focusIndex=-1;
			for (int i=0;i<scenes.size();i++) {
				Scene scene=scenes.getScene(i);
				if(scene.svid.equals(svid)) {
					focusIndex=i;
					break;
				}
			}
			if(focusIndex!=scenes.getFocusIndex()) {
				scenes.setFocusIndex(focusIndex);
			}
			postScenes(scenes);
			return;
		}
		// A load already in flight is not started twice; the call simply returns.
		if(scenes.isLoading()) {
			Logger.info("loadScenes is loading");
			return;
		}
		
		scenes.startLoading();
		Logger.info("loadScenes from loading");
		// The callback needs a final reference to the exact list it started loading.
		final SceneList curScenes=scenes;
		TileDownloader.getInstance().loadSceneInfo(scenicId, new LoadObserver() {
			
			@Override
			public boolean onStreamLoaded(InputStream is) {
				try {
					ArrayList<Scene> sceneList = StreetInfoParser.parseScenes(is);
					if (sceneList != null) {
						// After storing the list, calling loadScenes again takes the loaded
						// branch, so the focus index is computed and the list posted through one
						// path.
						curScenes.setScenes(sceneList);
						loadScenes(scenicId,svid);
					} else {
						// A null parse result, a JSON error or a download error puts a fresh list
						// in state 0 into the cache, so the next request for this scenic id
						// downloads again, and posts the id as message 21.
						sceneCache.put(scenicId, new SceneList());
						postScenicId(scenicId);
					}
					return true;

				} catch (JSONException e) {
					e.printStackTrace();
					sceneCache.put(scenicId, new SceneList());
					postScenicId(scenicId);
					return false;
				}
			}
			
			@Override
			public void onError(Exception ex) {
				sceneCache.put(scenicId, new SceneList());
				postScenicId(scenicId);
			}
			
			@Override
			public boolean onBytesLoaded(byte[] data) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data) ;
				return onStreamLoaded(bis);
			}
		});
	}

    /**
     * Scene handling starts first, then event 13 hands out the foothold and the front renderer;
     * event 14 later brings a foothold back to setFoothold.
     */
    private void showFoothold(StreetThumbTiles foothold) {
        StreetInfo streetInfo = foothold.getStreetInfo();
        handleStreetInfo(streetInfo);

        Object[] data = new Object[] { foothold, frontRenderer };
        EventDispatcher.getInstance().dispatchEvent(13, data);
    }

    
    /**
     * 移动到指定点<br>
     * 类似点击街景中的点，并动画切换到click_svid
     * 
     * 
     * @param target
     *            要移动到的点信息
     */
    public void moveTo(Point target) {
        // The bearing from the current origin to the target is checked against the camera yaw; a
        // rejected turn dispatches 8 and nothing loads.
        double ox = getCurrentStreetInfo().orix;
        double oy = getCurrentStreetInfo().oriy;
        double angle = GeometryUtil.yawDegrees(ox, oy, target.x, target.y);
        float yaw = StreetViewCamera.getInstance().getYaw();
        boolean isLegal = isAngleLegal(angle,yaw);
        if (!isLegal) {
            EventDispatcher.getInstance().dispatchEvent(8);
            return;
        }
        // Worked example: angle 30 and yaw 10 leave 20, so the event carries the distance and 360
        // - 20 = 340, then the target street starts loading.
        angle -= yaw;
        float moveDistance = (float) GeometryUtil.distance(target.x, target.y, ox, oy);

        float[] data = { moveDistance, (float) (360 - angle) };
        EventDispatcher.getInstance().dispatchEvent(1, data);
        startStreet(target.svid);
    }
    /**
     * 检查目标点角度是否合法<br>
     * 约定：移动到街景上的点，角度与当前视角角度夹角不大于60度<br>
     * 如果角度超限,则动画不允许。
     * @param angle 目标点角度
     * @param yaw 视角角度
     * @return true合法角度，false不合法的角度
     */
	private boolean isAngleLegal(double angle ,double yaw){
		// Rejects any target whose folded difference from the yaw exceeds 60 degrees; a folded
		// difference of exactly 60 still passes.
		int ANGLE=60;
		//角度折叠后与视角值比较
		if(GeometryUtil.foldAngle(angle - yaw)>ANGLE){
			return false;
		}
		return true;
	}

    /**
     * 退出街景
     */

    public boolean restoreLastStreet() {
        // A state saved by saveCurrentState takes precedence over the current street's quit_svid;
        // with neither, nothing starts and false is returned.
        if (!StringUtil.isEmpty(pendingSvid)) {
            startStreet(pendingSvid);
            return true;
        } else if (getCurrentStreetInfo() != null && !StringUtil.isEmpty(getCurrentStreetInfo().quit_svid)) { // 当前街景中的
            startStreet(getCurrentStreetInfo().quit_svid);
            return true;
        }
        return false;
    }

    // --------------------------------------------------------

    private void setFoothold(StreetThumbTiles targetFoothold) {
        // Does nothing before init has created the list.
        if (footholds == null) {
            return;
        }

        // Current foothold, overlays and title change together under the list lock; the camera
        // direction and event 4 follow outside it.
        synchronized (footholds) {
            currentFoothold = targetFoothold;
            refreshOverlays(currentFoothold.getStreetInfo());
            updateTitle();
        }
        applyDirection(targetFoothold);
        EventDispatcher.getInstance().dispatchEvent(4);
    }

    private void applyDirection(StreetThumbTiles foothold) {
        StreetInfo streetInfo = foothold.getStreetInfo();
        // Scenic streets and those without a best direction (-1) restore a saved camera only when
        // its svid matches; other streets take the best direction and pitch. Either way a matching
        // saved svid is cleared, so it is applied once.
        if (streetInfo.isScenic() || streetInfo.best_dir == -1F) {
            if (!StringUtil.isEmpty(pendingSvid) && streetInfo.svid.equals(pendingSvid)) {
                // 根据之前保存的svid恢复视角
                StreetViewCamera.getInstance().setPitch(pendingPitch);
                StreetViewCamera.getInstance().setYaw(pendingYaw);
                pendingSvid = null;
            }
        } else {
            // 最佳视角
            StreetViewCamera.getInstance().setYaw(streetInfo.best_dir);
            StreetViewCamera.getInstance().setPitch(streetInfo.best_pitch);
            if (streetInfo.svid.equals(pendingSvid)) {
                pendingSvid = null;
            }
        }
    }

    /**
     * 更新标题信息
     * 
     * <br>
     * 规则：<br>
     * 根据街景信息显示名称或路名<br>
     * 如果两者都没有，则显示"腾讯地图"
     * <br>
     * 
     */
    private void updateTitle() {
        String titleName;
        StreetInfo streetInfo = getCurrentStreetInfo();
        // A scenic street uses its scenic name and others the road name; an empty result falls
        // back to a fixed default title, which is sent with event 18.
        if ((streetInfo != null && streetInfo.isScenic())) {
            titleName = streetInfo.scenic_name;
        } else {
            titleName = getCurrentRoadName();
        }
        if (StringUtil.isEmpty(titleName)) {
            titleName = "腾讯地图";
        }
        EventDispatcher.getInstance().dispatchEvent(18, titleName);
    }

    /**
     * Camera state captured by saveCurrentState; pendingSvid is cleared once applyDirection uses
     * it or release runs.
     */
    private String pendingSvid = null;
    private float pendingYaw = 0, pendingPitch = 0;

    /**
     * 更新叠加物
     * 
     * @param streetInfo
     */
    private void refreshOverlays(StreetInfo streetInfo) {
        // Rebuilt from scratch for each foothold: road and road-link overlays first, then event 3
        // hands out the manager before entrance and link POI lists are posted.
        synchronized (overlayManager) {
            overlayManager.clear();
            overlayManager.addOverlay(new RoadOverlay(streetInfo));
            overlayManager.addOverlay(new RoadLinkOverlay(streetInfo.svid, streetInfo.forward_step, streetInfo.roadList, streetInfo.vpointList));
            EventDispatcher.getInstance().dispatchEvent(3,overlayManager);
            postEntranceMessages(streetInfo);
            
        }
    }
    
	private void postEntranceMessages(StreetInfo streetInfo) {
		// Message 18 carries the entrances and 19 the link POIs, each only when present.
		if(streetInfo.hasEntrances()){
			Message msg=new Message();
			msg.what=18;
			msg.obj=streetInfo.entranceList;
			StreetView.sendMessage(msg);
		}
		
		if(streetInfo.hasLinkPois()){
			Message msg=new Message();
			msg.what=19;
			msg.obj=streetInfo.linkPoiList;
			StreetView.sendMessage(msg);
		}
	}

    /**
     * Runs for event 21 with its views; the entrance overlay is added to the manager and then
     * populated. Nothing happens while no foothold is current.
     */
    private void addIndoorEntranceOverlay(ArrayList<View> indoorEntranceViews) {
        if(currentFoothold==null){
            return;
        }
        StreetInfo streetInfo=currentFoothold.getStreetInfo();
        EntranceOverlay entranceOverlay=new EntranceOverlay(streetInfo.entranceList, indoorEntranceViews);
        overlayManager.addOverlay(entranceOverlay);
        entranceOverlay.populate();
    }

    private void addLinkPoiOverlay(ArrayList<View> linkPoiViews) {
        if(currentFoothold==null){
            return;
        }
        StreetInfo streetInfo=currentFoothold.getStreetInfo();
        // Link POIs take precedence; park points are drawn only when there are none.
        if(streetInfo.hasLinkPois()){
            LinkPoiOverlay linkTextOverlay=new LinkPoiOverlay(streetInfo.linkPoiList,linkPoiViews);
            overlayManager.addOverlay(linkTextOverlay);
            linkTextOverlay.populate();
        }else if(streetInfo.hasParkPoints()){
            overlayManager.addOverlay(new ParkPointOverlay(streetInfo.parkPointList));
        }
    }
    
    /**
     * The level 0 mesh of size 1000 is always built; the level 1 mesh of size 900 is added only
     * with double-model support.
     */
    private StreetThumbTiles createFoothold(StreetInfo streetInfo) {
        // 确定那种模型
        int type = streetInfo.proj_type;
        // 两种精度
        ArrayList<MeshSource> adapterList = new ArrayList<MeshSource>();
        adapterList.add(getAdapter(type, 0, levelSizes[0], streetInfo));
        if (supportDoubleModel) {
            adapterList.add(getAdapter(type, 1, levelSizes[1], streetInfo));
        }
        return new StreetThumbTiles(streetInfo, adapterList);
    }

    private StreetThumbTiles findFoothold(String svid) {
        synchronized (footholds) {
            StreetThumbTiles target = null;
            // The loop does not stop at a match, so with duplicate svids the last one is returned.
            for (StreetThumbTiles f : footholds) {
                if (svid.equals(f.getStreetInfo().svid)) {
                    target = f;
                }
            }
            // Moving the hit to the tail keeps the list in least-recently-used order for eviction.
            if (target != null) {
                // 把找出来的放在表尾，最新使用的先迁移
                footholds.remove(target);
                footholds.add(target);
            }
            return target;
        }
    }

    private StreetThumbTiles addFoothold(StreetInfo streetInfo) {
        StreetThumbTiles foothold;
        synchronized (footholds) {
            // 创建新的街景
            foothold = createFoothold(streetInfo);
            footholds.add(foothold);
        }
        return foothold;
    }

    /**
     * Only the first StreetInfo seen for a key decides the mesh; later ones with the same key
     * reuse it.
     */
    private MeshSource getAdapter(int type, int level, int size, StreetInfo streetInfo) {
        int key = type * 10 + level;
        if (!adapterCache.containsKey(key)) {
            MeshSource modelAdapter = createAdapter(level, size, streetInfo);
            adapterCache.put(key, modelAdapter);
            return modelAdapter;
        }
        return adapterCache.get(key);
    }

    private MeshSource createAdapter(int level, int size, StreetInfo streetInfo) {
        ModelType modelType = getModelType(streetInfo);
        String[] levelInfos = null;
        int tileCol = 0;
        int tileRow = 0;
        int segment = 0;
        // Defaults before the level strings are read: cube 12 columns by 2 rows with segment 1,
        // sphere 8 by 4 with segment 2.
        switch (modelType) {
        case CUBE:
            levelInfos = new String[] { streetInfo.mclevel0, streetInfo.mclevel1 };
            tileCol = 12;
            tileRow = 2;
            segment = 1;
            break;
        case SPHERE:
            levelInfos = new String[] { streetInfo.mlevel0, streetInfo.mlevel1 };
            tileCol = 8;
            tileRow = 4;
            segment = 2;
            break;
        }
        // 命名的方式从表到里，level0:外，到level1:里
        String levelInfo = null;
        // Level 0 triples the segment and level 1 doubles it, so a cube gets 3 or 2 and a sphere 6
        // or 4.
        switch (level) {
        case 0:// 高精度
            segment *= 3;
            levelInfo = levelInfos[0];
            break;
        case 1:
            segment *= 2;
            levelInfo = levelInfos[1];
            break;
        }
        try {
            if (!StringUtil.isEmpty(levelInfo)) {
                // A string such as "2*12" splits into row 2 and column 12. Any parse error keeps
                // the defaults, but a failing row still keeps a column parsed just before it.
                String[] colRow = levelInfo.split("\\*");
                tileCol = Integer.parseInt(colRow[1]);
                tileRow = Integer.parseInt(colRow[0]);
            }
        } catch (Exception e) {
        }
        return ModelFactory.create(modelType, size, tileCol, tileRow, segment, segment);
    }

    /**
     * Picks level 1 at maximum zoom and level 0 otherwise, then dispatches 20; without
     * double-model support nothing happens.
     */
    private void onStreetRequested() {
        if(!supportDoubleModel){
            // 单级模型直接返回
            return;
        }
        if (StreetViewCamera.getInstance().isMaxZoom()) {
            setCurrentLevel(1);
        } else {
            setCurrentLevel(0);
        }
    	EventDispatcher.getInstance().dispatchEvent(20);
    }

    @Override
    public void onEvent(int what, final Object data) {
        switch (what) {
        case 11:
            onStreetRequested();
            break;
        case 14:
            Logger.info("EVENT_THUMB_READY");
        	// The thumb-ready foothold is applied on the handler thread rather than the
        	// dispatching one.
        	handler.post(new Runnable() {
				
				@Override
				public void run() {
					setFoothold((StreetThumbTiles) data);
				}
			});
            break;
        case 21:
            addIndoorEntranceOverlay((ArrayList<View>) data);
            break;
        case 22:
            addLinkPoiOverlay((ArrayList<View>) data);
            break;
        default:
            break;
        }
    }

    /**
     * A cached foothold is shown again directly, skipping the svid save and event 11 that
     * startStreet performs.
     */
    void restoreSvid(String lastSvid) {
        StreetThumbTiles lastFoothold = findFoothold(lastSvid);
        if (lastFoothold != null) {
            showFoothold(lastFoothold);
        } else {
            startStreet(lastSvid);
        }
    }
    
    public void saveSvid(String svid){
	    SharedPreferences sp = getPrefs();
		// commit writes synchronously; getSavedSvid reads the value back and returns an empty
		// string when none was saved.
		sp.edit().putString("svid", svid).commit();
    }
    /**
	 * 获取SharedPreferences中存储的svid
	 * 
	 * @return
	 */
    public String getSavedSvid(){
    	 SharedPreferences sp = getPrefs();
         return sp.getString("svid", "");
    }
    
	private SharedPreferences getPrefs() {
		// Depends on init having set the context.
		SharedPreferences sp = context.getSharedPreferences("soso_street_sp", Context.MODE_PRIVATE);
		return sp;
	}

    /**
     * Captures svid, pitch and yaw so restoreLastStreet and applyDirection can reapply them later.
     */
    public void saveCurrentState() {
        pendingSvid = getCurrentSvid();
        pendingPitch = StreetViewCamera.getInstance().getPitch();
        pendingYaw = StreetViewCamera.getInstance().getYaw();
    }
}
