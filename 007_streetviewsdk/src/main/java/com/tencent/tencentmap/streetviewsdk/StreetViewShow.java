/*
 * Singleton entry point that opens a street view either near a location or by panorama id. Each
 * showStreetView call gathers the app name, device id and manifest key, stores the listener, then
 * checks the key. On success, the location form starts a nearby search that ends in
 * onStreetViewSearchResult, while the id form builds the view at once. Both forms set the camera
 * angles. Listener callbacks lock this instance, so destory() can clear the listener in between
 * and late callbacks then do nothing. It also fetches single thumbnails and reports the camera and
 * position.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.tencentmap.streetviewsdk.data.StreetInfo;
import com.tencent.tencentmap.mapsdk.maps.overlay.GeoPoint;
import com.tencent.tencentmap.streetviewsdk.overlay.Overlay;
import com.tencent.tencentmap.streetviewsdk.overlay.OverlayManager;

import java.io.InputStream;

public class StreetViewShow implements StreetViewListener2,
		StreetViewSearcher.SearchCallback {

	/**
	 * Sent as the ver= parameter by packageUrl.
	 */
	private static final String VER = "1.0.5";

	private Context mContext;
	private StreetViewListener mListener;

	private String mAppName;
	private String mDeviceId;
	private String mKey;
	private static final String SDK_NAME = "ASvSdk";
	private static StreetViewShow mSelf;

	/**
	 * Result codes that the searcher passes to onStreetViewSearchResult.
	 */
	private static final int DATA_NET_ERROR = 1;

	private static final int DATA_PARSE_ERROR = 2;
	private static final int DATA_FIELD_ERROR = 3;
	private static final int DATA_OK = 0;

	public static StreetViewShow getInstance() {
		// Built lazily. destory() clears it, so the next call creates a fresh instance.
		if (mSelf == null)
			mSelf = new StreetViewShow();
		return mSelf;
	}

	/**
	 * Appends the statistics parameters, each prefixed with '&', so src must already carry a query
	 * string (e.g. '...check?output=json'). The values come from the last getStatInfo() call. Only
	 * the model name goes through StringUtils.encode; the others are appended as they are.
	 */
	public String packageUrl(String src) {

		String pf = "pf=" + SDK_NAME;
		String from = "from=" + mAppName;
		String key = "key=" + mKey;
		String deviceId = "suid=" + mDeviceId;
		String ver = "ver=" + VER;
		String netType = "nt=" + NetworkUtils.getNetworkType(mContext);
		String androidInfo = "os=" + Build.VERSION.RELEASE;
		// Needs mContext, so call it only after showStreetView has set it and before destory().
		String pacakageId = "pid=" + mContext.getPackageName();
		String phoneType = "hm=" + StringUtils.encode(Build.MODEL);

		StringBuilder sb = new StringBuilder(src);
		sb.append("&").append(pf);
		sb.append("&").append(from);
		sb.append("&").append(key);
		sb.append("&").append(deviceId);
		sb.append("&").append(ver);
		sb.append("&").append(netType);
		sb.append("&").append(androidInfo);
		sb.append("&").append(pacakageId);
		sb.append("&").append(phoneType);
		return sb.toString();
	}

	/**
	 * 搜索服务监听
	 */
	@Override
	public synchronized void onStreetViewSearchResult(int erroNo,
			StreetViewInfo poi) {
		if (mListener == null) {
			return;
		}
		// Code 3 (a reply with a field missing) is a data error too; other codes are ignored, and
		// the listener hears nothing.
		switch (erroNo) {
		case DATA_OK:
			// Only this case reads poi.
			mListener.onViewReturn(new StreetView(mContext, poi.svid, this));
			break;
		case DATA_NET_ERROR:
			mListener.onNetError();
			break;
		case DATA_PARSE_ERROR:
		case DATA_FIELD_ERROR:
			mListener.onDataError();
			break;
		}
	}

	public synchronized void showStreetView(final Context context,
			final GeoPoint geopoint, final int zoomLevel,
			final StreetViewListener listener, final float yawAngle,
			final float pitchAngle) {
		mContext = context;
		// Must run before the key check, because packageUrl reads mKey, mAppName and mDeviceId.
		getStatInfo();
		// Replaces any earlier listener, so a key check still pending from an earlier call reports
		// to this one.
		mListener = listener;
		final Poi2 poi = new Poi2();
		poi.point = geopoint;
		poi.searchInfo.range = zoomLevel;
		CheckKeyTask checkKeyTask = new CheckKeyTask();
		checkKeyTask.checkKey(context, mKey, new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0:
					StreetViewSearcher mStreetViewSearcher = StreetViewSearcher
							.getInstance();
					// Coordinates are stored times 1e6: 39915000 becomes 39.915.
					mStreetViewSearcher.searchAt(context, poi.point.getLongitudeE6() / 1e6,
							poi.point.getLatitudeE6() / 1e6,
							poi.searchInfo.range == 1 ? 100 : poi.searchInfo.range,
							StreetViewShow.this);
					StreetViewCamera.getInstance().setBearing(yawAngle);
					StreetViewCamera.getInstance().setTilt(pitchAngle);
					break;
				case 1:
					// The handler runs outside this synchronized method, so it locks again and
					// rechecks the listener, which destory() may have cleared.
					synchronized (StreetViewShow.this) {
						if (null != mListener) {
							mListener.onAuthFail();
						}
					}
					break;

				}
				return false;
			}
		});
	}

	public synchronized void showStreetView(final Context context,
			final String svid, final StreetViewListener listener,
			final float yawAngle, final float pitchAngle) {
		mContext = context;
		getStatInfo();
		mListener = listener;
		CheckKeyTask checkKeyTask = new CheckKeyTask();
		checkKeyTask.checkKey(context, mKey, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.arg1) {
				case 0:
					// No search here: the given svid goes straight into the new StreetView.
					StreetViewCamera.getInstance().setBearing(yawAngle);
					StreetViewCamera.getInstance().setTilt(pitchAngle);
					synchronized (StreetViewShow.this) {
						if (null != mListener) {
							mListener.onViewReturn(new StreetView(mContext, svid,
									StreetViewShow.this));
						}
					}
					break;
				case 1:
					synchronized (StreetViewShow.this) {
						if (null != mListener) {
							mListener.onAuthFail();
						}
					}
					break;

				}
				return false;
			}
		});
	}

	private void getStatInfo() {
		mAppName = getApplicationName();
		mDeviceId = getDeviceId(mContext);
		getSdkKey();
	}

	private String getDeviceId(Context context) {
		// Any exception, such as a missing permission, leaves the empty string.
		String devicIdString = "";
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			devicIdString = tm.getDeviceId();
		} catch (Exception e) {
		}
		return devicIdString;
	}

	private String getApplicationName() {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = mContext.getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}
		String applicationName = (String) packageManager
				.getApplicationLabel(applicationInfo);
		return applicationName;
	}

	/**
	 * Without a context, or when the manifest has no meta-data, mKey keeps its previous value. An
	 * absent "TencentMapSDK" entry sets it to null.
	 */
	private void getSdkKey() {
		if (mContext == null) {
			return;
		}
		ApplicationInfo info = null;
		try {
			info = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		if (info == null || info.metaData == null)
			return;
		String key = info.metaData.getString("TencentMapSDK");
		mKey = key;
	}

	public void requestStreetThumb(final String svid, final StreetThumbListener listener) {
		// The fetch starts on a new thread, and nothing here posts the listener calls back to the
		// main thread.
		new Thread(){ @Override public void run() {
			TileDownloader.getInstance().fetchThumbnail(svid, new DataCallback(){
				@Override
				public boolean onInputStream(InputStream inputstream) {
					return false;
				}

				@Override
				public void onException(Exception exception) {
					listener.onGetThumbFail();
				}
				
				@Override
				public boolean onData(byte[] bytes){
					Bitmap bm = BitmapUtils.decodeBytes(bytes);
					if(bm == null) {
						listener.onGetThumbFail();
					} else {
						listener.onGetThumb(bm);
					}
					// Returns true even after a failed decode, once the failure has been reported.
					return true;
				}				
			});
		}}.start();
	}
	
	public StreetViewStatus getStreetStatus() {
		// Yaw and pitch always come from the camera. Latitude and longitude stay 0 when no
		// panorama is current.
		StreetViewStatus status = new StreetViewStatus();
		status.yawAngle = StreetViewCamera.getInstance().getBearing();
		status.pitchAngle = StreetViewCamera.getInstance().getTilt();
		StreetInfo streetInfo = StreetViewController2.getInstance().getCurrentInfo();
		if(streetInfo != null) {
			// orix and oriy are truncated to int before conversion.
			GeoPoint gp = CoordinateConverter.toGeoPoint((int)streetInfo.orix, (int)streetInfo.oriy);
			status.latitudeE6 = gp.getLatitudeE6();
			status.longitudeE6 = gp.getLongitudeE6();
		}

		status.svid = StreetView.getSvid();
		
		return status;
	}

	@Override
	public synchronized boolean onNetException() {
		if (mListener != null) {
			mListener.onNetError();
		}
		return false;
	}

	@Override
	public synchronized boolean onParserException() {
		if (mListener != null) {
			mListener.onDataError();
		}
		return false;
	}

	@Override
	public synchronized void onLoadOverlay(OverlayManager overlayMgr) {
		if (mListener == null) {
			return;
		}
		// The overlay is added only when both the listener and its overlay exist.
		Overlay overlay = mListener.getOverlay();
		if (overlay == null) {
			return;
		}
		overlayMgr.addOverlay(overlay);
	}

	@Override
	public synchronized void onStreetLoaded() {
		if (null != mListener) {
			mListener.onLoaded();
		}

	}

	/**
	 * Drops the listener, the context and the singleton. Pending callbacks then find no listener,
	 * and the next getInstance() builds a new object.
	 */
	public synchronized void destory() {
		mListener = null;
		mContext = null;
		mSelf = null;
	}
}
