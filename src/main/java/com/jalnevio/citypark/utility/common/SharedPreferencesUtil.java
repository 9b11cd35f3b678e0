/*
 * Reads and writes string settings in the app-private preferences file "tap", fetched through the
 * TfApplication instance on every call, so that instance must exist before any use.
 */
package com.jalnevio.citypark.utility.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnevio.citypark.base.TfApplication;

/**
 * 应用配置存取（配置文件 tap）
 */
public class SharedPreferencesUtil {

    private static final String PREFS_NAME = "tap";

    private static SharedPreferences getPreferences() {
        return TfApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存字符串
     */
    public static void setStringValueByKey(String key, String value) {
        // commit() writes synchronously on the calling thread before returning.
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * 读取字符串，没有时返回 null
     */
    public static String getStringValueByKey(String key) {
        return getPreferences().getString(key, null);
    }
}
