/*
 * Reports whether an active network is connected, using the application instance as context so
 * callers need none. No active network gives false.
 */
package com.jalnevio.citypark.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalnevio.citypark.base.TfApplication;

/**
 * 网络状态
 */
public class NetworkManager {

    /**
     * 当前网络是否已连接
     */
    public static boolean isConnect() {
        ConnectivityManager cm = (ConnectivityManager) TfApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
