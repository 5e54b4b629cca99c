/*
 * Hosts the OpenGL panorama view and stacks its overlays on top: a progress spinner, a logo, an
 * authentication-failure image, indoor entrance and link tags, a scene thumbnail gallery and a
 * scene-name label. Engine code reaches the UI through the static postMessage methods, which feed
 * one static Handler; EventDispatcher events arrive at onEvent, which queues render or retry
 * requests. Two daemon Timers drain those queues: one calls requestRender at most once per 16 ms
 * tick, the other reloads the saved svid every 10 s, up to five times. onResume builds the timers
 * and registers listeners, onPause undoes both, and onDestory resets the engine-wide singletons
 * and clears the static context and handler.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.tencentmap.streetviewsdk.data.EntranceInfo;
import com.tencent.tencentmap.streetviewsdk.data.LinkStreetPoi;
import com.tencent.tencentmap.streetviewsdk.data.Scene;
import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Touches reach the renderer through onTouch, and engine events reach the UI through onEvent; both
 * are wired up only after construction.
 */
public class StreetViewContainer extends FrameLayout implements View.OnTouchListener,
		EventDispatcher.EventListener {
	/**
	 * SharedPreferences name
	 */
	public static final String SHARED_PREFRENCES_NAME = "soso_street_sp";

	/**
	 * sdk上下文。
	 */
	private static Context sContext;

	/**
	 * 搜搜全景渲染视图。
	 */
	private StreetGLView mStreetView;

	/**
	 * 渲染领域
	 */
	private StreetViewRenderer mWorld;

	/**
	 * 渲染帧率
	 */
	private static final int FPS = 60;

	/**
	 * 进度条。
	 */
	private View mProgressBar;

	/**
	 * logo标志
	 */
	private ImageView mSosoLogo;

	/**
	 * 认证失败提示
	 */
	private ImageView authFail;

	/**
	 * 消息线程Handler。
	 */
	private static Handler sHandler;// 消息处理。

	// 渲染帧率控制
	private LinkedList<Message> mRenderMsgQueen;// 消息队列。

	/**
	 * Non-null only between onResume and onPause; onResume reads a non-null value as "already
	 * running".
	 */
	private Timer mRenderTimer;// 渲染requestRender()的控制。

	// 网络重试
	private LinkedList<Message> mNetRetryMsgQueen;

	/**
	 * Once netRetryCount reaches this, failures are no longer queued for retry and the observer's
	 * error callback is called instead.
	 */
	private static final int netRetryMax = 5;// 一次操作的网络重试最大次数。

	/**
	 * Reset by startStreet and by event 3. Every network or parse failure that is queued adds one,
	 * and events 9 and 10 share this counter.
	 */
	private int netRetryCount = 0;// 重试控制计数。

	/**
	 * The retry timer's period: all failures queued within one 10 s window lead to a single
	 * reload.
	 */
	public static final long NET_RETRY_PERIOD = 10000;// 重试控制，毫秒。

	private Timer mNetRetryTimer;

	/**
	 * 全景回调监听器
	 */
	private StreetViewListener2 mStreetViewObserver;

	/**
	 * Stays invisible. Its child views are handed to the overlay code through event 21 rather than
	 * being shown here.
	 */
	private FrameLayout mIndoorEntranceContainer;

	/**
	 * Holds the same views that are added to the entrance container, and is sent as the payload of
	 * event 21.
	 */
	private ArrayList<View> mIndoorEntranceViews;

	/**
	 * Stays invisible. Its child views are handed to the overlay code through event 22.
	 */
	private FrameLayout mIndoorLinkPoiContainer;

	/**
	 * Payload of event 22. It is rebuilt on every message 19.
	 */
	private ArrayList<View> mIndoorLinkPoiViews;

	private AdapterScrollView mGallery;

	/**
	 * Combined with mGallery.hasChildren() to decide whether the gallery is visible; the logo
	 * always takes the opposite visibility.
	 */
	private boolean mGalleryEnabled = true;

	private GalleryAdapter mGalleryAdapter;

	private TextView mSceneNameTv;

	/**
	 * The scene name is shown only when this flag is set and the label text is non-empty.
	 */
	private boolean mScenceNameEnabled = true;

	/**
	 * 构造函数。
	 * 
	 * @param context
	 *            上下文
	 */
	public StreetViewContainer(Context context, AttributeSet attr) {
		super(context, attr);

		// The application context is stored before the helpers below are created, because they may
		// read it.
		AppContextHolder.context = context.getApplicationContext();

		// Static, so each new container replaces the context that the engine helpers and the
		// gallery adapter use.
		sContext = context;

		// Views must exist before init: buildOurWorld attaches the renderer to mStreetView, and
		// onResume calls mStreetView.onResume.
		initViews(context);

		init();
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The constructor has started mWorld, so touches may reach it from the first layout on.
		if (changed) {
			// --处理触屏事件
			setOnTouchListener(this);
		}
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Pausing first cancels the timers and removes the listeners, so nothing posts to the
		// handler after onDestory nulls it. init runs only from the constructor, so reattaching
		// this same instance does not set the singletons up again.
		onPause();
		onDestory();
	}

	/**
	 * 初始化
	 */
	private void init() {

		// The controller gets the activity context rather than the application context.
		StreetViewController2.getInstance().init(sContext);

		// 设置渲染类的图片比例
		StreetViewCamera.getInstance().setPixelsPerUnit(
				getResources().getDisplayMetrics().density);
		// 创建渲染领域
		buildOurWorld();
		// 创建handler
		buildHandler();

		// 统计
		StatManager.getInstance().init();

		// 提交验证
		ApiKeyAuth.getInstance().checkKey();

		// Resumed here, not at the first layout: an app may start a panorama as soon as it has the
		// view, and that load's events need the listeners and timers.
		onResume();
	}

	/**
	 * 初始化view相关
	 * 
	 * @param context
	 *            相关上下文
	 */
	private void initViews(Context context) {

		mStreetView = new StreetGLView(context);

		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(View.INVISIBLE);

		mSosoLogo = new ImageView(context);
		// Picks the high-density logo asset on hdpi screens, and the normal asset otherwise.
		if (ByteUtils.isHdpi()) {
			mSosoLogo.setImageBitmap(AssetImageLoader.getInstance()
					.decodeAsset("street_logo_hdpi.png"));
		} else {
			mSosoLogo.setImageBitmap(AssetImageLoader.getInstance()
					.decodeAsset("street_logo.png"));
		}

		authFail = new ImageView(context);
		// Placeholder image of 500 x 300 pixels. It stays hidden until message 30 arrives.
		authFail.setImageBitmap(BitmapUtils.createErrorBitmap(500, 300));
		authFail.setVisibility(View.INVISIBLE);

		mIndoorEntranceContainer = new FrameLayout(context);
		mIndoorEntranceContainer.setVisibility(View.INVISIBLE);
		mIndoorEntranceViews = new ArrayList<View>();

		mIndoorLinkPoiContainer = new FrameLayout(context);
		mIndoorLinkPoiContainer.setVisibility(View.INVISIBLE);
		mIndoorLinkPoiViews = new ArrayList<View>();

		mGallery = new AdapterScrollView(context);
		mGallery.setVisibility(View.INVISIBLE);
		mGalleryAdapter = new GalleryAdapter(context);
		mGallery.setAdapter(mGalleryAdapter);

		mSceneNameTv = new TextView(context);
		mSceneNameTv.setVisibility(View.INVISIBLE);
		// ARGB 0x88000000 is black at about 53% opacity, behind white text at size 8.
		mSceneNameTv.setBackgroundColor(0x88000000);
		mSceneNameTv.setTextColor(0xFFFFFFFF);
		mSceneNameTv.setTextSize(8);

		int padding = ByteUtils.dipToPx(context, 2);
		mSceneNameTv.setPadding(padding, padding, padding, padding);
		mSceneNameTv.setGravity(Gravity.CENTER);

		initLayoutPar();
	}

	/**
	 * 初始化视图布局
	 */
	private void initLayoutPar() {
		// FrameLayout draws children in the order they are added, so the GL view goes first and
		// every later view is drawn over it.
		LayoutParams streetViewLayoutParam = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		streetViewLayoutParam.height = LayoutParams.MATCH_PARENT;
		streetViewLayoutParam.width = LayoutParams.MATCH_PARENT;
		addView(mStreetView, streetViewLayoutParam);

		LayoutParams centerLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		centerLayoutParam.height = LayoutParams.WRAP_CONTENT;
		centerLayoutParam.width = LayoutParams.WRAP_CONTENT;
		centerLayoutParam.gravity = Gravity.CENTER;
		// The progress bar and the failure image share one centered params object, so both sit in
		// the middle of the container.
		addView(mProgressBar, centerLayoutParam);
		addView(authFail, centerLayoutParam);

		LayoutParams logoLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);

		logoLayoutParam.height = LayoutParams.WRAP_CONTENT;
		logoLayoutParam.width = LayoutParams.WRAP_CONTENT;
		logoLayoutParam.gravity = Gravity.LEFT | Gravity.BOTTOM;
		addView(mSosoLogo, logoLayoutParam);

		LayoutParams entranceLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		entranceLayoutParam.height = LayoutParams.WRAP_CONTENT;
		entranceLayoutParam.width = LayoutParams.WRAP_CONTENT;
		addView(mIndoorEntranceContainer, entranceLayoutParam);

		LayoutParams indoorLinkLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		indoorLinkLayoutParam.height = LayoutParams.WRAP_CONTENT;
		indoorLinkLayoutParam.width = LayoutParams.WRAP_CONTENT;
		addView(mIndoorLinkPoiContainer, indoorLinkLayoutParam);

		// The 62 dp height matches the size styleImageView gives the current thumbnail, so the
		// enlarged item still fits; a 12 dp bottom margin lifts the strip off the edge.
		LayoutParams galleryLayoutParam = new LayoutParams(
				LayoutParams.WRAP_CONTENT, ByteUtils.dipToPx(sContext, 62),
				Gravity.LEFT | Gravity.BOTTOM);
		galleryLayoutParam.height = ByteUtils.dipToPx(sContext, 62);
		galleryLayoutParam.width = LayoutParams.WRAP_CONTENT;
		galleryLayoutParam.gravity = Gravity.LEFT | Gravity.BOTTOM;
		galleryLayoutParam.bottomMargin = ByteUtils.dipToPx(sContext, 12);
		mGallery.setHorizontalScrollBarEnabled(false);
		mGallery.setPadding(ByteUtils.dipToPx(sContext, 6), 0,
				ByteUtils.dipToPx(sContext, 6), 0);
		addView(mGallery, galleryLayoutParam);

		LayoutParams sceneNameLayoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);

		sceneNameLayoutParam.height = LayoutParams.WRAP_CONTENT;
		sceneNameLayoutParam.width = LayoutParams.WRAP_CONTENT;
		sceneNameLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
		sceneNameLayoutParam.leftMargin = ByteUtils.dipToPx(sContext, 6);
		sceneNameLayoutParam.topMargin = ByteUtils.dipToPx(sContext, 6);
		addView(mSceneNameTv, sceneNameLayoutParam);
	}

	/**
	 * 创建全景渲染世界。
	 */
	private void buildOurWorld() {
		mWorld = new StreetViewRenderer();
		mStreetView.setRenderer(mWorld);

		// In dirty mode a frame is drawn only after requestRender, which only the render timer
		// calls.
		mStreetView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		// 处理键盘事件
		mStreetView.setOnKeyListener(mWorld);
	}

	/**
	 * 创建主线程handler，使用handler通讯。
	 */
	private void buildHandler() {
		// The Handler is created without a Looper argument, so it binds to the thread that builds
		// the container, normally the UI thread. That makes every view change in handleMessage run
		// on that thread.
		sHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// 显示进度条
					Logger.log("显示progressBar");
					mProgressBar.setVisibility(View.VISIBLE);
					break;

				case 2:// 关闭进度条
					Logger.log("关闭progressBar MSG_PROGRESSBAR_CLOSE");
					mProgressBar.setVisibility(View.GONE);
					break;

				// Not drawn here. The message is only queued so the render timer can merge bursts:
				// ten render requests arriving within one 16 ms tick produce one requestRender.
				case 4:// 请求渲染
					synchronized (mRenderMsgQueen) {
						mRenderMsgQueen.add(msg);
					}
					break;
					
				case 30:// 认证失败
					authFail.setVisibility(View.VISIBLE);
					break;

				case 17:// 街景加载完成
					if (mStreetViewObserver != null) {
						mStreetViewObserver.onStreetLoaded();
					}
					break;
				case 18:// 设置室内入口标题
					// The payload is cast without a check; the sender must put an ArrayList of
					// EntranceInfo in obj.
					setIndoorEntranceTitle((ArrayList<EntranceInfo>) msg.obj);
					break;
				case 19:// 设置室内出入口
					setIndoorLinkPoi((ArrayList<LinkStreetPoi>) msg.obj);
					break;
				case 20:// 设置场景列表数据
					SceneList sceneList = (SceneList) msg.obj;
					// A null or empty list only clears the label text. Gallery, logo and label
					// visibility are left as they were.
					if (sceneList == null || sceneList.size() < 1) {
						mSceneNameTv.setText("");
					} else {
						// setData repopulates the gallery first, so the hasChildren checks below
						// see the new list.
						mGalleryAdapter.setData(sceneList);
						mGallery.setVisibility(mGalleryEnabled
								&& mGallery.hasChildren() ? View.VISIBLE
								: View.INVISIBLE);
						mSosoLogo.setVisibility(mGalleryEnabled
								&& mGallery.hasChildren() ? View.INVISIBLE
								: View.VISIBLE);
						// The label is shown only when a current scene exists and name display is
						// enabled.
						Scene scene = sceneList.getCurrentScene();
						if (scene != null) {
							mSceneNameTv.setVisibility(mScenceNameEnabled ? View.VISIBLE
									: View.INVISIBLE);
							mSceneNameTv.setText(scene.name);
						} else {
							mSceneNameTv.setVisibility(View.INVISIBLE);
						}
					}
					break;
				case 21:// 清除场景列表
					// Does nothing if the gallery itself is not visible, so the scene name and
					// logo keep their state in that case.
					if (mGallery.getVisibility() != View.VISIBLE) {
						break;
					}

					mGallery.setVisibility(View.GONE);
					mGallery.removeChildren();
					mSceneNameTv.setText("");
					mSceneNameTv.setVisibility(View.GONE);
					mSosoLogo.setVisibility(View.VISIBLE);
					break;
				case 22:// 更新场景列表或场景名称的显示状态
					// obj 0 refreshes gallery and logo visibility, and obj 1 refreshes the scene
					// label. Any other value, or null, changes nothing.
					Integer updateType = (Integer) msg.obj;
					if (updateType != null) {
						if (0 == updateType
								.intValue()) {
							mGallery.setVisibility(mGalleryEnabled
									&& mGallery.hasChildren() ? View.VISIBLE
									: View.INVISIBLE);
							mSosoLogo.setVisibility(mGalleryEnabled
									&& mGallery.hasChildren() ? View.INVISIBLE
									: View.VISIBLE);
						} else if (1 == updateType
								.intValue()) {
							mSceneNameTv
									.setVisibility(mScenceNameEnabled
											&& !TextUtils.isEmpty(mSceneNameTv
													.getText()) ? View.VISIBLE
											: View.INVISIBLE);
						}

					}
					break;

				default:
					break;
				}
			}

		};
	}

	/**
	 * 渲染刷新处理
	 */
	private void buildRenderTimer() {
		// A new queue is created on each resume; handleMessage case 4 and the timer task both lock
		// on it.
		mRenderMsgQueen = new LinkedList<Message>();

		mRenderTimer = new Timer(true);
		// Timer(true) runs on a daemon thread. 1000 / FPS is integer division, 1000 / 60 = 16 ms,
		// with the first run after 500 ms.
		mRenderTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (mRenderMsgQueen) {
					if (!mRenderMsgQueen.isEmpty()) {
						// Called from the timer thread. GLSurfaceView.requestRender may be called
						// from any thread.
						mStreetView.requestRender();
						mRenderMsgQueen.clear();
					}
				}
			}
		}, 500, 1000 / FPS);
	}

	private void buildNetRetryTimer() {
		mNetRetryMsgQueen = new LinkedList<Message>();

		mNetRetryTimer = new Timer(true);
		// First check after 100 ms, then every 10000 ms. Only whether the queue is empty matters;
		// the error objects stored in it are never read.
		mNetRetryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (mNetRetryMsgQueen) {
					if (!mNetRetryMsgQueen.isEmpty()) {
						netRetry();
						mNetRetryMsgQueen.clear();
					}
				}
			}
		}, 100, NET_RETRY_PERIOD);
	}

	/**
	 * Runs on the retry timer thread. It shows the spinner through the handler and reloads the
	 * svid last saved in the controller.
	 */
	private void netRetry() {
		Logger.log("重试网络连接");

		// 如果显示进度条，则继续显示进度条。
		postMessage(1);

		String svid = getLastSvid();
		StreetViewController2.getInstance().jumpToStreet(svid);

	}

	/**
	 * 开始加载全景，主要用于跳转
	 * 
	 * @param svid
	 *            全景svid
	 */
	public void startStreet(String svid) {
		// 保存svid
		saveLastSvid(svid);

		// 跳转全景处理
		startStreet();
	}

	/**
	 * 开始加载全景
	 */
	public void startStreet() {
		// 检查双net
		checkNet();

		// 进度条亮！
		postMessage(1);

		// Read back from the controller, so the id saved above, or the earlier one, is what gets
		// loaded.
		String svid = getLastSvid();

		// 重置网络重试计数
		netRetryCount = 0;

		StreetViewController2.getInstance().startStreetBySvid(svid);
	}

	/**
	 * 检查双net
	 */
	private void checkNet() {
		// 双net。
		int netType = NetworkUtils.getNetworkType(getContext());
		boolean isDualNet = false;
		switch (netType) {
		// Only network type 5 turns dual level on; every other type turns it off.
		case 5:
			isDualNet = true;
			break;
		default:
			break;
		}
		StreetViewController2.getInstance().setDualLevel(isDualNet);
	}

	/**
	 * 处理触屏事件
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed while the spinner is on screen, so the
		// panorama cannot be dragged during a load.
		if (isLoading()) {
			return false;
		}

		return mWorld.onTouch(v, event);
	}

	/**
	 * 绘制恢复
	 */
	public void onResume() {
		// Already resumed: the timers and listeners are still active.
		if (mRenderTimer != null) {
			return;
		}

		// 事件注册
		registerEventListener();

		// 启动两个timer.
		buildRenderTimer();
		buildNetRetryTimer();

		if (mWorld != null) {
			mWorld.start();
		}

		mStreetView.onResume();
	}

	/**
	 * 绘制暂停
	 */
	public void onPause() {

		// cancel two timer.
		mStreetView.onPause();
		if (mWorld != null) {
			mWorld.stop();
		}
		if (mRenderTimer != null) {
			mRenderTimer.cancel();
			mRenderTimer = null;
		}

		if (mNetRetryTimer != null) {
			mNetRetryTimer.cancel();
			mNetRetryTimer = null;
		}

		// Hiding the spinner also makes isLoading false, so touches work again after a resume.
		mProgressBar.setVisibility(View.GONE);

		// 事件解除注册
		removeEventListenr();
	}

	/**
	 * 销毁对象。
	 */
	public void onDestory() {

		// 先保存最后一次的统计信息。
		StatManager.getInstance().save();

		// Null checks cover a container whose timers were never built, since the queues are
		// created together with them.
		if (mRenderMsgQueen != null) {
			mRenderMsgQueen.clear();
		}
		if (mNetRetryMsgQueen != null) {
			mNetRetryMsgQueen.clear();
		}

		// 单例：事件派遣中心销毁
		EventDispatcher.getInstance().destroy();

		// 单例：相机销毁
		StreetViewCamera.getInstance().reset();

		// 单例：控制器销毁
		StreetViewController2.getInstance().destroy();

		// 单例：统计器
		StatManager.getInstance().reset();

		// 单例：图片加载及缓存器销毁
		AssetImageLoader.getInstance().release();

		// 单例：图片下载与磁盘缓存销毁
		TileDownloader.getInstance().destroy();

		// From here on every static postMessage returns without sending, and the enable setters
		// only store their flag.
		sHandler = null;
		sContext = null;
	}

	/**
	 * 发送消息
	 * 
	 * @param msgId
	 *            消息id
	 */
	public static void postMessage(int msgId) {
		// Sends at once, with no delay and no payload.
		postMessage(msgId, 0);
	}

	/**
	 * 发送消息
	 * 
	 * @param msg
	 *            相关消息
	 */
	public static void postMessage(Message msg) {
		postMessage(msg, 0);
	}

	/**
	 * 发送特定的消息
	 * 
	 * @param msg
	 *            相关消息
	 * @param delayMillis
	 *            延迟时间
	 */
	public static void postMessage(Message msg, long delayMillis) {
		// Messages sent before a handler exists or after onDestory are dropped, not queued.
		if (sHandler == null) {
			return;
		}

		sHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * 发送消息，构造消息，并设置延迟时间。
	 * 
	 * @param msgId
	 *            消息id
	 * @param delayMillis
	 *            延迟时间
	 */
	public static void postMessage(int msgId, long delayMillis) {
		// A fresh Message is built for each call rather than taken from the pool, so callers
		// cannot reuse a recycled one.
		Message msg = new Message();
		msg.what = msgId;
		postMessage(msg, delayMillis);
	}

	/**
	 * 获取世界渲染类
	 * 
	 * @return
	 */
	public StreetViewRenderer getWorld() {
		return mWorld;
	}

	// 事件注册、解除注册。
	@Override
	public void onEvent(int eventId, Object msg) {
		switch (eventId) {
		case 20:// 当前街景解析完成，请求渲染
			// Only marks a render as pending. The frame is drawn at the render timer's next 16 ms
			// tick.
			postMessage(4);
			break;

		case 9:// 网络错误

			Logger.log("streetView onEvent netError");
			// Example: failures 1 to 5 each queue a retry and raise the count to 5; failure 6
			// hides the spinner and calls onNetException.
			if (netRetryCount < netRetryMax) {
				synchronized (mNetRetryMsgQueen) {
					Message netRetryMsg = new Message();
					netRetryMsg.obj = msg;
					mNetRetryMsgQueen.add(netRetryMsg);
					netRetryCount++;
				}
			} else {
				postMessage(2);
				if (mStreetViewObserver != null) {
					mStreetViewObserver.onNetException();
				}
			}
			break;

		case 10:// 请求或解析错误
			// The same budget as event 9, but the last failure reports onParserException instead.
			if (netRetryCount < netRetryMax) {
				synchronized (mNetRetryMsgQueen) {
					Message netRetryMsg = new Message();
					netRetryMsg.obj = msg;
					mNetRetryMsgQueen.add(netRetryMsg);
					netRetryCount++;
				}
			} else {
				postMessage(2);
				if (mStreetViewObserver != null) {
					mStreetViewObserver.onParserException();
				}
			}
			break;

		case 3:// 街景小覆盖物请求结束事件
			if (mStreetViewObserver != null) {
				mStreetViewObserver.onLoadOverlay((OverlayManager) msg);
			}
			// A completed overlay load counts as success, so the next failure starts again with
			// five retries.
			netRetryCount = 0;
			break;

		default:
			break;
		}

	}

	/**
	 * 保存svid
	 * 
	 * @param svid
	 *            全景svid
	 */
	public static void saveLastSvid(String svid) {
		// Empty ids are ignored, so the controller keeps the last real svid.
		if (StringUtils.isEmpty(svid)) {
			return;
		}

		StreetViewController2.getInstance().saveSvid(svid);
	}

	/**
	 * 获取最后一次的svid
	 * 
	 * @return
	 */
	public static String getLastSvid() {
		return StreetViewController2.getInstance().getSavedSvid();
	}

	/**
	 * 获取视图的上下文
	 * 
	 * @return
	 */
	public static Context getViewContext() {
		return sContext;
	}

	/**
	 * Makes another view (007's StreetView) the one whose context the engine's helpers read and
	 * whose handler its messages reach, as a container does when it is constructed.
	 */
	static void attachView(Context context, Handler handler) {
		sContext = context;
		sHandler = handler;
	}

	/**
	 * 设置全景回调监听器
	 * 
	 * @param observer
	 */
	public void setStreetViewObserver(StreetViewListener2 observer) {
		mStreetViewObserver = observer;
	}

	/**
	 * 判断是否加载中
	 * 
	 * @return
	 */
	private boolean isLoading() {
		if (mProgressBar == null) {
			return false;
		}

		// isShown is true only if the bar and every ancestor are visible, so a detached container
		// never counts as loading.
		return mProgressBar.isShown();
	}

	/**
	 * 注册事件回调器
	 */
	private void registerEventListener() {

		// These four ids must match removeEventListenr and the cases in onEvent.
		EventDispatcher.getInstance().addListener(
				10, this);
		EventDispatcher.getInstance().addListener(
				20, this);
		EventDispatcher.getInstance().addListener(
				9, this);
		EventDispatcher.getInstance().addListener(
				3, this);
	}

	/**
	 * 解除注册事件回调器
	 */
	private void removeEventListenr() {
		EventDispatcher.getInstance().removeListener(
				10, this);
		EventDispatcher.getInstance().removeListener(
				20, this);
		EventDispatcher.getInstance().removeListener(
				9, this);
		EventDispatcher.getInstance().removeListener(
				3, this);
	}

	/**
	 * 设置入口标题
	 * 
	 * @param list
	 *            相关入口信息
	 */
	private void setIndoorEntranceTitle(ArrayList<EntranceInfo> list) {
		// Old tags are dropped before new ones are built, so a repeated message 18 does not stack
		// views.
		mIndoorEntranceContainer.removeAllViews();
		mIndoorEntranceViews.clear();

		// At most three entrances get a tag: a list of five produces views for the first three
		// only.
		for (int i = 0; i < Math.min(3, list.size()); i++) {
			View view = createEntranceView(list.get(i));
			mIndoorEntranceViews.add(view);
		}

		// 把view传到overlay
		mIndoorEntranceContainer.post(new Runnable() {

			@Override
			public void run() {
				EventDispatcher.getInstance().dispatchEvent(
						21,
						mIndoorEntranceViews);
			}
		});
	}

	/**
	 * 创建入口视图信息
	 * 
	 * @param entranceInfo
	 *            入口信息
	 * @return
	 */
	private View createEntranceView(EntranceInfo entranceInfo) {
		// 整个布局
		LinearLayout entranceLayout = new LinearLayout(sContext);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;

		entranceLayout.setOrientation(LinearLayout.HORIZONTAL);
		entranceLayout.setBackgroundDrawable(ByteUtils
				.toDrawable(AssetImageLoader.getInstance().decodeAsset(
						"street_poi_tips_bg.9.png")));

		// icon
		ImageView icon = new ImageView(sContext);
		icon
				.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
						"ic_streetscape.png"));
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		iconLayoutParams.leftMargin = ByteUtils.dipToPx(sContext, 2);

		// 文字
		TextView tv = new TextView(sContext);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.gravity = Gravity.CENTER_VERTICAL;
		tvParams.leftMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.rightMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.topMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.bottomMargin = ByteUtils.dipToPx(sContext, 5);
		tv.setText(entranceInfo.name);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(10);

		// 箭头
		ImageView arrow = new ImageView(sContext);
		arrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"street_poi_tips_arrow.png"));
		LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		// 按顺序组合
		entranceLayout.addView(icon, iconLayoutParams);
		entranceLayout.addView(tv, tvParams);
		entranceLayout.addView(arrow, arrowLayoutParams);

		// 最后放到container中
		mIndoorEntranceContainer.addView(entranceLayout, layoutParams);
		return entranceLayout;
	}

	/**
	 * 设置进出室内的标签
	 * 
	 * @param list
	 *            室内进出相关信息
	 */
	private void setIndoorLinkPoi(ArrayList<LinkStreetPoi> list) {
		mIndoorLinkPoiContainer.removeAllViews();
		mIndoorLinkPoiViews.clear();

		// Unlike the entrance tags, every link POI in the list gets a view.
		for (int i = 0; i < list.size(); i++) {
			View view = createIndoorLinkView(list.get(i));
			mIndoorLinkPoiViews.add(view);
		}

		// 把view传到overlay
		mIndoorLinkPoiContainer.post(new Runnable() {

			@Override
			public void run() {
				EventDispatcher.getInstance().dispatchEvent(
						22,
						mIndoorLinkPoiViews);
			}
		});
	}

	/**
	 * 创建出入口views
	 * 
	 * @param poi
	 *            出入口poi
	 * @return
	 */
	private View createIndoorLinkView(LinkStreetPoi poi) {
		// 整个布局
		LinearLayout linkPoiLayout = new LinearLayout(sContext);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		linkPoiLayout.setOrientation(LinearLayout.VERTICAL);

		// 组合的view
		LinearLayout entranceLayout = new LinearLayout(sContext);
		LayoutParams entranceLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		entranceLayoutParams.height = LayoutParams.WRAP_CONTENT;
		entranceLayoutParams.width = LayoutParams.WRAP_CONTENT;
		entranceLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		entranceLayoutParams.bottomMargin = ByteUtils.dipToPx(sContext, 8);

		entranceLayout.setOrientation(LinearLayout.HORIZONTAL);
		entranceLayout.setBackgroundDrawable(ByteUtils
				.toDrawable(AssetImageLoader.getInstance().decodeAsset(
						"street_poi_tips_bg.9.png")));

		// icon
		ImageView icon = new ImageView(sContext);
		icon
				.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
						"ic_streetscape.png"));
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		iconLayoutParams.leftMargin = ByteUtils.dipToPx(sContext, 2);

		// 文字
		TextView tv = new TextView(sContext);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvParams.gravity = Gravity.CENTER_VERTICAL;
		tvParams.leftMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.rightMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.topMargin = ByteUtils.dipToPx(sContext, 5);
		tvParams.bottomMargin = ByteUtils.dipToPx(sContext, 5);
		tv.setText(poi.name);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(10);

		// 箭头
		ImageView arrow = new ImageView(sContext);
		arrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"street_poi_tips_arrow.png"));
		LinearLayout.LayoutParams arrowLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		// 按顺序组合
		entranceLayout.addView(icon, iconLayoutParams);
		entranceLayout.addView(tv, tvParams);
		entranceLayout.addView(arrow, arrowLayoutParams);

		linkPoiLayout.addView(entranceLayout, entranceLayoutParams);

		// 小箭头
		ImageView pointArrow = new ImageView(sContext);
		pointArrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"ic_arrow.png"));
		linkPoiLayout.addView(pointArrow);

		// 最后放到container中
		mIndoorLinkPoiContainer.addView(linkPoiLayout);
		return linkPoiLayout;
	}

	/**
	 * 室内出入口的点击事件处理
	 */
	private void moveToExitSvid() {
		// The spinner is shown only when restoreStreet returns true, and hidden otherwise.
		if (!StreetViewController2.getInstance().restoreStreet()) {
			mProgressBar.setVisibility(View.GONE);
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set whether street gallery is visible.
	 * 
	 * @param enabled
	 */
	public void setStreetGalleryEnabled(boolean enabled) {
		// The flag is stored even when the handler is gone; the next message 20 or 22 applies it.
		mGalleryEnabled = enabled;

		if (sHandler == null) {
			return;
		}

		// 更新场景列表的显示状态
		Message msg = sHandler.obtainMessage(
				22,
				0);
		sHandler.sendMessage(msg);
	}

	/**
	 * Get whether street gallery is visible.
	 * 
	 * @return
	 */
	public boolean isStreetGalleryEnabled() {
		return mGalleryEnabled;
	}

	/**
	 * Set whether scene name is visible.
	 * 
	 * @param enabled
	 */
	public void setScenceNameEnabled(boolean enabled) {
		mScenceNameEnabled = enabled;

		if (sHandler == null) {
			return;
		}

		// 更新场景名称的显示状态
		Message msg = sHandler.obtainMessage(
				22,
				1);
		sHandler.sendMessage(msg);
	}

	/**
	 * Get whether scene name is visible.
	 * 
	 * @return
	 */
	public boolean isScenceNameEnabled() {
		return mScenceNameEnabled;
	}

	/**
	 * Position 0 is the exit button and position n shows scene n - 1. It also handles clicks for
	 * the gallery.
	 */
	private class GalleryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private SceneList sceneList;
		/**
		 * Keyed by svid. Weak references let thumbnails be collected; a cleared reference makes
		 * getView download the image again.
		 */
		private HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap<String, WeakReference<Bitmap>>();

		public GalleryAdapter(Context ctx) {
		}

		public void setData(SceneList sceneList) {
			this.sceneList = sceneList;
			mGallery.populate();
			// Repopulated before the current scene is selected, so the selection applies to the
			// new items.
			mGallery.setSelectedItem(sceneList.getCurrentIndex());
		}

		@Override
		public int getCount() {
			// The extra item is the exit button: four scenes give five items, and no list gives
			// zero.
			return sceneList == null ? 0 : sceneList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// After onDestory clears the static context no item can be built, so null is
				// returned.
				if (sContext == null)
					return null;
				convertView = createItemLayout();
			}

			// 第一项为退出按钮
			if (position == 0) {
				// 33 is the id createItemLayout gives the inner ImageView.
				ImageView iv = styleImageView(convertView.findViewById(33), false);
				iv.setScaleType(ScaleType.CENTER);
				iv.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
						"ic_exit.png"));
				return convertView;
			}

			int sceneIndex = position - 1;

			ImageView imageView = styleImageView(convertView.findViewById(33), sceneList
					.isCurrent(sceneIndex));

			imageView.setScaleType(ScaleType.FIT_XY);
			// Cleared first so a recycled item does not show another scene's thumbnail while this
			// one loads.
			imageView.setImageBitmap(null);

			Scene scene = sceneList.getScene(sceneIndex);
			Bitmap bitmap = null;
			WeakReference<Bitmap> ref = bitmapCache.get(scene.svid);
			if (ref == null || ((bitmap = ref.get()) == null)) {
				// Loads without blocking. The position is captured so the matching child can be
				// refreshed once the image arrives.
				loadSceneImage(scene, position);
			} else {
				imageView.setImageBitmap(bitmap);
			}

			return convertView;
		}

		private View createItemLayout() {
			LinearLayout frame = new LinearLayout(sContext);
			frame.setPadding(ByteUtils.dipToPx(sContext, 2), 0, ByteUtils
					.dipToPx(sContext, 2), 0);
			ImageView iv = new ImageView(sContext);
			iv.setBackgroundDrawable(new BitmapDrawable(AssetImageLoader
					.getInstance().decodeAsset("street_pic_normal.png")));
			iv.setId(33);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER;

			iv.setScaleType(ScaleType.FIT_XY);
			// 1.5 dp of padding all round leaves the frame background visible around the picture.
			int padding = ByteUtils.dipToPx(sContext, 1.5f);
			iv.setPadding(padding, padding, padding, padding);
			frame.addView(iv, layoutParams);

			return frame;
		}

		private ImageView styleImageView(View view, boolean isCurrent) {
			ImageView iv = (ImageView) view;
			// The current scene is drawn at 62 dp, the others at 52 dp, with the pressed frame for
			// the current one.
			int size = isCurrent ? ByteUtils.dipToPx(sContext, 62)
					: ByteUtils.dipToPx(sContext, 52);
			iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));

			if (isCurrent) {
				iv.setBackgroundDrawable(new BitmapDrawable(AssetImageLoader
						.getInstance().decodeAsset("street_pic_press.png")));
			} else {
				iv.setBackgroundDrawable(new BitmapDrawable(AssetImageLoader
						.getInstance().decodeAsset("street_pic_normal.png")));
			}

			return iv;
		}

		private void loadSceneImage(final Scene scene, final int position) {
			final String svid = scene.svid;
			TileDownloader.getInstance().loadPhoto(svid, new DataCallback() {
				@Override
				public boolean onInputStream(InputStream is) {
					// Both callback paths decode the same way. Returning false on a failed decode
					// leaves the thumbnail empty and uncached.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (bitmap == null) {
						return false;
					}

					cacheBitmap(svid, bitmap, position);
					return true;
				}

				@Override
				public void onException(Exception e) {
				}

				@Override
				public boolean onData(byte[] data) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					if (bitmap == null) {
						return false;
					}

					cacheBitmap(svid, bitmap, position);
					return true;
				}
			});
		}

		private void cacheBitmap(final String key, final Bitmap bitmap,
				final int position) {
			// Callbacks may arrive off the UI thread. Posting moves the cache write and the child
			// refresh onto the UI thread, where getView reads them.
			mGallery.post(new Runnable() {
				@Override
				public void run() {
					WeakReference<Bitmap> ref = new WeakReference<Bitmap>(
							bitmap);
					bitmapCache.put(key, ref);
					mGallery.refreshChild(position);
				}
			});
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
			// Clicks are ignored while a load shows the spinner.
			if (mProgressBar.isShown()) {
				return;
			}

			if (index == 0) {
				moveToExitSvid();
				return;
			}

			// Example: adapter index 3 maps to scene 2, because index 0 is the exit button.
			int sceneIndex = index - 1;

			Scene scene = sceneList.getScene(sceneIndex);
			sceneList.setCurrentIndex(sceneIndex);
			mGallery.setSelectedItem(sceneIndex);
			mProgressBar.setVisibility(View.VISIBLE);
			String svid = scene.svid;
			// Calls the controller directly rather than startStreet, so the saved svid and the
			// retry counter stay as they were.
			StreetViewController2.getInstance().startStreetBySvid(svid);
		}
	}

}
