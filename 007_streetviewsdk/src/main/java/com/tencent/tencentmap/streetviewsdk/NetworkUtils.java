package com.tencent.tencentmap.streetviewsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络相关的工具类。
 */
public class NetworkUtils {

    /**
     * 网络是否正常。
     * @param context
     * @return true:正常，false:不正常或者获取异常都返回false。
     */
    public static boolean isNetworkAvailable(Context context) {
        // Any exception, such as a null context, is reported as no network.
        try {
            ConnectivityManager pManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = pManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }
}
