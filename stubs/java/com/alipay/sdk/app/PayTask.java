// Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app, billing, not served here):
// nothing is paid; by default every payment answers "6001" (the user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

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
     * "4000" (order failed) for an empty order, otherwise "6001" unless a test set another status.
     *
     * @param isShowPayLoading ignored: no UI is shown
     * @return the answer's "resultStatus"
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", TextUtils.isEmpty(orderInfo) ? "4000" : takeResultStatus());
        return answer;
    }
}
