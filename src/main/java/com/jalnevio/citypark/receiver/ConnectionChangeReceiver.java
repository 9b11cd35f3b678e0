/*
 * Keeps a static flag recording whether the device was connected at the latest network-change
 * broadcast, read from NetworkManager.isConnect each time. setIsBeforeConnection lets other code
 * set the flag directly. In every branch the flag ends equal to the current state.
 */
package com.jalnevio.citypark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnevio.citypark.network.NetworkManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * 网络状态标志
     */
    private static boolean isBeforeConnection = true;

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isConnection = NetworkManager.isConnect();//当网络发生变化，判断当前网络状态
        if (!isConnection) {// 已断开网络
            if (isBeforeConnection == true) {//连接有过
                isBeforeConnection = false;
            }
        } else {
            isBeforeConnection = true;
        }
    }

    /**
     * 设定网络状态标志
     *
     * @param isConnection 网络状态标志的新值
     */
    public static void setIsBeforeConnection(boolean isConnection) {
        isBeforeConnection = isConnection;
    }

}
