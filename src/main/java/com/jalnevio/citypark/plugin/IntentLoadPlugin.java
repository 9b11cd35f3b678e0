/*
 * Opens another installed app for the page, or downloads and installs it when absent. The single
 * action looks up the package's launch intent; if there is none, it registers an UpdateManager
 * listener that only logs and asks UpdateManager to fetch the package file from the server host in
 * the app's string resources. The callback context is never used, so the page gets no result
 * either way.
 */
package com.jalnevio.citypark.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.common.cordova.utility.UpdateManager;
import com.jalnevio.citypark.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class IntentLoadPlugin extends CordovaPlugin {

    private Activity currentActivity = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        currentActivity = this.cordova.getActivity();
        if ("opencoollg".equals(action)) {
            // 现在检测系统中是否存在能启动的应用
            Intent intent = currentActivity.getPackageManager().getLaunchIntentForPackage("com.github.coollg");
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity.
            if (intent != null) {
                // 如果存在的话直接启动这个应用
                currentActivity.startActivity(intent);
            } else {
                try {
                    // 不存在则下载并安装
                    UpdateManager.getInstance(currentActivity).setOnProxyListener(new UpdateManager.onDownCore() {
                        @Override
                        public void onUpdate(int progress) {
                        }

                        @Override
                        public void onError() {
                            Log.e("WXPayEntryActivity", "onError");
                        }

                        @Override
                        public void onComplete() {
                            Log.i("WXPayEntryActivity", "onComplete");
                        }

                        @Override
                        public void onCancel() {
                            Log.i("WXPayEntryActivity", "onCancel");
                        }
                    });

                    // The host comes from the server_host string resource, and the package file
                    // path under it is fixed.
                    String serverHost = currentActivity.getResources().getString(R.string.server_host);


                    String softInstallPath = serverHost + "/resourceDownload/app-KLG-release.apk";

                    UpdateManager.getInstance(currentActivity).downloadAndInstallApk(1, 5, "1.0.1",
                            "com.github.coollg", "正在下载和安装库乐购系统", softInstallPath, "正在安装", true);
                } catch (Exception e) {
                    // Setup errors are only logged; the page is not told.
                    Log.e("download coollg Apk", e.getMessage());
                }
            }
            return true;
        } else return false;
    }

}
