/*
 * Runs each payment plug-in action the way the page calls it: exec returns the callback id, and
 * bridge returns the text sent back to the page. WeChat answers come later through the activity's
 * onResp, matched to the pending id kept in WxPlugin. Alipay answers follow the status its PayTask
 * gives, and ChinaPay auth results are picked up when the activity resumes. Stopping the Backend's
 * server checks the offline path of each order request.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.chinapay.authplugin.util.Utils;
import com.jalnevio.citypark.plugin.WxPlugin;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** WeChat pay, Alipay and the ChinaPay auth result, through the plug-ins as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        release("versionCode", "1");
    }

    @Test
    public void wxParkOrderGoesToWeChatAndItsResultToThePage() {
        WXPayEntryActivity activity = started();
        String id = exec(activity, "WxPlugin", "payparkcostbywx", "[{\"orderId\":5}]");
        // WeChat isn't installed here, so the SDK refuses the prepared order at its signature check
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> "sendReq failed for wechat app signature check failed".equals(log.msg)));
        // The id stays stored as the pending callback, and the page gets no answer until a WeChat
        // response comes in.
        assertEquals(id, WxPlugin.activeCallBackContextID);
        assertFalse(bridge(activity).contains(id));

        String[] messages = {"支付成功", "支付失败", "用户取消了支付", "支付失败", "支付授权被拒绝", "支付不支持"};
        // Codes run from 0 down to -5 and index the messages by their negation. For example, code
        // -2 gives messages[2], "用户取消了支付", with result 10. Only code 0 gives result 0.
        for (int code = 0; code >= -5; code--) {
            PayResp resp = new PayResp();
            resp.errCode = code;
            activity.onResp(resp);
            assertTrue(bridge(activity).endsWith(id + " {\"result\":" + (code == 0 ? 0 : 10)
                    + ",\"message\":\"" + messages[-code] + "\"}\n"));
        }
    }

    @Test
    public void wxOrderFailuresAnswer201() {
        WXPayEntryActivity activity = started();
        String park = exec(activity, "WxPlugin", "payparkcostbywx", "[{\"orderId\":0}]");
        // An order id of 0 must answer result "201" as a quoted string, unlike the numeric 0 and
        // 10 of paid and unpaid answers.
        waitFor(() -> bridge(activity).contains(park + " {\"result\":\"201\",\"message\":\"向微信下单失败\"}"));
        String recharge = exec(activity, "WxPlugin", "rechargebywx", "[{\"userId\":0,\"amountType\":1}]");
        waitFor(() -> bridge(activity).contains(recharge + " {\"result\":\"201\""));
        // With the server stopped, both order requests must still answer "201".
        backend.server.stop(0);
        String offline = exec(activity, "WxPlugin", "rechargebywx", "[{\"userId\":3,\"amountType\":1}]");
        waitFor(() -> bridge(activity).contains(offline + " {\"result\":\"201\""));
        String parkOffline = exec(activity, "WxPlugin", "payparkcostbywx", "[{\"orderId\":5}]");
        waitFor(() -> bridge(activity).contains(parkOffline + " {\"result\":\"201\""));
    }

    @Test
    public void alipayAnswersUnpaidAndNamesEachFailure() {
        WXPayEntryActivity activity = started();
        String park = exec(activity, "AlipayPlugin", "payparkcost", "[{\"orderId\":7}]");
        // With no status set beforehand, the park payment ends unpaid and the toast says the user
        // cancelled.
        waitFor(() -> bridge(activity).contains(park + " {\"result\":10,\"message\":\"支付失败\"}"));
        assertTrue(ShadowToast.showedToast("用户中途取消"));

        String[][] cases = {{"4000", "订单支付失败"}, {"5000", "重复请求"}, {"6002", "网络连接出错"}, {"8000", "支付失败， 未知错误"}};
        // Each status set before the call must show its own toast and answer result 10; after the
        // loop, 9000 must answer 0 with 支付成功.
        for (String[] status : cases) {
            PayTask.setNextResultStatus(status[0]);
            String id = exec(activity, "AlipayPlugin", "rechargebyalipay", "[{\"userId\":3,\"amountType\":1}]");
            waitFor(() -> bridge(activity).contains(id + " {\"result\":10"));
            assertTrue(ShadowToast.showedToast(status[1]));
        }
        PayTask.setNextResultStatus("9000");
        String paid = exec(activity, "AlipayPlugin", "rechargebyalipay", "[{\"userId\":3,\"amountType\":1}]");
        waitFor(() -> bridge(activity).contains(paid + " {\"result\":0,\"message\":\"支付成功\"}"));
        // Offline, both actions answer result 10 with 支付失败.
        backend.server.stop(0);
        for (String action : new String[]{"payparkcost", "rechargebyalipay"}) {
            String offline = exec(activity, "AlipayPlugin", action, "[{\"orderId\":7,\"userId\":3,\"amountType\":1}]");
            waitFor(() -> bridge(activity).contains(offline + " {\"result\":10,\"message\":\"支付失败\"}"));
        }
    }

    @Test
    public void chinaPayAuthResultArrivesOnResumeAsResult991() {
        ActivityController<WXPayEntryActivity> controller = start(false);
        WXPayEntryActivity activity = controller.get();
        waitFor(() -> loaded(activity) != null);
        List<Intent> results = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        CordovaPlugin caller = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                codes.add(requestCode);
                codes.add(resultCode);
                results.add(intent);
            }
        };
        CordovaInterface cordova = cordovaView(activity).getPluginManager().getPlugin("JSPlugin").cordova;
        // The plug-in asks for request 991, yet the platform records a plain start with request
        // code -1. The result therefore has to come from the resume after Utils.setResult.
        cordova.startActivityForResult(caller, new Intent("chinapay.AUTH"), 991);
        assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        Utils.setResult("<respCode>0000</respCode>", "张三", "01", "110101", "6222", "13800000000", "sign");
        // Pausing and resuming makes the activity read the stored auth result. A 0000 code must
        // reach the caller as request 991 with RESULT_OK (-1) and the holder's details as extras,
        // and the stored result must then be cleared.
        controller.pause().resume();
        assertEquals("张三", results.get(0).getStringExtra("cerName"));
        assertEquals("sign", results.get(0).getStringExtra("respSign"));
        assertNull(Utils.getPayResult());

        cordova.startActivityForResult(caller, new Intent("chinapay.AUTH"), 991);
        Utils.setResult("<respCode>1001</respCode><respDesc>卡号错误</respDesc>", null, null, null, null, null, null);
        // A failing code reaches the caller with result code 4, and the code and description
        // arrive as the code and msg extras.
        controller.pause().resume();
        assertEquals("1001", results.get(1).getStringExtra("code"));
        assertEquals("卡号错误", results.get(1).getStringExtra("msg"));
        assertEquals(java.util.Arrays.asList(991, -1, 991, 4), codes);
    }
}
