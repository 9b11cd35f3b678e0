/*
 * Checks the GeTui push plug-in's answers, PushReceiver's handling of payload and client-id
 * broadcasts, and what the main activity does when a push is tapped. A URL push opens PushActivity
 * through the notification's saved intent. A push whose value is JSON goes to the page as a script
 * call instead, and it must run only once per tap.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalnevio.citypark.activity.PushActivity;
import com.jalnevio.citypark.receiver.PushReceiver;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The push plug-in's actions, the push receiver and a tapped push notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void everyPushActionAnswersItsCallback() {
        WXPayEntryActivity activity = started();
        // Each row holds an action, its JSON arguments and the text that must follow the callback
        // id on the bridge.
        String[][] calls = {
                {"init", "[]", " "}, {"getVersion", "[]", " sstandin-1.0"}, {"setTag", "[\"a\",\"b\"]", " "},
                {"setSilentTime", "[22,8]", " "}, {"stopService", "[]", " "}, {"isPushTurnedOn", "[]", " f"},
                {"turnOnPush", "[]", " "}, {"isPushTurnedOn", "[]", " t"}, {"turnOffPush", "[]", " "},
                {"sendFeedbackMessage", "[\"t1\",\"m1\",\"90001\"]", " "}, {"getClientid", "[]", " s"},
                {"bindAlias", "[\"u1\"]", " "}, {"unBindAlias", "[\"u1\"]", " "},
                {"setTag", tags(201), " s设置标签失败，tag数量过大"}, {"setSilentTime", "[24,1]", " s设置静默时间段失败，取值超范围"},
                {"unBindAlias", "[\"u1\"]", " s解绑失败"}, {"bindAlias", "[\"\"]", " s绑定失败"}};
        // Rows run in order on one activity, so some answers depend on earlier calls.
        // isPushTurnedOn answers " f" before turnOnPush and " t" after it, and the second
        // unBindAlias of u1 answers 解绑失败.
        for (String[] call : calls) {
            String id = exec(activity, "GeTuiPlugin", call[0], call[1]);
            waitFor(() -> bridge(activity).contains(id + call[2]));
            // An answer contains 失败 exactly when the bridge also carries "F09 " followed by that
            // id.
            assertEquals(call[0], call[2].contains("失败"), bridge(activity).contains("F09 " + id));
        }
    }

    @Test
    public void pushReceiverNotifiesPayloadsAndTappingOneOpensItsUrl() {
        ActivityController<WXPayEntryActivity> controller = start(false);
        WXPayEntryActivity activity = controller.get();
        waitFor(() -> loaded(activity) != null);
        Intent payload = new Intent().putExtra("action", 10001).putExtra("taskid", "task-1").putExtra("messageid", "msg-1")
                .putExtra("payload", "{\"title\":\"停车提醒\",\"message\":\"已入场\",\"type\":2,\"value\":\"https://example.org/a\"}"
                        .getBytes(StandardCharsets.UTF_8));
        // Action 10001 with a JSON payload must post notification 0 with the payload's title and
        // message.
        new PushReceiver().onReceive(activity.getApplicationContext(), payload);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("停车提醒", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已入场", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the notification's saved intent back to the activity must start PushActivity
        // with the payload's value as its url extra.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.org/a", opened.getStringExtra("url"));

        new PushReceiver().onReceive(activity, new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
        // Action 10002 stores the client id under GeTuiClientId in the "tap" preferences, the file
        // SharedPreferencesUtil uses.
        assertEquals("cid-1", activity.getSharedPreferences("tap", Context.MODE_PRIVATE).getString("GeTuiClientId", null));
    }

    @Test
    public void tappedJsonPushReachesThePageOnce() {
        ActivityController<WXPayEntryActivity> controller = start(false);
        WXPayEntryActivity activity = controller.get();
        waitFor(() -> loaded(activity) != null);
        bridge(activity);
        Intent tap = new Intent(activity, WXPayEntryActivity.class).putExtra("taskId", "task-2").putExtra("messageId", "msg-2")
                .putExtra("pushTitle", "订单").putExtra("pushMessage", "已支付").putExtra("pushType", 2)
                .putExtra("pushValue", "{\"page\":\"order\"}");
        // An intent carrying only a WeChat command extra arrives first, and the tap after it must
        // still reach the page.
        controller.newIntent(new Intent(activity, WXPayEntryActivity.class).putExtra("_wxapi_command_type", 5));
        controller.newIntent(tap);
        String script = "window.plugins.PushPlugin.receiveMessageInAndroidCallback(";
        assertTrue(bridge(activity).contains(script));
        assertTrue(bridge(activity).contains("订单"));
        assertTrue(bridge(activity).contains("order"));
        // Delivering the same tap again must not run the script a second time, and a JSON value
        // starts no activity.
        controller.newIntent(tap);
        assertEquals(bridge(activity).indexOf(script), bridge(activity).lastIndexOf(script));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds a JSON array of tag strings, e.g. 2 gives ["t0","t1"].
     */
    private static String tags(int count) {
        StringBuilder tags = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            tags.append(i == 0 ? "" : ",").append("\"t").append(i).append('"');
        }
        return tags.append(']').toString();
    }
}
