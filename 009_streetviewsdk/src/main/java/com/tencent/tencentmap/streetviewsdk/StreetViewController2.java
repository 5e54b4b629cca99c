/*
 * A single shared controller owns the footholds, the thumbnail and overlay texture caches, the
 * overlays and a scene-list cache. startStreet reuses a cached foothold for an svid or downloads
 * and parses street info into a new one. showFoothold then dispatches event 13, and when that
 * foothold later dispatches event 14, onEvent posts setFoothold to the handler. setFoothold makes
 * the foothold current, rebuilds the overlays, posts the scenic name and applies the camera state.
 * init must run before any other call, because draw, startStreet and onEvent use the objects it
 * creates.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tencentmap.streetviewsdk.data.Point;
import com.tencent.tencentmap.streetviewsdk.data.Scene;
import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.streetviewsdk.overlay.EntranceOverlay;
import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;
import com.tencent.tencentmap.streetviewsdk.overlay.RoadOverlay2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;

/*
 * 驻脚点管理
 */
public class StreetViewController2 implements EventDispatcher.EventListener {

	// 各等级传给网格工厂的参数
	public static final int[] LEVEL_SIZES = { 1000, 900 };

	private static StreetViewController2 instance;
	private TextureCache thumbTexCache;// /< 缩略图纹理缓存
	private TextureCache overlayTexCache;// /< 覆盖物纹理缓存
	private OverlayManager overlay;
	/**
	 * Holds up to five SceneList entries keyed by scenic id, so revisiting a recent scenic area
	 * skips the scene download.
	 */
	private LruCache<String, SceneList> sceneCache;

	/**
	 * Keyed by projection * 10 + level, so every foothold with the same projection and level
	 * shares one data source.
	 */
	private HashMap<Integer, PanoramaDataSource> levelCache;// / 大图数据缓存表
	/**
	 * Kept oldest first: findFoothold moves a hit to the end and removeOldest drops index 0.
	 */
	private ArrayList<Foothold> footholds;// /< 已展示过的驻脚点记录
	private Foothold currentFoothold; // /< 当前的驻脚点
	/**
	 * Set by saveCameraState. applyCameraState clears it on reaching that svid, and restores the
	 * saved view only when the svid has no best direction.
	 */
	private String pendingSvid = null; // /< 上次浏览的街景id
	private float pendingHeading = 0;
	private float pendingPitch = 0;
	private Context context;

	/**
	 * When true, footholds get a second mesh group and updateVisibleLevel switches between the
	 * groups on zoom.
	 */
	private boolean dualLevel; // /< 是否启用双金字塔
	private Handler handler;

	private StreetViewController2() {
	}

