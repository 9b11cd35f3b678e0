/*
 * Singleton entry point for the local web bundle and version checks. checkInitOk makes sure
 * files/tap/www/index.html exists, copying the built-in assets/tap/www tree when it is missing.
 * That tree sits inside the files/tap directory that ModelUpdateManager installs into. The two
 * version checks post a form through HttpUtil, so their catcher runs on the main thread. The
 * stored bundle MD5 is read from shared preferences under WXPayEntryActivity.MODEL_TAP_MD5_KEY.
 */
package com.jalnevio.citypark.utility.apibase;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.common.cordova.utility.HttpUtil;
import com.common.cordova.utility.JsonCatcher;
import com.jalnevio.citypark.utility.common.SharedPreferencesUtil;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用接口管理
 */
public class APIManager {

    private static final String TAG = "APIManager";
    /* 本地资源包目录（assets 与 files 下相同） */
    private static final String MODEL_ASSET_PATH = "tap/www";

    private static APIManager instance;

    public static synchronized APIManager getInstance() {
        if (instance == null) {
            instance = new APIManager();
        }
        return instance;
    }

    private APIManager() {
    }

    /**
     * 检查初始化：本地页面不存在时从 assets 复制内置资源包
     *
     * @return 0 页面就绪，非 0 失败
     */
    public int checkInitOk(Context context) {
        File index = new File(context.getFilesDir(), MODEL_ASSET_PATH + "/index.html");
        // Copying runs only when index.html is missing, so existing files are not refreshed here.
        if (!index.exists()) {
            try {
                copyAssets(context.getAssets(), MODEL_ASSET_PATH, new File(context.getFilesDir(), MODEL_ASSET_PATH));
            } catch (IOException e) {
                Log.e(TAG, "copy assets fail", e);
            }
        }
        // The result reflects the file after the attempt: a failed or partial copy that still
        // produced index.html returns 0.
        return index.exists() ? 0 : 1;
    }

    /**
     * 检查资源包 md5 是否与已记录的一致
     *
     * @return 0 一致，非 0 不一致
     */
    public int checkVerifyOk(Context context, String md5) {
        String recorded = SharedPreferencesUtil.getStringValueByKey(WXPayEntryActivity.MODEL_TAP_MD5_KEY);
        // A null md5, or no recorded value, yields 1.
        return md5 != null && md5.equals(recorded) ? 0 : 1;
    }

    /**
     * 检查应用软件升级
     */
    public void checkAppVersion(Context context, String url, JsonCatcher catcher) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "1");
        params.put("versionCode", String.valueOf(APIUtil.getAppVersionCode(context)));
        HttpUtil.sendPost(url, params, catcher);
    }

    /**
     * 检查资源包模块升级
     */
    public void checkModelVersion(Context context, String url, String name, JsonCatcher catcher) {
        String md5 = SharedPreferencesUtil.getStringValueByKey(WXPayEntryActivity.MODEL_TAP_MD5_KEY);
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "1");
        params.put("name", name);
        // A missing stored MD5 is sent as an empty string so that the form always carries the key.
        params.put("md5", md5 == null ? "" : md5);
        HttpUtil.sendPost(url, params, catcher);
    }

    // 递归复制 assets 目录
    private void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        // A path that lists children is a directory and recurses. Anything else is opened and
        // copied as a file after its parent directories are created.
        if (children != null && children.length > 0) {
            target.mkdirs();
            for (String child : children) {
                copyAssets(assets, path + "/" + child, new File(target, child));
            }
        } else {
            target.getParentFile().mkdirs();
            InputStream is = assets.open(path);
            OutputStream os = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.close();
            is.close();
        }
    }
}
