/*
 * Static helpers that read the installed version code, the package name, a channel id from an
 * asset file, and the free space on the data partition.
 */
package com.jalnevio.citypark.utility.apibase;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 应用信息工具
 */
public class APIUtil {

    /**
     * 已安装的版本号，失败时返回 0
     */
    public static int getAppVersionCode(Context context) {
        try {
            // Any failure, such as the package not being found, gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 应用包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 从 assets 中的渠道文件读取渠道号，没有时返回 ""
     */
    public static String getChannelId(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            // The file is read whole as UTF-8 and trimmed, so content of 1001 followed by a
            // newline gives 1001. A missing file or read error gives an empty string.
            return bos.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 数据分区剩余空间是否足够
     */
    public static boolean hasEnoughModelSpace(long bytes) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Compares against the bytes available to the app rather than all free bytes.
        return stat.getAvailableBytes() >= bytes;
    }
}