	public static StreetViewController2 getInstance() {
		if (instance == null) {
			instance = new StreetViewController2();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		overlay = new OverlayManager();
		thumbTexCache = new TextureCache(150);
		overlayTexCache = new TextureCache(150);

		levelCache = new HashMap<Integer, PanoramaDataSource>();
		footholds = new ArrayList<Foothold>();

		sceneCache = new LruCache<String, SceneList>(5);
		// The Handler binds to the looper of the thread calling init, and setFoothold runs on that
		// thread.
		handler = new Handler();
		registerEvents();
	}

	/**
	 * Downloads are cancelled first so no callback adds to the footholds while they are being
	 * cleared. The caches are emptied rather than dropped, so init need not run again before
	 * reuse.
	 */
	public void destroy() {
		TileDownloader.getInstance().cancel();
		unregisterEvents();
		currentFoothold = null;
		pendingSvid = null;
		if (footholds != null) {
			synchronized (footholds) {
				for (Foothold foothold : footholds) {
					foothold.clearTiles();
				}
				footholds.clear();
			}
		}
		if (overlay != null) {
			synchronized (overlay) {
				overlay.clearOverlays();
				currentFoothold = null;
			}
		}
		if (levelCache != null) {
			levelCache.clear();
		}
		if (sceneCache != null) {
			sceneCache.evictAll();
		}
	}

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

	public void setDualLevel(boolean dualLevel) {
		this.dualLevel = dualLevel;
	}

	public static ModelType getMeshType(StreetInfo info) {
		// A non-empty mclevel0 selects the cube model, otherwise the sphere. The same choice
		// drives the thumbnail request and buildLevelData.
		if (!StringUtils.isEmpty(info.mclevel0)) {
			return ModelType.CUBE;
		}
		return ModelType.SPHERE;
	}

	void draw(GL10 gl) {
		if (currentFoothold != null) {
			currentFoothold.draw(gl, thumbTexCache);
		}
		if (thumbTexCache != null) {
			thumbTexCache.deleteTextures(gl);
		}
	}

	void drawOverlay(GL10 gl) {
		if (overlay != null && overlayTexCache != null) {
			overlay.drawOverlays(gl, overlayTexCache);
			overlayTexCache.deleteTextures(gl);
		}
	}

	boolean onTouchEvent(MotionEvent event) {
		if (overlay != null) {
			return overlay.dispatchTouch(event);
		}
		return false;
	}

	boolean onScrollEvent(float x, float y) {
		if (overlay != null) {
			return overlay.dispatchTap(x, y);
		}
		return false;
	}

	// 驻脚点多于一个时移除最旧的
	void removeOldest(GL10 gl) {
		synchronized (footholds) {
			// At least one foothold is always kept, and each call removes only the oldest.
			if (footholds.size() <= 1)
				return;
			Foothold first = footholds.remove(0);
			first.clearTiles();
		}
	}

	public void initTextures(GL10 gl) {
		thumbTexCache.recycle(gl);
		overlayTexCache.recycle(gl);
	}

	public String getCurrentSvid() {
		if (currentFoothold == null)
			return "";
		final StreetInfo info = currentFoothold.getInfo();
		if (info == null)
			return "";
		return info.svid;
	}

	public String getCurrentName() {
		if (currentFoothold == null)
			return "";
		final StreetInfo info = currentFoothold.getInfo();
		if (info == null)
			return "";
		String roadName = info.getRoadName();
		// A road name of "na", in any case, counts as no name.
		if (roadName.equalsIgnoreCase("na"))
			return "";
		return roadName;
	}

	public float getCurrentLevel() {
		if (currentFoothold != null)
			return currentFoothold.getInfo().getRoadWidth();
		// 5.0 is returned when there is no current foothold; otherwise the value is the current
		// road width.
		return 5.0f;
	}

	/**
	 * 设置街景高清网格的可见性
	 * 
	 * @param level
	 *            0-默认网格组可见 1-高清网格组可见
	 */
	private void applyLevel(int level) {
		if (currentFoothold != null) {
			currentFoothold.setVisibleLevel(level);
		}
	}

	public StreetInfo getCurrentInfo() {
		if (currentFoothold != null) {
			return currentFoothold.getInfo();
		}
		return null;
	}

	// ===============================================<对外api>===============================================
	/**
	 * 按svid定位到一个驻脚点
	 * 
	 * @param id
	 */
	public void startStreetBySvid(final String id) {
		startStreet(id, false);
	}

	/**
	 * 按svid定位到一个驻脚点内部接口 这里需要做两个处理 存本svid, 保证突然进程被干掉后, 可以恢复 先确保当前场景事件被回收完毕
	 * 
	 * @param id
	 */
	public void startStreet(final String id, boolean internal) {
		// A null or blank id is ignored, with no save, event or request.
		if (id == null || id.trim().length() == 0) {
			return;
		}
		
		//街景切换时通知客户端
		if (!internal && changeListener != null) {
			changeListener.onStreetViewPanoramaChange(id);
		}

		Logger.log("startStreetBySvid:" + id);

		StatManager.getInstance().countEvent("A_SV_E_S_F");
		// 本svid存入sp文件
		saveSvid(id);

		// 更新网格显隐
		EventDispatcher.getInstance().dispatchEvent(11);

		// 先做一波缓存查找
		Foothold foothold = findFoothold(id);
		if (foothold != null) {
			Logger.log("getFoothold from cache");
			showFoothold(foothold);
			return;
		}

		// 发送远程请求
		TileDownloader.getInstance().loadStreetInfo(id, new DataCallback() {
			@Override
			public boolean onInputStream(InputStream is) {
				StreetInfo info = (StreetInfo) new StreetInfoParser().parse(is);

				if (info == null) {

					Logger.warn("街景xml解析错误");
					EventDispatcher.getInstance().dispatchEvent(10);
					return false;
				}
				
				Foothold foothold = getOrCreateFoothold(info);
				showFoothold(foothold);
				return true;
			};

			@Override
			public void onException(Exception e) {
				e.printStackTrace();
				// Only a UrlLoadException is reported, as event 9 with its error code.
				if (e instanceof UrlLoadException) {
					Logger.warn("网络加载街景xml失败");

					UrlLoadException le = (UrlLoadException) e;
					EventDispatcher.getInstance().dispatchEvent(9, le.getErrorCode());
				}
			}

			@Override
			public boolean onData(byte[] data) {
				return onInputStream(new ByteArrayInputStream(data));
			}
		});

	}

	private void sendScenesMessage(SceneList sceneList) {
		Message msg = new Message();
		msg.what = 20;
		msg.obj = sceneList;
		StreetViewContainer.postMessage(msg);
	}

	private void sendSceneError(String scenicId) {
		// Removing the SceneList from the cache lets the next loadScenes for this id start a fresh
		// download instead of waiting on a failed loading state.
		sceneCache.remove(scenicId);
		Message msg = new Message();
		msg.what = 21;
		msg.obj = scenicId;
		StreetViewContainer.postMessage(msg);
	}

	private void onStreetInfo(StreetInfo info) {
		// When isScenicInvalid() is false, message 21 is posted and no scenes are loaded;
		// otherwise message 20 is posted first and loading starts.
		if (!info.isScenicInvalid()) {
			// 如果没有scenic id 说明没有周围场景
			StreetViewContainer.postMessage(21);
			return;
		}
		StreetViewContainer.postMessage(20);
		loadScenes(info.scenic_id, info.svid);
	}

	private void loadScenes(final String scenicId, final String svid) {
		SceneList sceneList = sceneCache.get(scenicId);
		if (sceneList == null) {
			sceneList = new SceneList();
			sceneCache.put(scenicId, sceneList);
		}
		// The three states are handled differently. A loaded list has its current index set to the
		// scene matching svid (-1 if none) and is posted. A loading list returns, because the
		// pending callback will post it. A new list starts a download.
		if (sceneList.isLoaded()) {
			Logger.warn("loadScenes from mem");

			// 已经下载过数据, 寻找当前的索引
			int currentIndex = -1;
			for (int i = 0; i < sceneList.size(); i++) {
				Scene scene = sceneList.getScene(i);
				if (scene.svid.equals(svid)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex != sceneList.getCurrentIndex()) {
				sceneList.setCurrentIndex(currentIndex);
			}
			sendScenesMessage(sceneList);
			return;
		} else if (sceneList.isLoading()) {
			Logger.warn("loadScenes is loading");
			return;
		} else {
			sceneList.markLoading();
			Logger.warn("loadScenes from loading");
			final SceneList loadingList = sceneList;
			TileDownloader.getInstance().loadScene(scenicId, new DataCallback() {

				@Override
				public boolean onInputStream(InputStream is) {
					try {
						ArrayList<Scene> scenes = StreetInfoParser.parseScenes(is);
						if (scenes != null) {
							loadingList.setScenes(scenes);
							// After setScenes the list is loaded, so this recursive call takes the
							// loaded branch, finds svid's index and posts the list.
							loadScenes(scenicId, svid);
						} else {
							sendSceneError(scenicId);
						}
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
						sendSceneError(scenicId);
						return false;
					}
				}

				@Override
				public void onException(Exception e) {
					sendSceneError(scenicId);
				}

				@Override
				public boolean onData(byte[] data) {
					return onInputStream(new ByteArrayInputStream(data));
				}
			});
		}
	}

	private void showFoothold(Foothold foothold) {
		// 处理场景信息
		onStreetInfo(foothold.getInfo());
		// 获取缩略图后才会显示
		EventDispatcher.getInstance().dispatchEvent(13, new Object[] { foothold, thumbTexCache });
	}

	/**
	 * 2D地图长按事件传递, 判断是否需要切换街景
	 * 
	 * @param p
	 */
	public void onPointSelected(Point p) {

		// There must be a current foothold, since getCurrentInfo() is dereferenced directly.
		double orix = getCurrentInfo().orix;
		double oriy = getCurrentInfo().oriy;

		// 目的地相对原点的角度
		double targetAngle = GeometryUtil.yawDegrees(orix, oriy, p.x, p.y);
		// 当前的观察角度
		float currentDegree = StreetViewCamera.getInstance().getBearing();
		// 判断当前长按位置是否在范围内
		if (!isWithinRange(targetAngle, currentDegree)) {
			EventDispatcher.getInstance().dispatchEvent(8);
			return;
		}

		// For example, a target at 100 degrees seen from a bearing of 70 gives a relative angle of
		// 30 and a minimap bearing of 330.
		double relativeAngle = targetAngle - currentDegree;
		// 目的地到原点的距离
		float destToOriDistance = (float) GeometryUtil.distance(p.x, p.y, orix, oriy);
		// 小地图旋转
		float bearing = (float) (360.0 - relativeAngle);
		EventDispatcher.getInstance().dispatchEvent(1, new float[] { destToOriDistance, bearing });
		// 切换驻脚点
		startStreetBySvid(p.svid);
	}

	private boolean isWithinRange(double targetAngle, double currentDegree) {
		// (目标角度 - 观察角度)<60
		if (GeometryUtil.foldAngle(targetAngle - currentDegree) > 60) {
			return false;
		}
		return true;
	}

	/**
	 * 回复到之前的复点位置
	 * 
	 * @return
	 */
	public boolean restoreStreet() {
		// 上次退出的位置
		if (!StringUtils.isEmpty(pendingSvid)) {
			startStreetBySvid(pendingSvid);
			return true;
		} else if (getCurrentInfo() != null && !StringUtils.isEmpty(getCurrentInfo().quit_svid)) {
			startStreetBySvid(getCurrentInfo().quit_svid);
			return true;
		}
		return false;
	}

	/**
	 * 设置当前驻脚点
	 * 
	 * @param foothold
	 */
	private void setFoothold(Foothold foothold) {
		if (footholds == null)
			return;

		synchronized (footholds) {
			// The current foothold is swapped and its overlays rebuilt under the footholds lock,
			// so removeOldest and findFoothold cannot interleave with the switch.
			currentFoothold = foothold;

			// 发送信息
			updateOverlay(currentFoothold.getInfo());
			postScenicName();
		}

		applyCameraState(foothold);

		EventDispatcher.getInstance().dispatchEvent(4);
	}

	private void applyCameraState(Foothold foothold) {
		StreetInfo info = foothold.getInfo();

		// A best direction takes priority. When it applies to the pending svid, the pending state
		// is discarded without being used.
		if (info.isScenicInvalid() && info.best_dir != -1) {
			// 应用当前驻脚点的最佳角度
			StreetViewCamera.getInstance().setBearing(info.best_dir);
			StreetViewCamera.getInstance().setTilt(info.best_pitch);
			if (info.svid.equals(pendingSvid)) {
				pendingSvid = null;
			}
		} else if (!StringUtils.isEmpty(pendingSvid) && info.svid.equals(pendingSvid)) {

			// 应用保存的视角状态
			StreetViewCamera.getInstance().setTilt(pendingPitch);
			StreetViewCamera.getInstance().setBearing(pendingHeading);
			pendingSvid = null;
		}
	}

	private void postScenicName() {
		StreetInfo info = getCurrentInfo();
		String scenicName;
		// The name falls back from scenic_name to the road name, and then to a fixed default when
		// both are empty.
		if (info != null && info.isScenicInvalid()) {
			scenicName = info.scenic_name;
		} else {
			scenicName = getCurrentName();
		}
		if (StringUtils.isEmpty(scenicName)) {
			scenicName = "腾讯地图";
		}
		EventDispatcher.getInstance().dispatchEvent(18, scenicName);
	}

	private void updateOverlay(StreetInfo info) {
		// The overlay list is cleared and refilled under its own lock, and message 18 or 19 is
		// posted only after the road overlays are added.
		synchronized (overlay) {
			overlay.clearOverlays();

			RoadOverlay2 locOverlay = new RoadOverlay2(info);
			overlay.addOverlay(locOverlay);

			RoadOverlay roadOverlay = new RoadOverlay(info.svid, info.forward_step, info.roadList, info.vpointList);
			overlay.addOverlay(roadOverlay);

			// 向框架发起加载覆盖物加载绘制流程请求
			EventDispatcher.getInstance().dispatchEvent(3, overlay);

			// 如有路口或者其他肯定需要在上面图层加载之后通知上层绘制
			postListMessages(info);
		}

	}

	private void postListMessages(StreetInfo info) {
		if (info.hasEntrances()) {
			Message msg = new Message();
			msg.what = 18;
			msg.obj = info.entranceList;
			StreetViewContainer.postMessage(msg);
		}
		if (info.hasLinkPois()) {
			Message msg = new Message();
			msg.what = 19;
			msg.obj = info.linkPoiList;
			StreetViewContainer.postMessage(msg);
		}
	}

	// 加载完列表通知图片就绪时, 监听事件设置锚点
	private void addEntranceOverlay(ArrayList<View> views) {
		if (currentFoothold == null) {
			return;
		}
		StreetInfo info = currentFoothold.getInfo();
		EntranceOverlay overlay = new EntranceOverlay(info.entranceList, views);
		this.overlay.addOverlay(overlay);
		overlay.populate();
	}

	// 加载完链接列表通知图片就绪时, 监听事件设置锚点
	private void addLinkOverlay(ArrayList<View> views) {
		if (currentFoothold == null) {
			return;
		}
		StreetInfo info = currentFoothold.getInfo();
		// Link POIs take precedence, and park points are added only when there are no link POIs.
		if (info.hasLinkPois()) {
			LinkPoiOverlay overlay = new LinkPoiOverlay(info.linkPoiList, views);
			this.overlay.addOverlay(overlay);
			overlay.populate();
		} else if (info.hasParkPoints()) {
			RoadOverlay.ParkOverlay overlay = new RoadOverlay.ParkOverlay(info.parkPointList);
			this.overlay.addOverlay(overlay);
		}
	}

	// ===============================================<特有数据>===============================================

	/**
	 * 根据街景信息创建驻脚点
	 * 
	 * @param si
	 * @return
	 */
	private Foothold createFoothold(StreetInfo si) {
		final int projId = si.proj_type;
		final ArrayList<PanoramaDataSource> dataSources = new ArrayList<PanoramaDataSource>();

		// Level 0 always comes first, so it becomes TileGroup index 0, the group that falls back
		// to the thumbnail texture.
		final PanoramaDataSource level0 = getLevelData(projId, 0, LEVEL_SIZES[0], si);
		dataSources.add(level0);
		if (dualLevel) {
			final PanoramaDataSource level1 = getLevelData(projId, 1, LEVEL_SIZES[1], si);
			dataSources.add(level1);
		}

		return new Foothold(si, dataSources);
	}

	private Foothold findFoothold(String svid) {
		synchronized (footholds) {
			Foothold result = null;
			// The whole list is scanned, so if an svid occurs more than once the last match wins.
			for (Foothold foothold : footholds) {
				if (svid.equals(foothold.getInfo().svid)) {
					result = foothold;
				}
			}
			if (result != null) {
				// 存在, 挪到队尾
				footholds.remove(result);
				footholds.add(result);
			}
			return result;
		}
	}

	private Foothold getOrCreateFoothold(StreetInfo info) {
		synchronized (footholds) {
			// 不存在, 创建驻脚点
			Foothold result = createFoothold(info);
			footholds.add(result);
			return result;
		}
	}

	// 如果未在缓存, 则从工厂生成后, 放入缓存cache
	private PanoramaDataSource getLevelData(int projection, int level, int tileCapacity, StreetInfo info) {
		 // 用于标记不同的球体
		int uniqIndex = projection * 10 + level;
		if (!levelCache.containsKey(uniqIndex)) {
			// 生成该数据
			PanoramaDataSource tile = buildLevelData(level, tileCapacity, info);
			levelCache.put(uniqIndex, tile);
			return tile;
		} else {
			return levelCache.get(uniqIndex);
		}
	}

	/**
	 * 构建等级金字塔数据
	 * 
	 * @param level
	 * @param tileCountInFactory
	 * @param si
	 * @return
	 */
	private PanoramaDataSource buildLevelData(int level, int tileCountInFactory, StreetInfo si) {
		// 分辨率缩放倍数
		int scale = 0;
		// 该原始分辨率, 是不会改变的
		int dftCol = 0;
		int dftRow = 0;
		// 根据当前的网格类型, 计算初始参数, 用于计算每一个tile在网格中的位置
		ModelType type = getMeshType(si);
		String[] levels = null;

		switch (type) {
		case SPHERE:
			// The default grid is 8 columns by 4 rows with base scale 2 for a sphere, and 12 by 2
			// with base scale 1 for a cube.
			levels = new String[] { si.mlevel0, si.mlevel1 };
			dftCol = 8;
			dftRow = 4;
			scale = 2;
			break;
		case CUBE:
			levels = new String[] { si.mclevel0, si.mclevel1 };
			dftCol = 12;
			dftRow = 2;
			scale = 1;
			break;
		}

		// 参数校正
		// 分辨率缩放, 根据金字塔等级来设置, 等级0倍数乘3, 等级1倍数乘2
		String levelStr = null;
		switch (level) {
		case 0:
			levelStr = levels[0];
			// The base scale is multiplied by 3 for level 0 and by 2 for level 1. A sphere at
			// level 0 gets scale 6, and a cube at level 1 gets scale 2.
			scale *= 3;
			break;
		case 1:
			levelStr = levels[1];
			scale *= 2;
			break;
		}
		int mRow = dftRow;
		int mCol = dftCol;
		try {
			// 1. 从配置中获取更精准的网络规模
			if (!StringUtils.isEmpty(levelStr)) {
				// The level string is rows*cols, so "4*8" gives 4 rows and 8 columns. Parse errors
				// are swallowed, leaving the defaults, or only the column if the row part fails.
				String[] seg = levelStr.split("\\*");
				mCol = Integer.parseInt(seg[1]);
				mRow = Integer.parseInt(seg[0]);
			}
		} catch (Exception e) {
		}

		// 由工厂生成网格数据
		return MeshFactory.create(type, tileCountInFactory, mCol, mRow, scale, scale);
	}

	/**
	 * 检查更新大图网格显隐
	 */
	private void updateVisibleLevel() {
		if (!dualLevel)
			return;
		// At maximum zoom both groups are shown; otherwise only group 0 is shown. Event 20 is
		// dispatched after either change.
		if (StreetViewCamera.getInstance().isMaxZoom()) {
			applyLevel(1);
		} else {
			applyLevel(0);
		}
		EventDispatcher.getInstance().dispatchEvent(20);
	}

	// ===============================================<事件监听>===============================================
	@Override
	public void onEvent(int eventType, final Object obj) {
		switch (eventType) {
		case 11:
			updateVisibleLevel();
			break;
		case 14:
			// 必须在主线程进行
			Logger.warn("EVENT_THUMB_READY");
			// The event arrives on the thumbnail callback's thread, so the switch is posted to the
			// Handler created in init.
			handler.post(new Runnable() {
				@Override
				public void run() {
					setFoothold((Foothold) obj);
				}
			});
			break;
		case 21:
			addEntranceOverlay((ArrayList<View>) obj);
			break;
		case 22:
			addLinkOverlay((ArrayList<View>) obj);
			break;
		}
	}

	void jumpToStreet(String svid) {
		// A cached hit skips saveSvid, event 11 and the change listener, which startStreet would
		// otherwise run.
		Foothold foothold = findFoothold(svid);
		if (foothold != null) {
			showFoothold(foothold);
		} else {
			startStreet(svid, true);
		}
	}

	// ===============================================<状态保存>===============================================
	/**
	 * 保存当前查看的街景ID
	 * 
	 * @param svid
	 */
	public void saveSvid(String svid) {
		// commit() writes synchronously, on every non-cached and cached switch through startStreet
		// alike.
		getPrefs().edit().putString("svid", svid).commit();
	}

	/**
	 * 获取上次查看的街景ID
	 */
	public String getSavedSvid() {
		return getPrefs().getString("svid", "");
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences("soso_street_sp", Context.MODE_PRIVATE);
	}

	public void saveCameraState() {
		// pendingSvid is "" when there is no current foothold.
		pendingSvid = getCurrentSvid();
		pendingPitch = StreetViewCamera.getInstance().getTilt();
		pendingHeading = StreetViewCamera.getInstance().getBearing();
	}

	public OverlayManager getOverlay() {
		return overlay;
	}
	public StreetViewPanoramaInfo getPanoramaInfo() {
		if (currentFoothold == null) {
			return null;
		}
		StreetInfo info = currentFoothold.getInfo();
		if (info == null) {
			return null;
		}
		// 坐标转换
		double lng = ProjectionUtil.metersToLng(ProjectionUtil.shiftX((int)info.x));
		double lat = ProjectionUtil.metersToLat(ProjectionUtil.shiftY((int)info.y));
		StreetViewPanoramaInfo panoInfo = new StreetViewPanoramaInfo(info.svid, lng, lat);
		return panoInfo;
	}

	/**
	 * Called only from startStreet when the switch is not internal.
	 */
	StreetViewPanorama.OnStreetViewPanoramaChangeListener changeListener = null;

	public void setChangeListener(StreetViewPanorama.OnStreetViewPanoramaChangeListener listener) {
		this.changeListener = listener;
	}
	
	
}
