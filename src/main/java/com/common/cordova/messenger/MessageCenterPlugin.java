/*
 * Reads the current network operator from TelephonyManager into a JSONObject: the operator code
 * split into mcc and mnc, the operator name and the phone type. A JSONException is logged and the
 * partly filled object is still returned.
 */
package com.common.cordova.messenger;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心插件
 */
public class MessageCenterPlugin extends CordovaPlugin {

    private static final String TAG = "MessageCenterPlugin";

    /**
     * 读取基站/运营商信息：mcc、mnc、运营商名称、手机制式。
     * 没有 SIM 卡时只返回能取到的部分。
     */
    public static JSONObject getStationInfo(Activity activity) {
        JSONObject info = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // 运营商代码 = mcc(3位) + mnc
            String operator = tm.getNetworkOperator();
            // The first three characters are the mcc and the rest the mnc, so 12345 gives mcc 123
            // and mnc 45. A code of three characters or fewer adds neither key.
            if (operator != null && operator.length() > 3) {
                info.put("mcc", operator.substring(0, 3));
                info.put("mnc", operator.substring(3));
            }
            info.put("operatorName", tm.getNetworkOperatorName());
            info.put("phoneType", tm.getPhoneType());
        } catch (JSONException e) {
            Log.e(TAG, "getStationInfo", e);
        }
        return info;
    }
}
