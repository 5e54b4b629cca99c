/*
 * Queries ConnectivityManager for the active network; both methods treat a missing network or any
 * exception as no connection.
 */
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
        try {
            // A null context throws here and is caught, giving false.
            ConnectivityManager pManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = pManager.getActiveNetworkInfo();
            // Uses isAvailable, while getNetworkType uses isConnected, so the two methods can
            // disagree for the same network.
            if (networkInfo != null && networkInfo.isAvailable()) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * 当前网络类型：5 为 Wi-Fi，1 为其他连接，0 为无网络。
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager pManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = pManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return 0;
            }
            // Returns 5 for Wi-Fi and 1 for any other connected type, such as mobile data.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? 5 : 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
