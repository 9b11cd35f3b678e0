// Stand-in for the ChinaPay auth plug-in's global state (com.chinapay.authplugin, billing/auth,
// not served here).
package com.chinapay.authplugin.util;

public class CPGlobaInfo {

    /** Clears the last auth result held by {@link Utils}. */
    public static void init() {
        Utils.clear();
    }
}
