/*
 * Hosts the app's Cordova web view and runs its startup. On the first launch after the version
 * code rises, it shows a swipe guide. A staged init sequence, stepped by the base class's handler
 * index, then records the version, loads the local start page, checks for an app upgrade and
 * checks for a resource-bundle upgrade. A connectivity receiver reruns those checks when one was
 * skipped while offline. The activity also takes WeChat SDK intents and passes pay responses to
 * the page through WxPlugin's stored callback id, and on resume it passes ChinaPay results to
 * Cordova under request code 991.
 */
package com.jalnevio.citypark.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chinapay.authplugin.util.CPGlobaInfo;
import com.chinapay.authplugin.util.Utils;
import com.common.cordova.messenger.MessageCenterPlugin;
import com.common.cordova.utility.JsonCatcher;
import com.common.cordova.utility.UpdateManager;
import com.common.sdk.update.ModelUpdateManager;
import com.jalnevio.citypark.R;
import com.jalnevio.citypark.activity.ListInitActivity;
import com.jalnevio.citypark.component.guideView.ViewPagerManager;
import com.jalnevio.citypark.component.thread.TFActivityThread;
import com.jalnevio.citypark.component.widget.CustomAlertDialog;
import com.jalnevio.citypark.component.widget.LoadingDialog;
import com.jalnevio.citypark.network.NetworkManager;
import com.jalnevio.citypark.plugin.GeTuiPlugin;
import com.jalnevio.citypark.plugin.WxPlugin;
import com.jalnevio.citypark.receiver.ConnectionChangeReceiver;
import com.jalnevio.citypark.utility.apibase.APIManager;
import com.jalnevio.citypark.utility.apibase.APIUtil;
import com.jalnevio.citypark.utility.common.SharedPreferencesUtil;
import com.jalnevio.citypark.utility.common.SystemBarTintManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends ListInitActivity implements IWXAPIEventHandler {
    public static final String TAG = "WXPayEntryActivity";
    /**
     * Set in onCreate from the server_host string resource, and both upgrade URLs are built from
     * it: a host H gives H/upgrade/upgradeApp and H/upgrade/upgradeBundle.
     */
    public static String serverHost = "";
    /**
     * Preference key under which the md5 from the latest module-upgrade response is saved, just
     * before that bundle download starts.
     */
    public static final String MODEL_TAP_MD5_KEY = "modeltap_md5_key";
    private static final int MAX_ERROR_COUNT = 3; //资源包最大尝试次数
    private LinearLayout dotsll;
    private ViewPagerManager vpm;
    private RelativeLayout guideView;
    private LinearLayout ll_mainpage;

    private String appUpdateUrl = "";//应用软件升级URL
    private String moduleUpdateUrl = "";//模块升级URL
    private ProgressDialog progressDialog;
    /**
     * True when the installed version code is greater than the one stored under version_key. It
     * decides whether the guide is built, and later whether startEnd, onMessage and onDestroy tear
     * it down.
     */
    private boolean isFirstStart = false;
    private int errorCount = 0;
    /**
     * Starts as "1", so a failure that arrives before any upgrade response has set it is treated
     * as forced and shows the exit dialog instead of continuing.
     */
    private String modelUpgradeType = "1";//是否资源包模块强制升级并退出 0 不强制 1强制
    /**
     * Cleared by handleError; the bundle update's onEnd reloads the page and posts success only
     * while this is still true.
     */
    private boolean modelUpgradeSuccess = true;
    /**
     * Decides whether the app-version check posts a success message to the activity handler; it is
     * reset to true at the start of each response.
     */
    private boolean nextFlag = true;
    private LoadingDialog loadingDialog;
    /**
     * Reset to 2 at the start of every app-version response and replaced by the server's
     * upgradeLevel only when the response carries a data object.
     */
    private int appUpgradeType = 2;//是否版本升级强制升级 1 强制升级 2 不强制
    private String tapMd5 = "";
    /**
     * Static so that the static synCookies can read it; it stays null until start_app has run in
     * this process.
     */
    private static String loadUrlStr = null;//load当前加载URL
    /**
     * Makes sure reInit runs at most once, whether entry comes from the guide's last click or
     * straight from onCreate.
     */
    private boolean isFirstEnterFlag = true;
    private BroadcastReceiver mNetworkStateReceiver;// 网络改变接收器
    /**
     * Set when step 2 or 3 finds no network; the connectivity receiver consumes it to restart the
     * checks.
     */
    private boolean isNeedRecheckUpdateAndMd5 = false;//是否需要重新更新检测
    private boolean isCheckedUpdateAndMd5 = false;//是否已检测过更新包与md5


    /**
     * Created in onCreate and used again in onNewIntent to route later WeChat intents to onReq or
     * onResp.
     */
    private IWXAPI wxpayApi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the Cordova config before Config.getStartUrl or Config.getErrorUrl is used
        // anywhere in this class.
        Config.init(this);

        serverHost = getResources().getString(R.string.server_host);
        appUpdateUrl = serverHost + "/upgrade/upgradeApp";
        moduleUpdateUrl = serverHost + "/upgrade/upgradeBundle";

        /* 创建上层容器，集成cordova的显示*/
        setContentView(R.layout.activity_main);

        // Must be looked up before setStatusColor, which casts and edits this view's layout
        // params.
        ll_mainpage = (LinearLayout) this.findViewById(R.id.ll_mainpage);
        /**
         * 设置状态栏
         */
        setStatusColor(R.color.statusbackground);


        //版本更新
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On a fresh install nothing is stored, so lastVersion defaults to 0 and a current code of
        // 5 sets isFirstStart. The stored value is raised only later, in if_app_update_version, so
        // a launch that never reaches that step shows the guide again next time.
        int lastVersion = prefs.getInt("version_key", 0);
        int currentVersion = APIUtil.getAppVersionCode(this);//更新版本
        if (currentVersion > lastVersion) {
            isFirstStart = true;
        }
        loadingDialog = new LoadingDialog(this);//在create初始化dialog
        loadingDialog.setCanceledOnTouchOutside(false);
        // The guide is built 1000 ms later through a post on ll_mainpage. Otherwise init starts at
        // once through enterNext.
        if (isFirstStart) {
            ll_mainpage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initGuide();
                }
            }, 1000);
        } else {
            enterNext();
        }


        // 注册网络变化广播接受者
        mNetworkStateReceiver = new MyConnectionChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);

        // Handling the launching intent here lets a WeChat response that starts this activity
        // fresh reach onResp; the same app id is used to create the API and to register it.
        wxpayApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        wxpayApi.handleIntent(getIntent(), this);

        wxpayApi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Makes the guide container visible and builds a ViewPagerManager on the pager id. Of the
     * three guide callbacks, only onLastClick acts, by calling enterNext. The white background is
     * posted, so it is applied from the UI queue after this method returns.
     */
    private void initGuide() {
        guideView = (RelativeLayout) this.findViewById(R.id.guidpager_mainpage);
        guideView.setVisibility(View.VISIBLE);
        ViewPager pager = (ViewPager) this.findViewById(R.id.guidpager_viewpager);
        dotsll = (LinearLayout) this.findViewById(R.id.guidpager_dots);
        vpm = new ViewPagerManager(this, R.id.guidpager_viewpager);
        vpm.setOnGuide(new ViewPagerManager.GuideLinstener() {

            @Override
            public void onLastPage() {

            }

            @Override
            public void onLastClick() {
                enterNext();
            }

            @Override
            public void onEnd() {

            }
        });
        ll_mainpage.post(new Runnable() {

            @Override
            public void run() {
                ll_mainpage.setBackgroundColor(Color.WHITE);
            }
        });
    }

    //进入app
    private void enterNext() {
        // The flag is cleared before reInit, so a second call, such as a repeated last-page click,
        // does nothing.
        if (isFirstEnterFlag) {
            isFirstEnterFlag = false;
            reInit();
        }
    }

    //进入app结束
    private void startEnd() {
        // guideView is assigned only in initGuide, so it is touched only when isFirstStart says
        // the guide was built. The web view is then shown and the loading dialog opened in step 0
        // is closed.
        if (isFirstStart) {
            if (null != vpm) {
                vpm.clearImages();
            }
            guideView.setVisibility(View.GONE);
        }
        appView.getView().setVisibility(View.VISIBLE);//主要模块显示
        appView.getView().requestFocus();//appview重新获取焦点

        if (loadingDialog != null) {

            loadingDialog.dismiss();//应用程序载入进度关闭


        }
    }

    //自定的处理方法
    @Override
    public Object onMessage(String id, Object data) {
        super.onMessage(id, data);
        // Repeats startEnd's reveal steps for the page's dataLoaded message, so whichever comes
        // first shows the page; repeating setVisibility and dismissing an already dismissed dialog
        // change nothing.
        if ("dataLoaded".equals(id)) {
            if (isFirstStart) {
                if (null != vpm) {
                    vpm.clearImages();
                }
                guideView.setVisibility(View.GONE);
            }
            appView.getView().setVisibility(View.VISIBLE);//主要模块显示
            appView.getView().requestFocus();//appview重新获取焦点

            if (loadingDialog != null) {

                loadingDialog.dismiss();//应用程序载入进度关闭

            }
        }
        return null;//必须需要
    }

    //app必须，创建主界面view
    @Override
    protected void createViews() {
        // Why are we setting a constant as the ID? This should be investigated

        appView.getView().setId(100);
        // The web view fills ll_mainpage and starts as GONE; it is shown only by startEnd or the
        // dataLoaded message.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        appView.getView().setLayoutParams(layout);

        appView.getView().requestFocusFromTouch();
        ll_mainpage.addView(appView.getView());
        appView.getView().setVisibility(View.GONE);//默认隐藏
    }

    //异步处理主方法
    @Override
    protected void initStep() {
        super.initStep();
        // Index 0 shows the loading dialog and does the version bookkeeping on a worker thread.
        // Index 1 loads the page and continues. Indexes 2 and 3 run the app and module upgrade
        // checks only when online. Any other index does nothing.
        switch (getInit_updata_handler_index()) {
            case 0://更新APP版本
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                async_app_update_version();
                break;
            case 1://进入APP
                start_app();
                continue_init();
                break;
            case 2://更新软件升级
                // When offline, init moves on, and the flag lets the connectivity receiver later
                // reset the index to 2, which reruns both checks.
                if (NetworkManager.isConnect()) {
                    checkAppVersionTest();
                    isCheckedUpdateAndMd5 = true;//已确认更新
                } else {//无网络
                    continue_init();//默认进程继续
                    isNeedRecheckUpdateAndMd5 = true;//重新确认更新
                }
                break;
            case 3://更新模块升级
                if (NetworkManager.isConnect()) {
                    checkModelVersionTest();
                    isCheckedUpdateAndMd5 = true;//已确认更新
                } else {//无网络
                    continue_init();//默认进程继续
                    isNeedRecheckUpdateAndMd5 = true;//重新确认更新
                }
                break;
        }
    }

    //app版本开始更新(异步)
    private boolean if_app_update_version() {
        // Runs on the worker thread started by async_app_update_version, so the synchronous commit
        // below does not block the UI.
        boolean success = false;
        try {
            String packageName = getPackageName();
            //获取packagemanager的实例
            PackageManager packageManager = getPackageManager();
            //得到对应包名的的版本号getPackageInfo(packageName, 0)
            PackageInfo packinfo = packageManager.getPackageInfo(packageName, 0);
            int currentVersion = packinfo.versionCode;


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int lastVersion = prefs.getInt("version_key", 0);
            //检查初始化是否完成
            checkInitOkTest();
            //版本更新
            if (currentVersion > lastVersion) {
                // The stored code is only ever raised: a downgrade, where the current code is
                // lower, leaves it untouched.
                prefs.edit().putInt("version_key", currentVersion).commit();
            }
            success = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Called after the catch as well, so a missing package entry still lets init go on to the
        // next step.
        continue_init();
        return success;
    }

    //对外异步接口
    private void async_app_update_version() {
        // A new thread is started on each call and nothing waits on it; the next step is driven by
        // continue_init inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if_app_update_version();
            }
        }).start();
    }

    //运行app
    private void start_app() {
        MessageCenterPlugin.getStationInfo(this);
        APIUtil.getChannelId(this, "tfchannel");//获取渠道号默认参数渠道号文件tfchannel
        loadUrlStr = "file://" + this.getFilesDir().getAbsolutePath() + "/tap/www/index.html";
        Log.i(TAG, "urlPath:" + loadUrlStr);
        CookieManager.setAcceptFileSchemeCookies(true);
        super.loadUrl(loadUrlStr);
        // Passes the launch intent's extras after the page load is requested. startEnd then
        // reveals the view at once, without waiting for dataLoaded.
        GeTuiPlugin.transmitExtra(this, getIntent());
        startEnd();
    }

    //	#检查初始化是否完成
    public int checkInitOkTest() {
        Log.i("API", "checkInitOkTest");
        return APIManager.getInstance().checkInitOk(this);
    }

