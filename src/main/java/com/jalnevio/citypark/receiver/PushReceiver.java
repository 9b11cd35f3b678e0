/*
 * Dispatches push broadcasts on the integer "action" extra. Code 10001 passes the intent's
 * pass-through message to GeTuiPlugin, and code 10002 reads the "clientid" extra and passes it on.
 * Other codes are ignored.
 */
package com.jalnevio.citypark.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.jalnevio.citypark.plugin.GeTuiPlugin;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 数据透传
        Bundle bundle = intent.getExtras();
        try {
            // getInt returns 0 when "action" is absent, which reaches default; a null extras
            // bundle throws here, and the catch below only prints it.
            switch (bundle.getInt("action")) {
                case 10001:
                    // 获取透传（payload）数据
                    handleGetMsgData(context, intent);
                    break;

                case 10002:
                    // 获取ClientID(CID)
                    handleGetClientId(context, intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理透传（payload）数据
     */
    private void handleGetMsgData(Context context, Intent intent) {
        GeTuiPlugin.getInstance();
        GeTuiPlugin.transmitMessage(context, intent);
    }

    /**
     * 处理ClientId
     */
    private void handleGetClientId(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // 获取客户端ＩＤ
        String clientid = bundle.getString("clientid");
        Log.d("PushReceiver", "clientid=" + clientid);

        GeTuiPlugin.getInstance();
        GeTuiPlugin.transmitClientId(context, clientid);
    }

}
