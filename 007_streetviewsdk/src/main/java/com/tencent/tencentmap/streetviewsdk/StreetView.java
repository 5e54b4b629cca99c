/*
 * Stacks a GL street view under overlay views for loading progress, a logo, entrance tips, linked
 * POI tips, a scene thumbnail strip and the focused scene name. Any thread can post integer-coded
 * messages through the static send methods to a static handler, which changes those views. Two
 * timers batch work: one turns queued render requests into at most one requestRender per tick, the
 * other retries the network once per period when error events were queued. The first layout with
 * changed bounds calls resume, which registers for events, starts the timers and renderer and
 * requests the saved scene. Detaching pauses and then destroys, resetting shared singletons and
 * clearing the static handler and context, so later sends are dropped.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class StreetView extends FrameLayout implements View.OnTouchListener, EventDispatcher.EventListener{

	private StreetGLView renderView;
	private StreetViewRenderer renderer;
	private View progressBar;
	private ImageView logoView;
	private FrameLayout entranceContainer;
	private ArrayList<View> entranceViews;
	private FrameLayout linkPoiContainer;
	private ArrayList<View> linkPoiViews;
	private SceneStripView sceneStrip;
	private SceneAdapter sceneAdapter;
	private TextView focusNameView;
	/**
	 * Static and shared by every instance: each constructor overwrites it and destroy clears it.
	 * SceneAdapter.getView reads null as a sign the view is gone.
	 */
	private static Context appContext;
	
	private StreetViewListener2 listener;
	/**
	 * Null before initHandler and after destroy; sendMessageDelayed drops messages while it is
	 * null.
	 */
	private static Handler handler;
	private Timer renderTimer;
	/**
	 * Guarded by its own monitor; filled on the handler's thread by what 4 and drained by the
	 * render timer thread. Replaced by a new list on each startRenderTimer.
	 */
	private LinkedList<Message> renderMessages;
	private Timer netTimer;
	/**
	 * Filled by onEvent on error events and drained by the net timer thread, always under its own
	 * monitor.
	 */
	private LinkedList<Message> netMessages;
	
	/**
	 * appContext must be set before initViews, because addViewsToLayout and SceneAdapter size
	 * views with dipToPx on the static context. The container first gets a null handler;
	 * initHandler attaches the real one.
	 */
	public StreetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		StreetView.appContext = context;
		StreetViewContainer.attachView(context, null);
		initViews(context);
		init();
	
	}

	/**
	 * The svid is saved only after init, so resume, run later from onLayout, reads it back through
	 * getSvid. An empty svid keeps whatever was saved before.
	 */
	public StreetView(Context context, String svid, StreetViewListener2 observer){
		super(context);
		StreetView.appContext = context;
		StreetViewContainer.attachView(context, null);
		initViews(context);
		init();
		setSvid(svid);
		this.listener = observer;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			
			// Resumes only when the timers are not already running, so later layouts with changed
			// bounds do not start a second session. Touch handling is attached only from this point.
			if(renderTimer == null){
				resume(); 
			}
			this.setOnTouchListener(this);
		}
	}
	
	
	/**
	 * pause runs before destroy so the renderer and both timers stop before the singletons they
	 * use are reset.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		pause();
		destroy();
	}
	/**
	 * Order: the controller gets the context first, the camera gets the screen density to scale
	 * its units, then the renderer and handler are built and the stats are initialised.
	 */
	private void init(){
		StreetViewController2.getInstance().init(appContext);
		StreetViewCamera.getInstance().setPixelsPerUnit(getResources().getDisplayMetrics().density);
		initRenderer();
		initHandler();
		StatManager.getInstance().init();
	}
	
	@SuppressWarnings("deprecation")
	private void initViews(Context context) {
		this.renderView = new StreetGLView(context);
		this.progressBar = new ProgressBar(context);
		this.progressBar.setVisibility(View.INVISIBLE);
		
		this.logoView = new ImageView(context);
		//判断是否保证高清
		if(ByteUtils.isHdpi()){
			this.logoView.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
					"street_logo_hdpi.png"));
		}else{
			this.logoView.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
					"street_logo.png"));
		}
		entranceContainer = new FrameLayout(context);
		entranceContainer.setVisibility(View.INVISIBLE);
		entranceViews = new ArrayList<View>();
		
		linkPoiContainer = new FrameLayout(context);
		linkPoiContainer.setVisibility(View.INVISIBLE);
		linkPoiViews = new ArrayList<View>();
		sceneStrip = new SceneStripView(context);
		sceneStrip.setVisibility(View.INVISIBLE);
		this.sceneAdapter = new SceneAdapter(context);
		this.sceneStrip.setAdapter(this.sceneAdapter);
	
		this.focusNameView = new TextView(context);
		this.focusNameView.setVisibility(View.INVISIBLE);
		// ARGB colour: black with alpha 0x88 (136 of 255), so about half-transparent behind the
		// white text.
		this.focusNameView.setBackgroundColor(0x88000000);
		this.focusNameView.setTextColor(0xffffffff);
		this.focusNameView.setTextSize(8);
		int tPadding = ByteUtils.dipToPx(context, 2);
		this.focusNameView.setPadding(tPadding, tPadding, tPadding, tPadding);
		this.focusNameView.setGravity(Gravity.CENTER);
		addViewsToLayout();
	}

	/**
	 * A FrameLayout draws later children on top, so the full-size render view is added first and
	 * each overlay lies above it.
	 */
	@SuppressWarnings("deprecation")
	private void addViewsToLayout() {
	
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.height = LayoutParams.FILL_PARENT;
		layout.width = LayoutParams.FILL_PARENT;
		addView(renderView, layout);
		
		//进度条
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.CENTER;
		addView(progressBar, layout);		
		//logo标志
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.LEFT | Gravity.BOTTOM;
		addView(logoView, layout);

		//进入热区
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		addView(entranceContainer, layout);

		//本位置关联街景
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		addView(linkPoiContainer, layout);
		
		//相关场景
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ByteUtils.dipToPx(appContext, 
						62), Gravity.LEFT | Gravity.BOTTOM);
		// The strip is 62dp tall, the same as a focused thumbnail in styleImageView; unfocused
		// ones are 52dp.
		layout.height = ByteUtils.dipToPx(appContext, 
				62);
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.LEFT | Gravity.BOTTOM;
		layout.bottomMargin = ByteUtils.dipToPx(appContext, 12);
		this.sceneStrip.setHorizontalScrollBarEnabled(false);
		this.sceneStrip.setPadding(ByteUtils.dipToPx(appContext, 6), 0, 
				ByteUtils.dipToPx(appContext, 6), 0);
		addView(this.sceneStrip, layout);
		
		//文字提示
		layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.LEFT | Gravity.TOP;
		layout.leftMargin = ByteUtils.dipToPx(appContext, 6);
		layout.topMargin = ByteUtils.dipToPx(appContext, 6);
		addView(this.focusNameView, layout);
	}
	/**
	 * With RENDERMODE_WHEN_DIRTY a frame is drawn only on requestRender, which the render timer
	 * issues. The renderer also gets the view's key events.
	 */
	private void initRenderer(){
		
		renderer = new StreetViewRenderer();
		renderView.setRenderer(this.renderer);
		renderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		renderView.setOnKeyListener(this.renderer);
		
	}
	
	/**
	 * A Handler built with no Looper binds to the thread running the constructor, so every case
	 * below runs there. The handler is attached to the container after it exists.
	 */
	private void initHandler() {
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1: // show progress bar
					Logger.log("显示progressBar");
					progressBar.setVisibility(View.VISIBLE);
					break;
				case 2: // close progress bar
					Logger.log("关闭progressBar MSG_PROGRESSBAR_CLOSE");
					progressBar.setVisibility(View.GONE);
					break;
				case 4: // request render
					// Only queued here; the render timer sees a non-empty list and asks for one
					// frame, so bursts of requests are coalesced.
					synchronized (renderMessages) {
						renderMessages.add(msg);	
					}
					break;
				case 17: // street loaded
					if(listener!=null){
						listener.onStreetLoaded();
					}
					break;
				case 18: // show entrances
					// The sender must put an ArrayList of the matching type in obj, or the cast
					// fails here; what 19 has the same rule.
					@SuppressWarnings("unchecked")
					ArrayList<EntranceInfo> infos = (ArrayList<EntranceInfo>)msg.obj;
					showEntrances(infos);
					break;

		        case 19: // show linked pois
					@SuppressWarnings("unchecked")
					ArrayList<LinkStreetPoi> infos2 = (ArrayList<LinkStreetPoi>)msg.obj;
					showLinkPois(infos2);
					break;
					
				case 20: // show scenes
					// The strip is shown and the logo hidden even when obj is null or holds no
					// scenes; only the binding and name label are skipped.
					sceneStrip.setVisibility(View.VISIBLE);
					logoView.setVisibility(View.GONE);
					if(msg.obj == null){
						break;
					}
					SceneList scenes = (SceneList)msg.obj;
					if(scenes.size() < 1){
						break;
					}
					sceneAdapter.bindScenes(scenes);
					Scene focus = scenes.getCurrentScene();
					if(focus != null){
						focusNameView.setVisibility(View.VISIBLE);
						focusNameView.setText(focus.name);
					}else{
						focusNameView.setVisibility(View.INVISIBLE);
					}
					break;
					
				case 21: // hide scenes
					// Skipped when the strip itself is not visible, so a repeated hide
					// is a no-op.
					if(sceneStrip.getVisibility() != View.VISIBLE){
						break;
					}
					sceneStrip.setVisibility(View.GONE);
					sceneStrip.clearItems();
					
					focusNameView.setVisibility(View.GONE);
					logoView.setVisibility(View.VISIBLE);
					break;
				}
				
			}

			
		};
		StreetViewContainer.attachView(appContext, handler);
	}
	
	/**
	 * Daemon timer, so it never keeps the process alive; first tick after 500 ms, then every 16
	 * ms. Example: five what-4 messages inside one 16 ms window yield one requestRender.
	 */
	private void startRenderTimer(){
		renderMessages = new LinkedList<Message>();

		long PERIOD = 16;
		renderTimer = new Timer(true);
		renderTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (renderMessages) {
					if(!renderMessages.isEmpty()){	
					renderView.requestRender();
					renderMessages.clear();
					}
				}
			}
		}, 500, PERIOD);

	}
	/**
	 * First check after 100 ms, then every 10 s. Any number of errors queued within one period
	 * lead to a single retry, and the queue is cleared after it.
	 */
	private void startNetTimer(){
		netMessages = new LinkedList<Message>();
		
		long PERIOD = 10000;
		netTimer = new Timer(true);
		netTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized (netMessages) {
					if(!netMessages.isEmpty()){					
						retryConnection();
						netMessages.clear();
					}
				}
			}
		}, 100, PERIOD);
		
	}


	/**
	 * Runs on the net timer thread, so the progress bar is shown by message rather than directly,
	 * then the last saved svid is loaded again.
	 */
	private void retryConnection() {
		Logger.log("重试网络连接");
		StreetView.sendWhat(1);
		String lastSvid = StreetView.getSvid();
		StreetViewController2.getInstance().jumpToStreet(lastSvid);	
	}
	
	/**
	 * The resolution mode is set from the current network before the scene request starts, and the
	 * progress bar is shown through the handler.
	 */
	public void requestScene(){
		updateNetworkQuality();
		StreetView.sendWhat(1);
		String svid = StreetView.getSvid();
		StreetViewController2.getInstance().startStreetBySvid(svid);
	}



	/**
	 * Only type 5 counts as wifi; every other value, including unknown ones, turns the dual level
	 * off.
	 */
	private void updateNetworkQuality() {
		int netType = NetworkUtils.getNetworkType(this.getContext());
		boolean isWifi = false;
		switch(netType) {
			case 5: // wifi
				isWifi = true;
				break;
		}
		boolean isSupportMulResolution = false;
		// wifi环境下支持高分辨率模式
		if(isWifi){
			isSupportMulResolution =true;
		}
		StreetViewController2.getInstance().setDualLevel(isSupportMulResolution);
	}
	
	/**
	 * While the progress bar is on screen the event is not consumed and the renderer never sees
	 * it, so the scene cannot be moved during a load. isShown also needs every ancestor visible.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(this.isProgressShown()){
			return false;
		}
		return renderer.onTouch(v, event);
	}

	/**
	 * Listeners, timers and renderer are all set up before requestScene, which comes last, so the
	 * replies it causes have somewhere to go.
	 */
	public void resume() {
		registerEvents();
		startRenderTimer();
		startNetTimer();
		if(this.renderer != null){
			this.renderer.start();		
		}
		renderView.onResume();

		requestScene();
	}

	/**
	 * Both timer fields are set back to null, which lets onLayout call resume again on the next
	 * layout with changed bounds.
	 */
	public void pause() {
		renderView.onPause();
		if(this.renderer != null){
			this.renderer.stop();
		}
		if(renderTimer != null){
			renderTimer.cancel();
			renderTimer = null;
		}
		if(netTimer != null){
			netTimer.cancel();
			netTimer = null;
		}
		progressBar.setVisibility(View.GONE);
		unregisterEvents();
		
	}

	/**
	 * Resets singletons that every instance shares, then clears the static handler and context, so
	 * later sendWhat calls do nothing and getView returns null.
	 */
	public void destroy(){
		StatManager.getInstance().save();
		if(renderMessages != null){
			renderMessages.clear();
		}
		if(netMessages != null){
			netMessages.clear();
		}
		EventDispatcher.getInstance().destroy();
		StreetViewCamera.getInstance().reset();
		StreetViewController2.getInstance().destroy();
		StatManager.getInstance().reset();
		AssetImageLoader.getInstance().release();
		TileDownloader.getInstance().destroy();
		handler = null;
		StreetView.appContext = null;
		StreetViewContainer.attachView(null, null);
	}

	/**
	 * Static so timer threads and other classes can post without a StreetView reference; the
	 * message is handled on the handler's thread.
	 */
	public static void sendWhat(int msg) {
		sendWhatDelayed(msg, 0L);
	}
	
	public static void sendMessage(Message msg){
		sendMessageDelayed(msg, 0);
	}

	/**
	 * Silently drops the message when no handler is attached, such as before init or after
	 * destroy.
	 */
	public static void sendMessageDelayed(Message msg, long delay) {
		if(handler == null){
			return;
		}
		handler.sendMessageDelayed(msg, delay);
	}


	public static void sendWhatDelayed(int msg, long delay) {
		Message message = new Message();
		message.what = msg;
		sendMessageDelayed(message, delay);
	}


	/**
	 * Event codes here are separate from handler message codes: event 20 leads to handler message
	 * 4, not handler case 20.
	 */
	@Override
	public void onEvent(int what, Object data) {
		switch (what) {
		case 9: // network error
			Logger.log("streetView onEvent netError");
			sendWhat(2);
			if(listener!=null){
				listener.onNetException();
			}
			// Queued for the net timer, which retries once on its next tick; a parser error in
			// case 10 is queued the same way.
			synchronized(netMessages){
				Message msg = new Message();
				msg.obj = data;
				netMessages.add(msg);
			}
			break;
		case 10: // server data error
			sendWhat(2);
			if(listener!=null){
				listener.onParserException();
			}
			synchronized(netMessages){
				Message msg = new Message();
				msg.obj = data;
				netMessages.add(msg);				
			}
			break;
		case 3: // overlay loaded
			if(listener!=null){
				listener.onLoadOverlay((OverlayManager)data);
			}
			break;
		case 20: // street received
			sendWhat(4);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Null or empty ids are ignored, so the previously saved svid stays in use.
	 */
	public static void setSvid(String svid){
		if(!StringUtils.isEmpty(svid)){
			StreetViewController2.getInstance().saveSvid(svid);  
		}	
	}
	
	public static String getSvid(){
		return StreetViewController2.getInstance().getSavedSvid();
	}
	
	
	public static Context getContext2(){
		return appContext;
	}
	
	private boolean isProgressShown(){
		if(this.progressBar != null && this.progressBar.isShown()){
			return true;
		}
		return false;
	}
	
	/**
	 * The four codes match the onEvent cases; unregisterEvents removes the same four.
	 */
	private void registerEvents(){
		EventDispatcher.getInstance().addListener(10, this);				
		EventDispatcher.getInstance().addListener(20, this);	
		EventDispatcher.getInstance().addListener(9, this);				
		EventDispatcher.getInstance().addListener(3, this);
	}
	
	private void unregisterEvents(){
		EventDispatcher.getInstance().removeListener(10, this);				
		EventDispatcher.getInstance().removeListener(20, this);				
		EventDispatcher.getInstance().removeListener(9, this);				
		EventDispatcher.getInstance().removeListener(3, this);
	}
	
	/**
	 * Rebuilds the tips from scratch each call. The same entranceViews list object is dispatched
	 * every time and is cleared by the next call.
	 */
	private void showEntrances(ArrayList<EntranceInfo> entrances){
		this.entranceContainer.removeAllViews();
		this.entranceViews.clear();
		// At most three tips: with five entrances only the first three are shown.
		for(int i=0; i<Math.min(3, entrances.size()); i++){
			View entranceTips = createEntranceTip(entrances.get(i));
			this.entranceViews.add(entranceTips);
		}
		// Posted so the event goes out after the current message, with the new tips already in the
		// container.
		this.entranceContainer.post(new Runnable(){
			@Override
			public void run() {
				EventDispatcher.getInstance().dispatchEvent(
						21, entranceViews);				
			}
		});
	}
	
	/**
	 * Builds one horizontal bubble of icon, name and arrow on a nine-patch background, adds it to
	 * entranceContainer itself and returns it.
	 */
	@SuppressWarnings("deprecation")
	private View createEntranceTip(EntranceInfo entranceInfo){
		LinearLayout container = new LinearLayout(appContext);
		LayoutParams layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.CENTER_VERTICAL;
		container.setOrientation(LinearLayout.HORIZONTAL);
		container.setBackgroundDrawable(ByteUtils.toDrawable(
				AssetImageLoader.getInstance().decodeAsset(
						"street_poi_tips_bg.9.png")));
		
		ImageView icon = new ImageView(appContext);
		icon.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"ic_streetscape.png"));
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconLayout.gravity = Gravity.CENTER_VERTICAL;
		iconLayout.leftMargin = ByteUtils.dipToPx(appContext, 2);
		
		TextView textView = new TextView(appContext);
		LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayout.gravity = Gravity.CENTER_VERTICAL;
		textLayout.leftMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.rightMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.topMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.bottomMargin = ByteUtils.dipToPx(appContext, 5);
		textView.setText(entranceInfo.name);
		textView.setTextColor(0xffffffff);
		textView.setTextSize(10);
	
				
		ImageView arrow = new ImageView(appContext);
		arrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"street_poi_tips_arrow.png"));
		LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowLayout.gravity = Gravity.CENTER_VERTICAL;
		
		container.addView(icon, iconLayout);
		container.addView(textView, textLayout);
		container.addView(arrow, arrowLayout);
		
		entranceContainer.addView(container, layout);
		
		return container;
	}
	
	
    /**
     * Unlike entrances there is no cap; every linked POI gets a tip, and event 22 is posted the
     * same way.
     */
    private void showLinkPois(ArrayList<LinkStreetPoi> linkpois) {
		this.linkPoiContainer.removeAllViews();
		this.linkPoiViews.clear();
		
		for(int i=0; i<linkpois.size() ; i++) {
			View linkPoiTips = createLinkPoiTip(linkpois.get(i));
			this.linkPoiViews.add(linkPoiTips);
		}	
		this.linkPoiContainer.post(new Runnable() {
			@Override
			public void run() {
				EventDispatcher.getInstance().dispatchEvent(
						22, linkPoiViews);				
			}
		});
	}

    /**
     * Builds a vertical pair: the text bubble with an 8dp bottom margin, with a separate arrow
     * image below it, and adds it to linkPoiContainer.
     */
    @SuppressWarnings("deprecation")
    private View createLinkPoiTip(LinkStreetPoi linkpoi) {
    	LinearLayout container = new LinearLayout(appContext);
    	LayoutParams toplayout = new FrameLayout.LayoutParams(
    			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	toplayout.height = LayoutParams.WRAP_CONTENT;
    	toplayout.width = LayoutParams.WRAP_CONTENT;
    	toplayout.gravity = Gravity.CENTER_HORIZONTAL;
    	container.setOrientation(LinearLayout.VERTICAL);
    	
    	LinearLayout textContainer = new LinearLayout(appContext);
		LayoutParams layout = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.height = LayoutParams.WRAP_CONTENT;
		layout.width = LayoutParams.WRAP_CONTENT;
		layout.gravity = Gravity.CENTER_VERTICAL;
		layout.bottomMargin = ByteUtils.dipToPx(appContext, 8);
		textContainer.setOrientation(LinearLayout.HORIZONTAL);
		textContainer.setBackgroundDrawable(ByteUtils.toDrawable(
				AssetImageLoader.getInstance().decodeAsset(
						"street_poi_tips_bg.9.png")));
				
		ImageView icon = new ImageView(appContext);
		icon.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"ic_streetscape.png"));
		LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconLayout.gravity = Gravity.CENTER_VERTICAL;
		iconLayout.leftMargin = ByteUtils.dipToPx(appContext, 2);
		
		TextView textView = new TextView(appContext);
		LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textLayout.gravity = Gravity.CENTER_VERTICAL;
		textLayout.leftMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.rightMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.topMargin = ByteUtils.dipToPx(appContext, 5);
		textLayout.bottomMargin = ByteUtils.dipToPx(appContext, 5);
		textView.setText(linkpoi.name);
		textView.setTextColor(0xffffffff);
		textView.setTextSize(10);
				
		ImageView arrow = new ImageView(appContext);
		arrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"street_poi_tips_arrow.png"));
		LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowLayout.gravity = Gravity.CENTER_VERTICAL;
		
		textContainer.addView(icon, iconLayout);
		textContainer.addView(textView, textLayout);
		textContainer.addView(arrow, arrowLayout);
    	
		container.addView(textContainer, layout);
		
		ImageView toparrow = new ImageView(appContext);
		toparrow.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
				"ic_arrow.png"));
		// The lower arrow gets no layout params and takes the defaults of the vertical container.
		container.addView(toparrow);
		
		linkPoiContainer.addView(container);
		
	    return container;
	}
  
	
	/**
	 * Adapter position 0 is the exit item; positions 1 to n map to scene index position-1. Clicks
	 * from SceneStripView arrive through onItemClick.
	 */
	private class SceneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{
		/**
		 * Keyed by svid; weak references let the bitmaps be collected, after which getView misses
		 * and downloads again.
		 */
		private HashMap<String, WeakReference<Bitmap>> thumbnailCache;
		private SceneList scenes;
		
		public SceneAdapter(Context context){
			this.thumbnailCache = new HashMap<String, WeakReference<Bitmap>>();
		}
		
		/**
		 * Fills the strip first and then selects the current scene; selectItem adds 1 for the exit
		 * child.
		 */
		public void bindScenes(SceneList scenes){
			this.scenes = scenes;
			sceneStrip.populateItems();
			sceneStrip.selectItem(scenes.getCurrentIndex());
		}
		
		/**
		 * 0 while no scenes are bound; otherwise scenes plus the exit item, so 3 scenes give 4.
		 */
		@Override
		public int getCount() {
			return this.scenes == null ? 0 : this.scenes.size() + 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Example: scene index 2 arrives as position 3, drops to 2 for the scene lookup, and is
		 * raised back to 3 for loadThumbnail so the refresh hits the right child.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(appContext == null){// the view has already been destroyed
				// SceneStripView skips null views; a photo that comes in later refreshes nothing.
				return null;
			}
			if(convertView == null){
				convertView = createItemView();
			}
			if(position == 0){
				ImageView imV =  this.styleImageView(convertView.findViewById(33), false);
				imV.setScaleType(ImageView.ScaleType.CENTER);
				imV.setImageBitmap(AssetImageLoader.getInstance().decodeAsset(
						"ic_exit.png"));
				return convertView;
			}
			position = position - 1;
			ImageView iv = this.styleImageView(convertView.findViewById(33), 
						this.scenes.isCurrent(position));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// Clears a reused view's old image so it never shows another scene's thumbnail while
			// this one loads.
			iv.setImageBitmap(null);
			Scene scene = this.scenes.getScene(position);
			Bitmap bm = null;
			WeakReference<Bitmap> wr = this.thumbnailCache.get(scene.svid);
			if(wr != null && (bm = wr.get()) != null){
				iv.setImageBitmap(bm);
			}else{
				// strip child index, which counts the exit item
				loadThumbnail(scene, ++position);
				
			}
			return convertView;
		}
		
		
		@SuppressWarnings("deprecation")
		private View createItemView(){
			LinearLayout item = new LinearLayout(appContext);
			item.setPadding(ByteUtils.dipToPx(appContext, 2), 
					0, ByteUtils.dipToPx(appContext, 2), 0);
			ImageView image = new ImageView(appContext);
			image.setBackgroundDrawable(new BitmapDrawable(AssetImageLoader.getInstance().
					decodeAsset("street_pic_normal.png")));
			// The fixed id 33 is how getView finds the image inside the item.
			image.setId(33);
			LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			imageLayout.gravity = Gravity.CENTER;
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			int aPadding = ByteUtils.dipToPx(appContext, 1.5f);
			image.setPadding(aPadding, aPadding, aPadding, aPadding);
			item.addView(image, imageLayout);
			return item;
		}
		
		/**
		 * A focused thumbnail is a 62dp square with the pressed background, others 52dp with the
		 * normal one; the layout params are replaced each call.
		 */
		@SuppressWarnings("deprecation")
		private ImageView styleImageView(View view, boolean isfocus){
			ImageView iv = (ImageView)view;
			int HeiWid = isfocus ? ByteUtils.dipToPx(appContext, 62) 
					: ByteUtils.dipToPx(appContext, 52);
			iv.setLayoutParams(new LinearLayout.LayoutParams(HeiWid, HeiWid));
			if(isfocus){
				iv.setBackgroundDrawable(new BitmapDrawable(
						AssetImageLoader.getInstance().decodeAsset(
								"street_pic_press.png")));
			}else{
				iv.setBackgroundDrawable(new BitmapDrawable(
						AssetImageLoader.getInstance().decodeAsset(
								"street_pic_normal.png")));
			}
			return iv;
		}
		
		/**
		 * Either callback decodes the photo and returns false when decoding gives null. Failures
		 * are ignored, so the item stays blank until a later getView misses the cache and tries
		 * again.
		 */
		private void loadThumbnail(Scene scene, int position){
			final String svid = scene.svid;
			final int pos = position;
			TileDownloader.getInstance().loadPhoto(svid, new DataCallback() {
				@Override
				public boolean onInputStream(InputStream is) {
					Bitmap bm = BitmapFactory.decodeStream(is);
					if(bm == null){
						return false;
					}
					cacheThumbnail(svid, bm, pos);
					return true;
				}
				@Override
				public boolean onData(byte[] data) {
					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					if(bm == null){
						return false;
					}
					cacheThumbnail(svid, bm, pos);
					return true;
				}
				@Override
				public void onException(Exception ex) {
				}});
		}
		/**
		 * Posted to the strip, so the cache update and the rebind run on the UI thread. The rebind
		 * then finds the bitmap in the cache.
		 */
		private void cacheThumbnail(final String svid, final Bitmap bm, final int pos){
			sceneStrip.post(new Runnable(){
				@Override
				public void run() {
					WeakReference<Bitmap> wr = new WeakReference<Bitmap>(bm);
					thumbnailCache.put(svid, wr);
					sceneStrip.refreshItem(pos);
				}});
		}

		/**
		 * Ignored while loading. Position 0 restores the previous street, and any other position
		 * switches to that scene.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(progressBar.isShown()){
				return;
			}
			if(position == 0){
				updateExitVisibility();
				return;
			}
			// Turns the strip position into a scene index; the current index is saved before
			// selectItem so the refresh draws the new focus.
			position = position - 1;
			Scene scene = this.scenes.getScene(position);
			this.scenes.setCurrentIndex(position);		
			sceneStrip.selectItem(position);
			progressBar.setVisibility(View.VISIBLE);		
			String svid = scene.svid;
			StreetViewController2.getInstance().startStreetBySvid(svid);
		}
		
	
	}
	
	/**
	 * Shows the progress bar only when restoreStreet returns true and hides it otherwise.
	 */
	private void updateExitVisibility(){
		boolean isCanExit = StreetViewController2.getInstance().restoreStreet();
		if(isCanExit){
			progressBar.setVisibility(View.VISIBLE);
		}
		else{
			progressBar.setVisibility(View.GONE);
		}
	}
	
	
}
