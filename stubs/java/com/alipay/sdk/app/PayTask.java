// Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app, billing, not served here):
// nothing is paid; by default every payment answers "6001" (the user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Pays an order; here no payment is made and the answer is unpaid unless a test says else. */
public class PayTask {

    private static final String DEFAULT_STATUS = "6001";
    private static String nextResultStatus;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: the resultStatus the next {@link #payV2} call with a non-empty order
     * answers (e.g. "9000", "4000", "5000", "6002"); later calls answer "6001" again.
     * Null clears a pending status.
     */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String s = nextResultStatus != null ? nextResultStatus : DEFAULT_STATUS;
        nextResultStatus = null;
        return s;
    }

    /**
     * Answers the payment of {@code orderInfo} ("key=value&..." as made by the server):
     * "4000" for an empty order, otherwise "6001" (cancelled) unless a test set another status.
     *
     * @param isShowPayLoading ignored: no UI is shown
     * @return "resultStatus", "result" (the trade for "9000", else empty) and "memo"
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        String status = TextUtils.isEmpty(orderInfo) ? "4000" : takeResultStatus();
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", status);
        answer.put("result", "9000".equals(status) ? tradeResult(orderInfo) : "");
        answer.put("memo", memo(status));
        return answer;
    }

    /** The trade response Alipay gives for a paid order, built from the order's fields. */
    private static String tradeResult(String orderInfo) {
        Map<String, String> order = new HashMap<>();
        for (String pair : orderInfo.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return "{\"alipay_trade_app_pay_response\":{\"code\":\"10000\",\"msg\":\"Success\","
                + "\"out_trade_no\":\"" + jsonText(order.get("out_trade_no")) + "\","
                + "\"total_amount\":\"" + jsonText(order.get("total_amount")) + "\"}}";
    }

    private static String memo(String status) {
        switch (status) {
            case "9000":
                return "";
            case "8000":
                return "正在处理中";
            case "4000":
                return "订单支付失败";
            case "5000":
                return "重复请求";
            case "6001":
                return "用户中途取消";
            case "6002":
                return "网络连接出错";
            case "6004":
                return "支付结果未知";
            default:
                return "其它支付错误";
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String jsonText(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
