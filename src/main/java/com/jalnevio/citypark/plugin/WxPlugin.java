/*
 * Handles two Cordova actions, parking-fee payment and balance recharge, by posting to the server
 * and turning the returned order data into a WeChat Pay request. execute stores the caller's
 * callback ID in a static field and then calls HttpUtil.sendPost. The JsonCatcher callback reads
 * the response and either builds and sends a PayReq or replies with failure. Failures always go
 * back through sendOrderFailure as an OK result carrying "201", addressed by the stored ID. Both
 * actions overwrite that one ID, so a newer call takes over the target of any reply still to come.
 */
package com.jalnevio.citypark.plugin;

import android.app.Activity;
import android.util.Log;

import com.common.cordova.utility.HttpUtil;
import com.common.cordova.utility.JsonCatcher;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 微信支付插件
public class WxPlugin extends CordovaPlugin {

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Set on every execute and read later inside the HTTP callbacks when the WeChat API is
     * created.
     */
    private Activity activity;

    /**
     * Public and static, so the ID stays set after execute returns, and the last call to either
     * action replaces it.
     */
    public static String activeCallBackContextID;//当前的回调ID

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        activity = this.cordova.getActivity();

        if (action.equals("payparkcostbywx")) {//支付停车费用
            // Stored before the request is sent so that a failure reply in the callback can still
            // find its caller.
            WxPlugin.activeCallBackContextID = callbackContext.getCallbackId();
            // args.getJSONObject(0) throws JSONException out of execute if no argument is passed,
            // and optInt gives 0 when orderId is missing, so the URL then ends in orderId=0.
            int orderId = args.getJSONObject(0).optInt("orderId");
            String url = WXPayEntryActivity.serverHost + "/api/parkOrder/payParkCost?platform=1&orderId=" + orderId;
            HttpUtil.sendPost(url, null, new JsonCatcher() {
                @Override
                public void onCatched(String uri, String strResult) {
                    try {
                        // A uri of "ERROR" marks a failed request, with strResult holding the text
                        // that is logged.
                        if (uri.equals("ERROR")) {//请求出错
                            Log.i("ERROR", strResult);
                            sendOrderFailure();
                        } else {//请求没有出错
                            Log.i("json data", strResult);
                            JSONObject json = new JSONObject(strResult);
                            String resultStr = json.optString("result");
                            // Only a result of "0" counts as success; a missing result reads as an
                            // empty string and takes the failure branch.
                            if ("0".equalsIgnoreCase(resultStr)) {// 请求成功
                                String data = json.optString("data");
                                // This throws if data is absent or not a JSON object. The catch
                                // below answers the "201" failure.
                                JSONObject jsonData = new JSONObject(data);
                                IWXAPI wxpayApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
                                PayReq request = new PayReq();
                                // Each server key maps onto one PayReq field; optString turns any
                                // missing key into an empty string rather than failing.
                                request.appId = jsonData.optString("appid");
                                request.partnerId = jsonData.optString("partnerid");
                                request.prepayId = jsonData.optString("prepayid");
                                request.packageValue = jsonData.optString("package");
                                request.nonceStr = jsonData.optString("noncestr");
                                request.timeStamp = jsonData.optString("timestamp");
                                request.sign = jsonData.optString("sign");
                                // Nothing is returned to the page on this path; only failures
                                // produce a reply from this class.
                                wxpayApi.sendReq(request);
                            } else {// 请求失败
                                sendOrderFailure();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        sendOrderFailure();
                    }

                }
            });
        } else if (action.equals("rechargebywx")) {//余额充值
            WxPlugin.activeCallBackContextID = callbackContext.getCallbackId();
            JSONObject json = args.getJSONObject(0);
            // Both values fall back to 0 when absent, and both go into the query string unchecked.
            int userId = json.optInt("userId");
            int amountType = json.optInt("amountType");
            String url = WXPayEntryActivity.serverHost + "/api/parkOrder/wxRecharge?platform=1&businessType=1&userId=" + userId + "&amountType=" + amountType;
            // Handles the response the same way as the parking-fee branch; only the URL and its
            // parameters differ.
            HttpUtil.sendPost(url, null, new JsonCatcher() {
                @Override
                public void onCatched(String uri, String strResult) {
                    try {
                        if (uri.equals("ERROR")) {//请求出错
                            Log.i("ERROR", strResult);
                            sendOrderFailure();
                        } else {//请求没有出错
                            Log.i("json data", strResult);
                            JSONObject json = new JSONObject(strResult);
                            String resultStr = json.optString("result");
                            if ("0".equalsIgnoreCase(resultStr)) {// 请求成功
                                String data = json.optString("data");
                                JSONObject jsonData = new JSONObject(data);
                                IWXAPI wxpayApi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
                                PayReq request = new PayReq();
                                request.appId = jsonData.optString("appid");
                                request.partnerId = jsonData.optString("partnerid");
                                request.prepayId = jsonData.optString("prepayid");
                                request.packageValue = jsonData.optString("package");
                                request.nonceStr = jsonData.optString("noncestr");
                                request.timeStamp = jsonData.optString("timestamp");
                                request.sign = jsonData.optString("sign");
                                wxpayApi.sendReq(request);
                            } else {// 请求失败
                                sendOrderFailure();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendOrderFailure();
                    }

                }
            });
        } else {
            // Returning false tells Cordova the action is not handled, and the callback gets an
            // invalid-action error.
            return false;
        }
        return true;
    }

    // 向页面返回下单失败（result 201）
    private void sendOrderFailure() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "201");
            jsonObject.put("message", "向微信下单失败");
            // Sent with OK status, so the page must check result "201" to see the failure;
            // keepCallback is left unset, so this reply ends the call.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, jsonObject);
            webView.sendPluginResult(pr, WxPlugin.activeCallBackContextID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
