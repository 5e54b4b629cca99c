package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.tencent.tencentmap.mapsdk.util.NetClient;
import com.tencent.tencentmap.streetviewsdk.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * SDK的公共资源：应用的开发key及其鉴权状态，屏幕尺寸类别。
 */
public class MapResourceUtil {

	public enum AuthState {
		/** not checked yet */
		NONE, SUCCESS, FAIL
	}

	/** Where the key check stands. SearchApi.fetch checks again while it is not SUCCESS. */
	public static AuthState authState = AuthState.NONE;

	/** The key service; the app's key is appended. */
	static final String KEY_CHECK_URL = "http://apikey.maps.example/mkey/index.php/mkey/check?output=json&key=";

	private static String key = "";
	private static boolean largeDisplay = false;

	/**
	 * Reads the app's key from the manifest meta-data entry 'TencentMapSDK'.
	 */
	public static void init(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.getString("TencentMapSDK") != null) {
				key = info.metaData.getString("TencentMapSDK");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Takes the screen's size class: screens denser than hdpi get the big images.
	 */
	public static void load(Context context) {
		largeDisplay = context.getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH;
	}

	public static boolean isLargeDisplay() {
		return largeDisplay;
	}

	/**
	 * Loads one of the SDK's images, which ship beside this class; null when there is none.
	 */
	public static Bitmap loadBitmap(Context context, String name) {
		try (InputStream in = MapResourceUtil.class.getResourceAsStream(name)) {
			return in == null ? null : BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Asks the key service, synchronously, whether the app's key is valid. Only a reply with
	 * info.error 0 sets SUCCESS; a refusal, a bad reply or no reply sets FAIL.
	 */
	public static void authenticate(AuthListener listener) {
		AuthState state = AuthState.FAIL;
		try {
			HttpResponse resp = NetClient.request(KEY_CHECK_URL + URLEncoder.encode(key, "UTF-8"), "Android_SDK");
			JSONObject info = new JSONObject(new String(resp.data, resp.charset)).getJSONObject("info");
			if (info.getInt("error") == 0) {
				state = AuthState.SUCCESS;
			}
		} catch (Exception e) {
		}
		authState = state;
		if (listener != null) {
			listener.onAuthResult(state == AuthState.SUCCESS);
		}
	}
}
