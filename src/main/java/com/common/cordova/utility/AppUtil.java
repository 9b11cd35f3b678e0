/*
 * Reads the integer "channel_id" meta-data entry of the app's own package and returns it as text,
 * or "" if the package lookup throws.
 */
package com.common.cordova.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtil {
    public static String getChannel(Context context) {
        String channel = "";
        int channelId;
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields 0 from getInt, so the result is "0".
            channelId = info.metaData.getInt("channel_id");
            channel = "" + channelId;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channel;
    }
}
