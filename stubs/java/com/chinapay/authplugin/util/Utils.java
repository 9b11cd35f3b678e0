// Stand-in for the ChinaPay auth plug-in's result holder (com.chinapay.authplugin, billing/auth,
// not served here): there is no result until a test's own call sets one.
package com.chinapay.authplugin.util;

/** The last auth result; all null until {@link #setResult} and after {@link CPGlobaInfo#init}. */
public class Utils {

    private static String payResult;
    private static String cerName;
    private static String cerType;
    private static String cerNo;
    private static String cardNo;
    private static String mobile;
    private static String respSign;

    /**
     * For tests only: sets the result the plug-in would leave, e.g. a payResult holding
     * "&lt;respCode&gt;0000&lt;/respCode&gt;" for success.
     */
    public static synchronized void setResult(String payResult, String cerName, String cerType,
                                              String cerNo, String cardNo, String mobile,
                                              String respSign) {
        Utils.payResult = payResult;
        Utils.cerName = cerName;
        Utils.cerType = cerType;
        Utils.cerNo = cerNo;
        Utils.cardNo = cardNo;
        Utils.mobile = mobile;
        Utils.respSign = respSign;
    }

    static synchronized void clear() {
        setResult(null, null, null, null, null, null, null);
    }

    public static synchronized String getPayResult() {
        return payResult;
    }

    public static synchronized String getCerName() {
        return cerName;
    }

    public static synchronized String getCerType() {
        return cerType;
    }

    public static synchronized String getCerNo() {
        return cerNo;
    }

    public static synchronized String getCardNo() {
        return cardNo;
    }

    public static synchronized String getMobile() {
        return mobile;
    }

    public static synchronized String getRespSign() {
        return respSign;
    }
}