//	#检查模块包是否验证成功

    public int checkVerifyOkTest(String tapMd5) {
        Log.i("API", "checkVerifyOkTest");
        return APIManager.getInstance().checkVerifyOk(this, tapMd5);
    }


    //	//##检查应用软件升级
    public void checkAppVersionTest() {
        // Runs the request on a TFActivityThread bound to the init handler. The response arrives
        // in onCatched, where an "ERROR" uri means json holds error text rather than a response
        // body.
        new TFActivityThread(this.getInit_updata_handler()) {
            @Override
            public void run() {
                Log.i("API", "checkAppVersionTest");
                APIManager.getInstance().checkAppVersion(WXPayEntryActivity.this, appUpdateUrl, new JsonCatcher() {

                    @Override
                    public void onCatched(final String uri, final String json) {
                        nextFlag = true;
                        appUpgradeType = 2;
                        try {

                            if (uri.equals("ERROR")) {
                                Log.i("ERROR", json);
                                nextFlag = false;
                            } else {
                                Log.i("json", json);
                                JSONObject jo = new JSONObject(json);
                                String errorNo = jo.optString("result");
                                String errorInfo = jo.optString("message");
                                Log.i("checkAppVersion", "error_no:" + errorNo + " error_info:" + errorInfo);
                                // When data is present, the listener is set before the download
                                // starts, and nextFlag goes false, so this callback posts nothing.
                                // On this path the only success post is the one in onCancel.
                                if (errorNo.equals("0")) {
                                    JSONObject data = jo.optJSONObject("data");
                                    if (data != null) {
                                        String softInstallPath = data.optString("downloadUrl");
                                        String versionName = data.optString("versionName");
                                        int versionCode = data.optInt("versionCode");
                                        String upgradeNote = data.optString("remark");
                                        appUpgradeType = data.optInt("upgradeLevel");
                                        try {
                                            UpdateManager
                                                    .getInstance(WXPayEntryActivity.this)
                                                    .setOnProxyListener(new UpdateManager.onDownCore() {

                                                        @Override
                                                        public void onUpdate(int nCurrentSize) {
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            Log.e(TAG, "onError");
                                                            if (appUpgradeType == 1) {
                                                                nextFlag = false;
                                                            }
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            Log.i(TAG, "onComplete");
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            Log.i(TAG, "onCancel");
                                                            getActivity_handler().obtainMessage(TFActivityThread.ACTIVITY_HANDLER_SUCCESS).sendToTarget();
                                                        }

                                                    });
                                            nextFlag = false;
                                            UpdateManager
                                                    .getInstance(WXPayEntryActivity.this)
                                                    .downloadInstallApk(
                                                            appUpgradeType,
                                                            versionCode,
                                                            versionName,
                                                            APIUtil.getPackageName(WXPayEntryActivity.this),
                                                            upgradeNote, softInstallPath,
                                                            "正在更新",
                                                            true);

                                        } catch (Exception e) {
                                            Log.i("downloadInstallApk", String.valueOf(e.getMessage()));
                                            if (appUpgradeType == 1) {
                                                nextFlag = false;
                                            }
                                        }
                                    }
                                } else {
                                    // appUpgradeType was reset to 2 above and is not read from
                                    // data on this branch, so nextFlag stays true and success is
                                    // still posted after the toast.
                                    Toast.makeText(WXPayEntryActivity.this, errorInfo, Toast.LENGTH_LONG).show();
                                    if (appUpgradeType == 1) {
                                        nextFlag = false;
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(WXPayEntryActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            if (appUpgradeType == 1) {
                                nextFlag = false;
                            }
                        }
                        // An "ERROR" uri leaves nextFlag false, so no success message is sent for
                        // it.
                        if (nextFlag) {
                            getActivity_handler().obtainMessage(TFActivityThread.ACTIVITY_HANDLER_SUCCESS).sendToTarget();
                        }


                    }
                });
            }
        }.start();
    }

    //退出提示对话框
    private void showExitDialog(String msgContent) {
        // The dialog cannot be cancelled, and its only button finishes the activity and then ends
        // the process with System.exit(0).
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
        customAlertDialog.builder().setCancelable(false)
                .setMsg(msgContent)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WXPayEntryActivity.this.finish();
                        System.exit(0);
                    }
                }).show();
    }

    //错误处理
    private void handleError() {
        // Called from the download thread's callbacks and from catch blocks. The counters change
        // on the calling thread, while the dialog, the toast and continue_init run on the UI
        // thread. A forced upgrade ("1") exits; otherwise init continues.
        errorCount = errorCount + 1;
        modelUpgradeSuccess = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("1".equalsIgnoreCase(modelUpgradeType)) {
                    showExitDialog("资源包升级失败，请退出！");
                } else {
                    Toast.makeText(WXPayEntryActivity.this, "资源包升级失败！", Toast.LENGTH_LONG).show();
                    continue_init();
                }
            }
        });
    }

    //检查模块升级
    public void checkModelVersionTest() {
        Log.i("API", "checkModelVersionTest");
        try {
            // Checks the module named "citypark". An exception thrown while starting the request
            // falls into the outer catch and is handled by handleError.
            APIManager.getInstance().checkModelVersion(this, moduleUpdateUrl, "citypark", new JsonCatcher() {
                @Override
                public void onCatched(final String uri, final String json) {
                    // Every path continues init unless the upgrade is forced or a download thread
                    // has taken over driving the next step.
                    boolean continueInit = true;
                    try {
                        if (uri.equals("ERROR")) {
                            Log.i("ERROR", json);
                            if ("1".equalsIgnoreCase(modelUpgradeType)) {
                                continueInit = false;
                            }
                        } else {
                            Log.i("json data", json);
                            JSONObject jo = new JSONObject(json);
                            String errorNo = jo.optString("result");
                            String errorInfo = jo.optString("message");
                            Log.i("checkModelVersion", "error_no:" + errorNo + " error_info:" + errorInfo);
                            if (errorNo.equals("0")) {
                                JSONObject data = jo.optJSONObject("data");
                                if (data != null) {
                                    //启动资源包下载
                                    final String bundleInstallPath = data.optString("downloadUrl");
                                    final String bundleMd5 = data.optString("md5");
                                    // The md5 is kept both in the field and in shared preferences
                                    // before the download starts.
                                    tapMd5 = bundleMd5;
                                    SharedPreferencesUtil.setStringValueByKey(MODEL_TAP_MD5_KEY, tapMd5);
                                    String remark = data.optString("remark");
                                    // The upgradeLevel read here governs failure handling for the
                                    // rest of this update, including later calls to handleError.
                                    modelUpgradeType = data.optString("upgradeLevel");//是否强制升级 1 强制  0 不强制
                                    int bundleSize = data.optInt("bundleSize");
                                    // The size is scaled by 1024*1024 and doubled: a bundleSize of
                                    // 10 gives 10*1024*1024*2 = 20,971,520, which is passed to
                                    // hasEnoughModelSpace.
                                    int useCapacity = (bundleSize * 1024 * 1024) * 2;//system space
                                    if (APIUtil.hasEnoughModelSpace(useCapacity)) {//判断是否可以模块升级
                                        continueInit = false;
                                        // The download runs on its own TFActivityThread.
                                        // Looper.prepare gives that thread a message loop so the
                                        // Toast in onEnd can be built there, and Looper.loop then
                                        // blocks and keeps the thread alive. continueInit was set
                                        // false because onEnd or handleError now drives the next
                                        // step.
                                        new TFActivityThread(getInit_updata_handler()) {
                                            @Override
                                            public void run() {
                                                super.run();
                                                Looper.prepare();
                                                try {
                                                    ModelUpdateManager.getInstance().doUpdate(WXPayEntryActivity.this,
                                                            "citypark", bundleInstallPath, bundleMd5, new ModelUpdateManager.ModelUpdateInterface() {
                                                                @Override
                                                                public void onBegin() {
                                                                    Log.i("mui", "onBegin");
                                                                }

                                                                @Override
                                                                public void onEnd() {
                                                                    Log.i("mui", "onEnd");
                                                                    if (modelUpgradeSuccess) {
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Clearing the cache and then forcing a reload makes
                                                                                // the page read the unpacked bundle files. This
                                                                                // touches the web view, so it runs on the UI thread.
                                                                                appView.clearCache();
                                                                                appView.loadUrl("javascript:window.location.reload(true)");
                                                                            }
                                                                        });
                                                                        Toast.makeText(WXPayEntryActivity.this, "资源包升级成功，正在刷新...", Toast.LENGTH_SHORT).show();
                                                                        getActivity_handler().obtainMessage(TFActivityThread.ACTIVITY_HANDLER_SUCCESS).sendToTarget();
                                                                    }
                                                                }

                                                                @Override
                                                                public void onProgress(int rate) {
                                                                    Log.i("mui", "onProgress " + rate);
                                                                }

                                                                @Override
                                                                public void onBeginUnzip() {
                                                                    Log.i("mui", "onBeginUnzip");
                                                                }

                                                                @Override
                                                                public void onDownloadFail() {
                                                                    Log.i("mui", "onDownloadFail");
                                                                    handleError();
                                                                }

                                                                @Override
                                                                public void onUnzipFail(int err) {
                                                                    Log.i("mui", "onUnzipFail " + err);
                                                                    handleError();

                                                                }

                                                                @Override
                                                                public void onVerifyFail(int err) {
                                                                    Log.i("mui", "onVerifyFail " + err);
                                                                    handleError();

                                                                }

                                                                @Override
                                                                public void onCopyFail() {
                                                                    Log.i("mui", "onCopyFail");
                                                                    handleError();
                                                                }

                                                                @Override
                                                                public void onFail() {
                                                                    Log.i("mui", "onFail");
                                                                    handleError();
                                                                }
                                                            });
                                                    Log.i("doUpdate", "Model Upgrade End!");
                                                } catch (Exception e) {
                                                    Log.i("doUpdate", String.valueOf(e.getMessage()));
                                                    handleError();
                                                }
                                                Looper.loop();
                                            }
                                        }.start();

                                    } else {
                                        // When the upgrade is forced, init stops here with only
                                        // the toast; otherwise it continues. The return skips the
                                        // check at the end, so continue_init is not called twice.
                                        Toast.makeText(WXPayEntryActivity.this, "没有足够的系统空间，无法资源升级！", Toast.LENGTH_LONG).show();
                                        if (!"1".equalsIgnoreCase(modelUpgradeType)) {
                                            continue_init();
                                        }
                                        return;
                                    }
                                }
                            } else {
                                // upgradeLevel is not read on this branch, so the earlier value
                                // decides, and on the first response the default "1" holds init
                                // back.
                                if ("1".equalsIgnoreCase(modelUpgradeType)) {
                                    continueInit = false;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if ("1".equalsIgnoreCase(modelUpgradeType)) {
                            continueInit = false;
                        }
                    }

                    if (continueInit) {
                        continue_init();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handleError();
        }
    }

    /**
     * Construct the cordova interface; request code 991 starts the activity
     * without waiting for a result.
     */
    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        // Wraps the default Cordova interface to change how plugin-started activities are
        // launched, and to route onMessage back to this activity.
        return new CordovaInterfaceImpl(this) {
            @Override
            public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

                //991 银联请求码：跳转到银联sdk
                setActivityResultCallback(command);
                try {
                    // Code 991 launches with plain startActivity, so no onActivityResult follows;
                    // onResume later delivers that result under 991. The callback is set first so
                    // it is the one to receive it.
                    if (requestCode == 991) {
                        activity.startActivity(intent);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } catch (RuntimeException e) {  // E.g.: ActivityNotFoundException
                    // The callback is cleared so a plugin whose launch failed is not handed a
                    // later result, and the exception is then rethrown to the caller.
                    activityResultCallback = null;
                    throw e;
                }
            }

            @Override
            public Object onMessage(String id, Object data) {
                // Forwards plugin messages to the activity's onMessage, which is how dataLoaded
                // reaches it.
                return WXPayEntryActivity.this.onMessage(id, data);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    protected void onResume() {

        super.onResume();
        // Acts only on a non-empty pay result. A result containing "0000" is returned as RESULT_OK
        // with the card holder fields. Anything else is returned with flag 4 and the respCode and
        // respDesc values, taken with ChinaPayHelper.substring using the tag and "<" as bounds.
        String result = Utils.getPayResult();
        if (null != result && !"".equals(result)) {
            int nFlag = -1;
            Bundle extras = new Bundle();
            if (Utils.getPayResult().indexOf("0000") > -1) {
                nFlag = Activity.RESULT_OK;
                extras.putString("cerName", Utils.getCerName());
                extras.putString("cerType", Utils.getCerType());
                extras.putString("cerNo", Utils.getCerNo());
                extras.putString("cardNo", Utils.getCardNo());
                extras.putString("mobile", Utils.getMobile());
                extras.putString("respSign", Utils.getRespSign());
            } else {
                nFlag = 4;
                String raw_result = Utils.getPayResult();
                String code = com.common.cordova.chinapay.ChinaPayHelper.substring(raw_result, "<respCode>", "<");
                String msg = com.common.cordova.chinapay.ChinaPayHelper.substring(raw_result, "<respDesc>", "<");
                extras.putString("code", code);
                extras.putString("msg", msg);
            }
            Intent intentNew = new Intent();
            intentNew.putExtras(extras);
            cordovaInterface.onActivityResult(991, nFlag, intentNew);
        }
        // Runs on every resume, after any pending pay result has been forwarded.
        CPGlobaInfo.init();
    }

    /**
     * Time of the last Back press that showed the hint, in milliseconds. It starts at 0, so the
     * first press always shows the toast.
     */
    private long pressTime = 0;
    private final long PRESS_GAP = 1000;

    /**
     * 作用：双击退出
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events are always consumed. For example, a down at 5000 ms with pressTime 0
        // gives a gap of 5000, which is over 1000, so the toast shows; a second down at 5600 gives
        // 600, so onBackPressed runs. Key-up events of Back do nothing.
        boolean result = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                long time = System.currentTimeMillis();
                if (time - pressTime > PRESS_GAP) {
                    pressTime = time;
                    Toast.makeText(this, "再按一次退出系统", Toast.LENGTH_SHORT).show();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }


    // 活动销毁时取消注册网络广播
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guide images exist only when isFirstStart built the guide.
        if (isFirstStart) {
            if (vpm != null) {
                vpm.clearImages();
            }
        }
        unregisterReceiver(mNetworkStateReceiver);//注销网络状态广播
        //更改网络改变状态为初次
        ConnectionChangeReceiver.setIsBeforeConnection(false);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the new one; the WeChat API and
        // GeTuiPlugin are then given it too.
        this.setIntent(intent);
        wxpayApi.handleIntent(intent, this);
        GeTuiPlugin.transmitExtra(this, intent);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        // Every request type, known or not, is accepted without any action.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled. ERR_OK maps to result 0, and every other code, unknown
        // ones included, maps to 10 with a message. The plugin status is always OK, so the page
        // must read the result field: a cancel gives {"result":10,"message":"用户取消了支付"}.
        int type = resp.getType();
        try {
            if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                int result = 0;
                String hintInfo = "";
                switch (resp.errCode) {
                    //PAY_USER_CANCEL
                    case BaseResp.ErrCode.ERR_USER_CANCEL: {
                        result = 10;
                        hintInfo = "用户取消了支付";
                        break;
                    }
                    //ORDER_PAY_FAIL
                    case BaseResp.ErrCode.ERR_COMM: {
                        result = 10;
                        hintInfo = "支付失败";
                        break;
                    }
                    //PAY_AUTH_ERROR
                    case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                        result = 10;
                        hintInfo = "支付授权被拒绝";
                        break;
                    }
                    //ORDER_SUCCESS
                    case BaseResp.ErrCode.ERR_OK: {
                        result = 0;
                        hintInfo = "支付成功";
                        break;
                    }
                    //	PAY_NOT_SUPPORT
                    case BaseResp.ErrCode.ERR_UNSUPPORT: {
                        result = 10;
                        hintInfo = "支付不支持";
                        break;
                    }
                    default: {
                        result = 10;
                        hintInfo = "支付失败";
                        break;
                    }

                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("result", result);
                jsonObject.put("message", hintInfo);
                final PluginResult pr = new PluginResult(PluginResult.Status.OK, jsonObject);
                // Delivered to the callback id WxPlugin stored. A failure in building or sending
                // the result is only printed.
                appView.sendPluginResult(pr, WxPlugin.activeCallBackContextID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Static, so it can be called with any activity. It removes session cookies and then sets an
     * empty cookie on the start URL.
     */
    public static void synCookies(Activity context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        // Falls back to the config start URL when start_app has not set loadUrlStr in this
        // process.
        if (loadUrlStr == null) {
            Config.init(context);
            loadUrlStr = Config.getStartUrl();
        }
        cookieManager.setCookie(loadUrlStr, "");
        CookieSyncManager.getInstance().sync();
    }

    class MyConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when connected and a check was skipped. The flag is cleared first, so
            // repeated broadcasts do not restart init; the index goes back to 2, so the app check
            // runs again before the module check.
            boolean isConnection = NetworkManager.isConnect();
            if (isConnection) {
                if (isNeedRecheckUpdateAndMd5) {//网络连接且是否需要重新更新检测
                    isNeedRecheckUpdateAndMd5 = false;
                    setInit_updata_handler_index(2);
                    continue_init();
                }
            }
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

        String errorUrl = Config.getErrorUrl();
        try {
            errorUrl += "?url="
                    + URLEncoder.encode(failingUrl, "UTF-8") + "&osVer="
                    + android.os.Build.VERSION.RELEASE;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Written to the Cordova preferences before the base error handler runs, together with
        // clearHistory set to false.
        preferences.set("errorUrl", errorUrl);
        preferences.set("clearHistory", false);

        Log.d("onReceivedError", "code:" + errorCode + ", description:" + description + ", errorUrl=" + errorUrl);
        Log.d("umengReportError", "code:" + errorCode + ", description:" + description + ", errorUrl=" + errorUrl);
        super.onReceivedError(errorCode, description, failingUrl);
    }


    /**
     * 设置状态栏颜色
     */
    private void setStatusColor(int color) {
        try {
            // Only from KitKat (API 19) on is the status bar made translucent and tinted. Older
            // versions keep the default bar and no margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setTintResource(color);//通知栏所需颜色
                // 50 px is used only when the platform status_bar_height dimension is not found.
                // The top margin then keeps ll_mainpage below the translucent bar.
                int statusBarHeight = 50;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                //根据资源ID获取响应的尺寸值
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll_mainpage.getLayoutParams();
                layoutParams.topMargin = statusBarHeight;
                ll_mainpage.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
