/*
 * Starts in-app payments for the web page. Each of the two actions asks the app server for an
 * order string, runs the payment SDK's PayTask with it on a new thread, and posts the result map
 * to mHandler. mHandler turns the SDK status into a JSON object with result 0 or 10 and a message,
 * and sends it to the page under the callback ID saved by the latest execute call. Server or parse
 * errors go through sendPayFailure instead, which sends the same failure shape. Both outcomes use
 * Status.OK, so the page must read the result field to tell success from failure.
 */
package com.jalnevio.citypark.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.common.cordova.utility.HttpUtil;
import com.common.cordova.utility.JsonCatcher;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayPlugin extends CordovaPlugin {

    /**
     * Tag for messages posted to mHandler; handleMessage ignores any other what value.
     */
    private static final int SDK_PAY_FLAG = 1;
    private Activity activity;
    /**
     * Callback ID of the most recent payment call; a second call before the first finishes
     * replaces it, so both results go to the newer page callback.
     */
    private String activeCallBackContextID;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        activity = cordova.getActivity();

        if (action.equals("payparkcost")) {
            String serverHost = WXPayEntryActivity.serverHost;

            // Saved because the result arrives later through mHandler, outside this call, and is
            // delivered by ID through webView.
            activeCallBackContextID = callbackContext.getCallbackId();
            JSONObject json = args.getJSONObject(0);
            // optInt yields 0 when orderId is missing, and the request is still sent with
            // orderId=0.
            int orderId = json.optInt("orderId");

            String url = serverHost + "/api/parkOrder/getAlipayOrderInfo?platform=1&orderId=" + orderId;

            HttpUtil.sendPost(url, null, new JsonCatcher() {
                @Override
                public void onCatched(String uri, String json) {
                    try {
                        // The HTTP helper marks a failed request with the uri ERROR; the text in
                        // json is only logged before the page is told of the failure.
                        if (uri.equals("ERROR")) {
                            Log.i("ERROR", json);
                            sendPayFailure();
                        } else {
                            Log.i("json data", json);
                            JSONObject js = new JSONObject(json);
                            // optString gives an empty string when data is absent, and that empty
                            // string is still handed to payV2.
                            final String orderInfo = js.optString("data");   // 订单信息

                            // The SDK call runs on its own thread; its result map reaches the page
                            // only by way of mHandler, never directly from this runnable.
                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(activity);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(orderInfo, true);

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            // 在子线程中异步调用
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendPayFailure();
                    }
                }
            });
        } else if (action.equals("rechargebyalipay")) {
            // Same flow as payparkcost, but the server builds a recharge order from userId and
            // amountType instead of an existing order.
            String serverHost = WXPayEntryActivity.serverHost;

            activeCallBackContextID = callbackContext.getCallbackId();
            JSONObject json = args.getJSONObject(0);
            int userId = json.optInt("userId");
            // Both userId and amountType become 0 when missing and are still sent in the query
            // string.
            int amountType = json.optInt("amountType");

            String url = serverHost + "/api/parkOrder/alipayRecharge?platform=1&businessType=1&userId=" + userId + "&amountType=" + amountType;

            HttpUtil.sendPost(url, null, new JsonCatcher() {
                @Override
                public void onCatched(String uri, String json) {
                    try {
                        if (uri.equals("ERROR")) {
                            Log.i("ERROR", json);
                            sendPayFailure();
                        } else {
                            Log.i("json data", json);
                            JSONObject js = new JSONObject(json);
                            final String orderInfo = js.optString("data");   // 订单信息

                            Runnable payRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(activity);
                                    // 调用支付接口，获取支付结果
                                    Map<String, String> result = alipay.payV2(orderInfo, true);

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };
                            // 在子线程中异步调用
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendPayFailure();
                    }
                }
            });
        } else {
            // Returning false makes Cordova report the action as unknown to the page.
            result = false;
        }

        return result;
    }

    // 向页面返回支付失败
    private void sendPayFailure() {
        // Sends result 10 with a payment-failed message as an OK result, matching the failure
        // shape mHandler uses; a JSONException from put is only printed and no result is sent.
        try {
            JSONObject jo = new JSONObject();
            jo.put("result", 10);
            jo.put("message", "支付失败");
            webView.sendPluginResult(new PluginResult(PluginResult.Status.OK, jo), activeCallBackContextID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            int i = msg.what;
            try {

                if (i == SDK_PAY_FLAG) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> payResult = (Map<String, String>) msg.obj;
                    JSONObject jo = new JSONObject();
                    String resultStatus = payResult.get("resultStatus");
                    // Only resultStatus 9000 counts as success and gives result 0;
                    // TextUtils.equals also accepts a null status, which falls to the failure
                    // branch.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        jo.put("result", 0);
                        jo.put("message", "支付成功");
                    } else {
                        // The page always sees result 10 on failure; the finer status only picks
                        // the toast text: 4000 order payment failed, 5000 duplicate request, 6001
                        // cancelled by the user, 6002 network connection error, anything else
                        // unknown error.
                        jo.put("result", 10);
                        jo.put("message", "支付失败");
                        String result = "支付失败";
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        if (TextUtils.equals(resultStatus, "4000")) {
                            result = "订单支付失败";
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            result = "重复请求";
                        }else if (TextUtils.equals(resultStatus, "6001")) {
                            result = "用户中途取消";
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            result = "网络连接出错";
                        } else {
                            result = "支付失败， 未知错误";
                        }
                        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                    }

                    PluginResult pr = new PluginResult(PluginResult.Status.OK, jo);
                    // Sent by the saved ID because the CallbackContext of execute is not reachable
                    // from this handler.
                    webView.sendPluginResult(pr, activeCallBackContextID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


}
