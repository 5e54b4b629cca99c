package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;

/**
 * The application context the panorama view was started with, and the key check's verdict.
 */
public class AppContextHolder {
	public static Context context;
	public static boolean keyValid = true;
}
