/*
 * Bridges the push SDK to the web page and to native push receivers. execute accepts only names in
 * methodList and runs the private method of the same name by reflection on a single worker thread,
 * so calls run one at a time in arrival order. A method's Boolean or String return becomes the
 * result, while void methods answer the callback themselves. The static transmit methods are entry
 * points for native code: they rely on the last constructed instance, show notifications for
 * incoming payloads, store the client id and forward opened notifications to JavaScript. The
 * instance methods call the SDK with the context field set in initialize or init(Context).
 */
package com.jalnevio.citypark.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.jalnevio.citypark.R;
import com.jalnevio.citypark.activity.PushActivity;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiPlugin extends CordovaPlugin {
    /**
     * Whitelist of actions; each name must match a declared method taking (JSONArray,
     * CallbackContext), or the reflective lookup fails and the page gets an error.
     */
    private static final List<String> methodList = Arrays.asList("init",
            "getVersion", "setTag", "setSilentTime", "stopService",
            "isPushTurnedOn", "turnOnPush", "turnOffPush",
            "sendFeedbackMessage", "getClientid", "bindAlias", "unBindAlias");
    /**
     * Set by every constructor call, so it points at the newest plugin object; the static transmit
     * methods check it before acting.
     */
    private static GeTuiPlugin instance = null;
    private static String TAG = "GeTuiPlugin";
    /**
     * Task and message IDs of the last notification handled by transmitExtra, used to skip repeats
     * of the same pair.
     */
    private static String pushTaskId = "";
    private static String pushMessageId = "";
    /**
     * One thread, so reflective calls never overlap and keep the order in which execute received
     * them.
     */
    private ExecutorService threadPool = Executors
            .newFixedThreadPool(1);

    private Context context = null;

    public GeTuiPlugin() {
        GeTuiPlugin.instance = this;
    }

    /**
     * Creates a plugin object only when none exists; such an object has no webView and no context
     * until initialize or init(Context) runs.
     */
    public static GeTuiPlugin getInstance() {
        if (GeTuiPlugin.instance == null) {
            GeTuiPlugin.instance = new GeTuiPlugin();
        }
        return GeTuiPlugin.instance;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The application context is stored and used for every SDK call made by the instance
        // methods.
        this.context = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(final String action, final JSONArray data,
                           final CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false at once, letting Cordova report them.
        boolean result = methodList.contains(action);
        if (!result)
            return false;
        threadPool.execute(new Runnable() {
            public void run() {
                try {
                    // getDeclaredMethod also finds private methods, and setAccessible is needed to
                    // invoke them; the two-argument signature selects init(JSONArray,
                    // CallbackContext), not init(Context).
                    Method method = GeTuiPlugin.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);
                    method.setAccessible(true);
                    Object value = method.invoke(GeTuiPlugin.this, data, callbackContext);
                    // isPushTurnedOn comes back boxed and becomes a boolean result; getVersion and
                    // getClientid return String; void methods give null and send nothing here.
                    if (value instanceof Boolean) {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, (Boolean) value));
                    } else if (method.getReturnType() == String.class) {
                        callbackContext.success((String) value);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    callbackContext.error(e.toString());
                }
            }
        });
        return true;
    }

    /**
     * For native callers that hold a context before the plugin is initialized; it also replaces
     * the stored context.
     */
    public void init(Context context) {
        this.context = context;
        PushManager.getInstance().initialize(context);
    }

    /**
     * Uses the context from initialize; callbackContext may be null when called directly from
     * native code.
     */
    public void init(JSONArray data, CallbackContext callbackContext) {
        PushManager.getInstance().initialize(this.context);
        if (callbackContext != null)
            callbackContext.success();
    }

    private String getVersion(JSONArray data, CallbackContext callbackContext) {
        return PushManager.getInstance().getVersion(this.context);
    }

    private void setTag(JSONArray data, CallbackContext callbackContext) {
        // Each array element becomes one tag name; an element that cannot be read as a string
        // leaves that tag's name null.
        Tag[] tagParam = new Tag[data.length()];
        for (int i = 0; i < data.length(); i++) {
            Tag t = new Tag();
            String name = null;
            try {
                name = data.getString(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
            t.setName(name);
            tagParam[i] = t;
        }
        int result = PushManager.getInstance().setTag(this.context, tagParam, "");
        // 0 is success; 20001 is reported as too many tags; any other code as a setTag exception.
        switch (result) {
            case 0:
                if (callbackContext != null) {
                    callbackContext.success();
                }
                break;
            case 20001:
                if (callbackContext != null) {
                    callbackContext.error("设置标签失败，tag数量过大");
                }
                break;
            default:
                if (callbackContext != null) {
                    callbackContext.error("设置标签失败，setTag异常");
                }
                break;
        }
    }

    private void setSilentTime(JSONArray data, CallbackContext callbackContext) {
        // Both default to 0 when the array is short; e.g. [22, 8] requests a silent period of 8
        // hours starting at hour 22.
        int beginHour = 0;
        int durationHour = 0;

        try {
            // A non-integer element throws; values read before it are kept and the rest stay 0.
            if (data.length() > 0) {
                beginHour = data.getInt(0);
            }
            if (data.length() > 1) {
                durationHour = data.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean result = PushManager.getInstance().setSilentTime(this.context, beginHour, durationHour);
        // false is always reported as an out-of-range value, the only failure message given.
        if (result) {
            if (callbackContext != null) {
                callbackContext.success();
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("设置静默时间段失败，取值超范围");
            }
        }
    }

    private void stopService(JSONArray data, CallbackContext callbackContext) {
        PushManager.getInstance().stopService(this.context);
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    private boolean isPushTurnedOn(JSONArray data, CallbackContext callbackContext) {
        return PushManager.getInstance().isPushTurnedOn(this.context);
    }

    private void turnOnPush(JSONArray data, CallbackContext callbackContext) {
        PushManager.getInstance().turnOnPush(this.context);
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    private void turnOffPush(JSONArray data, CallbackContext callbackContext) {
        PushManager.getInstance().turnOffPush(this.context);
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    private void sendFeedbackMessage(JSONArray data, CallbackContext callbackContext) {
        String taskid = "";
        String messageid = "";
        // Action id used when the page passes fewer than three elements.
        int actionid = 90000;

        try {
            if (data.length() > 0) {
                taskid = data.getString(0);
            }
            if (data.length() > 1) {
                messageid = data.getString(1);
            }
            if (data.length() > 2) {
                // The third element is read as a string and parsed, so a non-numeric one throws
                // and leaves actionid at 90000 while the IDs already read are kept.
                actionid = Integer.valueOf(data.getString(2));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (PushManager.getInstance().sendFeedbackMessage(this.context, taskid, messageid, actionid)) {
            if (callbackContext != null) {
                callbackContext.success();
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("上行失败");
            }
        }
    }

    private String getClientid(JSONArray data, CallbackContext callbackContext) {
        return PushManager.getInstance().getClientid(this.context);
    }

    private void bindAlias(JSONArray data, CallbackContext callbackContext) {
        // Stays empty when no argument is given, and the empty alias is still sent to the SDK.
        String alias = "";

        try {
            if (data.length() > 0) {
                alias = data.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (PushManager.getInstance().bindAlias(this.context, alias)) {
            if (callbackContext != null) {
                callbackContext.success();
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("绑定失败");
            }
        }
    }

    private void unBindAlias(JSONArray data, CallbackContext callbackContext) {
        String alias = "";

        try {
            if (data.length() > 0) {
                alias = data.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same argument handling as bindAlias; the SDK's boolean alone decides between success and
        // the unbind-failed error.
        if (PushManager.getInstance().unBindAlias(this.context, alias, true)) {
            if (callbackContext != null) {
                callbackContext.success();
            }
        } else {
            if (callbackContext != null) {
                callbackContext.error("解绑失败");
            }
        }
    }

    /**
     * Builds a tap intent for WXPayEntryActivity carrying the push fields, with value added only
     * for type 2; other types produce no notification.
     */
    private static void showNotification(Context context, String taskid, String messageid, String title, String message, int type, String value) {
        PendingIntent pendingIntent = null;

        switch (type) {
            case 1: {
                Intent intent = new Intent(context, WXPayEntryActivity.class);
                intent.putExtra("taskId", taskid);
                intent.putExtra("messageId", messageid);
                intent.putExtra("pushTitle", title);
                intent.putExtra("pushMessage", message);
                intent.putExtra("pushType", type);
                // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
                // PendingIntent whose extras are replaced by the newest.
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            }
            case 2: {
                Intent intent = new Intent(context, WXPayEntryActivity.class);
                intent.putExtra("taskId", taskid);
                intent.putExtra("messageId", messageid);
                intent.putExtra("pushTitle", title);
                intent.putExtra("pushMessage", message);
                intent.putExtra("pushType", type);
                intent.putExtra("pushValue", value);
                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            }
            default:
                break;
        }

        if (pendingIntent != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.getNotification();
            notification.defaults = Notification.DEFAULT_SOUND;
            // Ongoing plus auto-cancel: the user cannot swipe it away, but tapping it removes it.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 0, so a new notification replaces the previous one instead of stacking.
            manager.notify(0, notification);
        }
    }

    /**
     * Handles an incoming payload intent: acknowledges it to the SDK with action id 90001 before
     * parsing, then shows a notification for payload type 1 or 2.
     */
    public static void transmitMessage(Context context, Intent intent) {
        if (GeTuiPlugin.instance != null) {
            try {
                // A missing bundle throws before the acknowledgement; a payload lacking title,
                // message, type or value throws after it, so no notification appears.
                Bundle bundle = intent.getExtras();
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                if (payload != null) {
                    // Decoded with the platform default charset and parsed as a JSON object.
                    String data = new String(payload);
                    JSONObject jo = new JSONObject(data);
                    String title = jo.getString("title");
                    String message = jo.getString("message");
                    int type = jo.getInt("type");
                    String value = jo.getString("value");
                    switch (type) {
                        case 1:
                        case 2:
                            showNotification(context, taskid, messageid, title, message, type, value);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the client id in the tap preferences under GeTuiClientId, only once a plugin object
     * exists; commit writes synchronously.
     */
    public static void transmitClientId(Context context, String clientid) {
        if (GeTuiPlugin.instance != null) {
            try {
                SharedPreferences settings = context.getSharedPreferences("tap", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("GeTuiClientId", clientid);
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers an opened notification to the page by running a JavaScript callback in the WebView;
     * does nothing until a plugin object exists.
     */
    public static void transmitOpen(JSONObject value) {
        if (GeTuiPlugin.instance != null) {
            JSONObject jo = new JSONObject();
            try {
                String s = value.toString();
                // Adds a backslash before each double quote so that, after the JavaScript string
                // literal consumes one escape layer, the argument is JSON whose message holds the
                // serialized value; e.g. {"a":1} arrives as {"message":"{\"a\":1}"}.
                s = s.replaceAll("\"", "\\\\\"");
                jo.put("message", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // 转义单引号，避免跳出 JavaScript 字符串
            String js = String.format(
                    "window.plugins.PushPlugin.receiveMessageInAndroidCallback('%s');",
                    jo.toString().replace("'", "\\'"));
            try {
                // A failure here is only printed; the page then misses the message.
                GeTuiPlugin.instance.webView.sendJavascript(js);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the extras that showNotification puts in its tap intent; a task and message pair equal
     * to the last one handled is skipped, so a re-delivered intent acts once.
     */
    public static void transmitExtra(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String taskId = bundle.getString("taskId");
                String messageId = bundle.getString("messageId");
                if (!TextUtils.equals(pushTaskId, taskId) || !TextUtils.equals(pushMessageId, messageId)) {
                    // Updated before the value is parsed, so a notification whose value fails to
                    // parse is still marked handled.
                    pushTaskId = taskId;
                    pushMessageId = messageId;
                    String pushTitle = bundle.getString("pushTitle");
                    String pushMessage = bundle.getString("pushMessage");
                    // pushType is 0 when absent, which matches no case.
                    int pushType = bundle.getInt("pushType");
                    String pushValue = bundle.getString("pushValue");
                    // Only type 2 acts here; type 1 taps do nothing further in this method.
                    switch (pushType) {
                        case 2:
                            if (pushValue != null) {
                                // An http or https value, in any letter case, opens PushActivity
                                // with it as url; anything else must be a JSON object and goes to
                                // the page through transmitOpen, a parse error being printed.
                                if (pushValue.toLowerCase().startsWith("http://") ||
                                        pushValue.toLowerCase().startsWith("https://")) {
                                    Intent pushIntent = new Intent(context, PushActivity.class);
                                    pushIntent.putExtra("url", pushValue);
                                    context.startActivity(pushIntent);
                                } else {
                                    JSONObject value = new JSONObject(pushValue);

                                    JSONObject jo = new JSONObject();
                                    jo.put("title", pushTitle);
                                    jo.put("message", pushMessage);
                                    jo.put("type", pushType);
                                    jo.put("value", value);
                                    transmitOpen(jo);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
