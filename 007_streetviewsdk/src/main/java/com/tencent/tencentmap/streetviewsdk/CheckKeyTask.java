/*
 * Asks a key-check endpoint whether the SDK key is valid and hands the verdict to a
 * Handler.Callback in Message.arg1: 0 only when the JSON reply holds info.error equal to 0, and 1
 * for every other outcome.
 */
package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckKeyTask extends HttpCallback {
	private Handler.Callback callback;

	public void checkKey(Context context, String key, Handler.Callback callback) {
		this.callback = callback;
		String url = "https://apikey.maps.example/mkey/index.php/mkey/check?output=json";
		// packageUrl appends the key and the statistics fields that StreetViewShow gathered from
		// its last getStatInfo() call.
		url = StreetViewShow.getInstance().packageUrl(url);
		load(context, url, "", true);
	}

	@Override
	public void onResponse(boolean isResultOK, byte[] result, String encoding) {
		if (null == callback) {
			return;
		}
		Message msg = new Message();
		// Starts as failure, so a failed request, bad encoding, a missing "info" object or
		// malformed JSON all still report 1.
		msg.arg1 = 1;
		if (isResultOK) {
			try {
				String json = new String(result, encoding);
				JSONObject jsonobject;
				jsonobject = new JSONObject(json);

				JSONObject infoObj = jsonobject.getJSONObject("info");
				if (infoObj != null) {
					if (infoObj.has("error")) {
						int resultCode = infoObj.getInt("error");
						if (resultCode == 0) {
							msg.arg1 = 0;
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		callback.handleMessage(msg);
	}
}
