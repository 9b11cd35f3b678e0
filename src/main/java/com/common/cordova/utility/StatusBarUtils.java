/*
 * Collapses the notification panel by reflection on the statusbar system service, choosing the
 * method name by API level.
 */
package com.common.cordova.utility;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * 状态栏工具
 */
public class StatusBarUtils {

    /**
     * 收起通知栏，失败时忽略
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            Method collapse;
            // API 16 and below expose collapse, later levels collapsePanels. Any failure,
            // including a missing service or method, is printed and ignored.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                collapse = service.getClass().getMethod("collapse");
            } else {
                collapse = service.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
