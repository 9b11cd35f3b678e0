/*
 * Keeps one shared update helper that downloads a new APK into a folder on external storage and
 * then opens the system installer for it. A caller hands in version data through one of two entry
 * points. One posts a CHECK_UPDATE message whose arg1 picks between a "no update" toast, a
 * confirmation dialog or an immediate download. The other goes straight to processUpdate, which
 * installs an APK already saved under the appName+versionName file name, or else starts the
 * download and shows a progress dialog and a status-bar notification. Download callbacks update
 * shared progress fields and post DOWNLOAD_FINISH or DOWNLOAD_FAIL to mHandler, which closes the
 * dialog, reports to the optional listener and, on success, installs. An action value of 1 marks a
 * forced update, where declining exits the process.
 */
package com.common.cordova.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalnevio.citypark.R;
import com.jalnevio.citypark.component.widget.CustomAlertDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UpdateManager {

    /**
     * Optional listener set through setOnProxyListener; its methods are called from mHandler and
     * from the dialog buttons, and each call site checks it for null first.
     */
    public interface onDownCore {
        void onComplete();

        void onError();

        void onUpdate(int progress);

        void onCancel();
    }

    /**
     * Created by the first getInstance call; later calls only swap its context, so every other
     * field carries over between update requests.
     */
    private static UpdateManager INSTANCE;
    private Context context = null;
    private String title;
    private CustomAlertDialog mDownloadDialog;
    private onDownCore Listener;
    /* 下载包安装路径 */
    private String mSavePath;
    /**
     * appName and versionName together form the names appName+versionName+".apk.temp" and ".apk"
     * under mSavePath, which download, clear and install all rebuild independently.
     */
    private String appName;
    private String versionName;
    private String downLoadURL;
    private String version;
    private String UUID = null;
    private String phoneType = null;
    private String loginName;
    /**
     * Cached installer intent from getInstallIntent; both public entry points reset it to null so
     * it is rebuilt for the new file name.
     */
    private Intent installIntent;

    /**
     * Set once a download request has been issued in the current session; while it is true,
     * downloadApk starts nothing and returns true.
     */
    private boolean downloadFlag = false;
    /**
     * When true, installApk exits the process right after launching the installer.
     */
    private boolean isUpdateSelf = true;
    /**
     * True from the request's onStart until success, failure or a user cancel; it keeps
     * downloadApk from issuing a second request over a running one.
     */
    private boolean isDownLoading;

    /**
     * xUtils handle of the latest download request, kept so the dialog buttons and downloadApk can
     * cancel it.
     */
    HttpHandler handler;

    /**
     * Each call replaces the context with the given activity, so toasts and dialogs attach to the
     * current screen.
     */
    public static UpdateManager getInstance(Activity act) {
        if (INSTANCE == null) {
            INSTANCE = new UpdateManager(act);
        } else {
            INSTANCE.context = act;
        }
        return INSTANCE;
    }

    private UpdateManager(Activity act) {
        context = act;
        // The device id and phone type are read only once, at first construction.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.UUID = tm.getDeviceId();
        this.phoneType = String.valueOf(tm.getPhoneType());

        // mSavePath stays null when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mSavePath = Environment.getExternalStorageDirectory().toString() + "/TF";
        }
    }

    /**
     * Skips the confirmation dialog and runs processUpdate directly, with isForce as the action.
     */
    public void downloadAndInstallApk(int isForce, int versionCode, String versionName,
                                      String appName, String explain, String url,
                                      String title, boolean isUpdateSelf) {
        version = "" + versionCode;
        this.versionName = versionName;
        this.appName = appName;
        this.downLoadURL = url;
        this.title = title;
        this.isUpdateSelf = isUpdateSelf;
        // Clearing downloadFlag and isDownLoading lets downloadApk issue a fresh request even if
        // an earlier one was running.
        installIntent = null;
        downloadFlag = false;
        isDownLoading = false;
        processUpdate(isForce);//强制更新
    }

    /**
     * Set to 1 by downloadInstallApk; for arg1 0 the handler shows the "no update" toast only when
     * this is non-zero.
     */
    private int updateType;

    /**
     * Routes the update through mHandler: arg1 carries isForce and obj carries the explain text
     * shown in the notice dialog.
     */
    public void downloadInstallApk(int isForce, int versionCode, String versionName,
                                   String appName, String explain, String url,
                                   String title, boolean isUpdateSelf) {
        updateType = 1;
        Message msg = mHandler.obtainMessage(CHECK_UPDATE);
        msg.arg1 = isForce;
        msg.obj = explain;
        version = "" + versionCode;
        this.versionName = versionName;
        this.appName = appName;
        this.downLoadURL = url;
        this.title = title;
        this.isUpdateSelf = isUpdateSelf;
        installIntent = null;
        // 正在下载时保留下载状态与文件
        if (!isDownLoading) {
            downloadFlag = false;
            // Outside a running download, stale .apk and .apk.temp files for this name are
            // removed, so processUpdate will not install a previously saved file and downloadApk
            // will start a new request.
            clearApk();
        }

        mHandler.sendMessage(msg);
    }

    /**
     * handle the version update msg
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_UPDATE:
                    // msg.arg1 carries the update type
                    switch (msg.arg1) {
                        // 0 means no update is offered; the toast appears only when updateType is
                        // non-zero.
                        case 0:
                            if (updateType != 0) {
                                Toast.makeText(
                                        context,
                                        R.string.tflib_soft_update_no,
                                        Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 1:
                            // For 1 (forced), a running download only triggers a toast; otherwise
                            // control falls through to case 2 and the notice dialog opens with
                            // action 1.
                            if (isDownLoading) {
                                Toast.makeText(
                                        context,
                                        R.string.tflib_soft_update_doing,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                        case 2:
                            // msg.obj must be non-null here, since toString is called on it.
                            showNoticeDialog(msg.arg1, msg.obj.toString());
                            break;
                        // 3 skips the dialog and goes straight to a forced download or install.
                        case 3:
                            processUpdate(1);
                            break;
                        default:
                            break;
                    }
                    break;
                // The listener gets the shared progress field rather than msg.arg1, and arg1 is
                // passed on to setProgressUI as the action.
                case DOWNLOAD:
                    if (Listener != null) {
                        Listener.onUpdate(progress);
                    }
                    setProgressUI(msg.arg1);
                    break;
                case DOWNLOAD_FINISH:
                    if (Listener != null) {
                        Listener.onComplete();
                    }
                    if (mDownloadDialog != null) {
                        mDownloadDialog.dismiss();
                    }
                    // installApk finds the .apk renamed in onSuccess and opens the installer.
                    installApk();
                    break;
                case DOWNLOAD_FAIL:
                    if (mDownloadDialog != null) {
                        mDownloadDialog.dismiss();
                    }
                    if (Listener != null) {
                        Listener.onError();
                    }
                    break;
            }
        }
    };

    /**
     * 响应用户选择对话框
     */
    private void showNoticeDialog(final int action, String explain) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        // For a forced update the second button reads "退出" (exit), otherwise "稍后更新" (update
        // later).
        String button2 = action == 1 ? "退出" : "稍后更新";
        dialog.builder();
        // Not cancelable, so the user has to press one of the two buttons.
        dialog.setCancelable(false);
        dialog.setTitle("软件更新");
        dialog.setMsg(explain);
        dialog.setNegativeButton("现在升级", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processUpdate(action);
            }
        });
        dialog.setPositiveButton(button2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Listener != null) {
                    Listener.onCancel();
                }
                if (action == 1) {
                    // MobclickAgent is told the process is ending before System.exit(0) terminates
                    // it.
                    MobclickAgent.onKillProcess(context);
                    System.exit(0);
                }
            }
        });
        dialog.show();

    }

    // 需要执行的任务标识
    private static final int CHECK_UPDATE = 0;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAIL = 3;

    /**
     * If the final .apk already exists, this only installs. Otherwise it requests the download and
     * toasts either "开始下载" plus appName or the already-downloading message. It then posts the
     * initial notification (flag 0) and opens the progress dialog.
     */
    protected void processUpdate(int action) {
        boolean isDownload = installApk();
        if (!isDownload) {
            boolean isDownloadStart = downloadApk(action);
            if (isDownloadStart) {
                Toast.makeText(context, "开始下载" + appName, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(context, R.string.tflib_soft_update_doing, Toast.LENGTH_SHORT).show();
            }
            showNotification(action, 0);
            showDownloadDialog(action);
        }
    }

    /* 下载进度百分比 */
    private int progress;
    private int lastProgress;

    /**
     * The parameter is only forwarded as the action for showNotification; mProgress must already
     * have been inflated by showDownloadDialog.
     */
    protected void setProgressUI(int action) {
        if (progress != lastProgress) {
            showNotification(action, 1);
            mProgress.setProgress(progress);
        }
    }

    /**
     * Posts under notification id 0, so each call replaces the previous one. Flag 0 shows the
     * custom layout with nothing filled in. Flag 1 fills it with the name, a 0-100 bar and a
     * percent label. Flag 2 marks completion with the install intent and sound, 3 marks failure
     * and 4 a user cancel.
     */
    private void showNotification(int action, int flag) {
        NotificationManager myNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(context);
        // The default content intent is empty; only flag 2 replaces it with the installer intent.
        Intent intent = new Intent();
        PendingIntent contentItent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(appName);
        builder.setContentText(appName);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(contentItent);
        Notification notification = builder.getNotification();
        // FLAG_ONGOING_EVENT keeps the progress notification from being swiped away until a later
        // flag replaces it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.tfbase_notification_update);
        notification.contentView = rv;

        switch (flag) {
            case 1:
                rv.setTextViewText(R.id.tv_apk_name, appName + "下载中");
                rv.setProgressBar(R.id.pb_download, 100, progress, false);
                rv.setTextViewText(R.id.tv_progress_percent, progress + "%");
                break;
            case 2:
                intent = getInstallIntent();
                contentItent = PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentText("下载完成");
                builder.setContentIntent(contentItent);
                // For flags 2-4 a fresh Notification comes from the builder, so the custom
                // RemoteViews is not attached and the standard layout shows the content text;
                // FLAG_AUTO_CANCEL removes it when tapped.
                notification = builder.getNotification();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.defaults = Notification.DEFAULT_SOUND;
                break;
            case 3:
                builder.setContentText("下载失败");
                notification = builder.getNotification();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                break;
            case 4:
                builder.setContentText("您已取消下载");
                notification = builder.getNotification();
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                break;
            default:
                break;
        }
        myNM.notify(0, notification);
    }

    /**
     * 显示进度条
     */
    private ProgressBar mProgress;

    /**
     * For action 1 the single button cancels any request and exits the app. Otherwise it cancels
     * the request, posts the cancelled notification (flag 4) and clears isDownLoading.
     * downloadFlag stays true, so a new request needs one of the public entry points.
     */
    private void showDownloadDialog(final int action) {
        // 构造软件下载对话框
        mDownloadDialog = new CustomAlertDialog(context);
        mDownloadDialog.builder();
        String downloadtitle = this.title;
        // A null or empty title falls back to "正在下载" (downloading).
        if (downloadtitle == null || "".equalsIgnoreCase(downloadtitle)) {
            downloadtitle = "正在下载";
        }
        mDownloadDialog.setTitle(downloadtitle);
        // 给下载对话框增加进度条
        View v = LayoutInflater.from(context).inflate(
                R.layout.tfbase_dialog_update_manager_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        mDownloadDialog.setMyView(v);
        // 取消更新
        mDownloadDialog.setCancelable(false);
        if (action != 1) {
            mDownloadDialog.setNegativeButton(R.string.tflib_soft_update_cancel,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Until a request handle exists, this button does nothing.
                            if (handler != null) {
                                Log.e("cancel", "cancel");
                                showNotification(action, 4);
                                handler.cancel();
                                isDownLoading = false;
                                if (Listener != null) {
                                    Listener.onCancel();
                                }
                            }
                        }
                    });
        } else {
            mDownloadDialog.setNegativeButton(R.string.tflib_soft_update_exit,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (handler != null) {
                                handler.cancel();
                                if (Listener != null) {
                                    Listener.onCancel();
                                }
                            }
                            MobclickAgent.onKillProcess(context);
                            System.exit(0);
                        }
                    });
        }
        mDownloadDialog.show();

        // Usually issues nothing: processUpdate has already called downloadApk, which set
        // downloadFlag.
        downloadApk(action);
    }

    /**
     * Deletes the partial and finished APK for the current appName+versionName, so the next
     * processUpdate downloads again instead of installing an old file.
     */
    private void clearApk() {
        String temp = mSavePath + "/" + appName + versionName + ".apk.temp";

        File apkTempfile = new File(temp);
        if (apkTempfile.exists()) {
            apkTempfile.delete();
        }

        String apk = mSavePath + "/" + appName + versionName + ".apk";

        File apkfile = new File(apk);
        if (apkfile.exists()) {
            apkfile.delete();
        }
    }

    /**
     * Issues the download at most once per session, guarded by downloadFlag. Returns false only
     * when a .temp file exists and a request is running. An existing .temp with no running request
     * is treated as stale: the old handle is cancelled and the file deleted before downloading
     * afresh.
     */
    private boolean downloadApk(final int action) {
        boolean result = true;
        if (downloadFlag == false) {
            String temp = mSavePath + "/" + appName + versionName + ".apk.temp";

            File apkTempfile = new File(temp);
            if (apkTempfile.exists()) {
                if (isDownLoading) {
                    return false;
                }
                if (handler != null) {
                    handler.cancel();
                }
                apkTempfile.delete();
            }
            Log.e("download", downLoadURL);
            Log.e("target", temp);
            HttpUtils httpUtils = new HttpUtils();
            // The transfer writes to the .temp name; the callbacks only change shared fields, post
            // to mHandler and update the notification.
            handler = httpUtils.download(downLoadURL, temp, true, true,
                    new RequestCallBack<File>() {
                        @Override
                        public void onFailure(HttpException error, String message) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                            showNotification(action, 3);
                            isDownLoading = false;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<File> response) {
                            File pt = new File(mSavePath, appName + versionName + ".apk.temp");
                            // A transfer counts as complete only when the file size equals the
                            // reported content length, e.g. 10,485,760 bytes for both; a shorter
                            // file is reported as a failure and stays as .temp.
                            if (response.contentLength == pt.length()) {
                                pt.renameTo(new File(mSavePath, appName + versionName + ".apk"));
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                showNotification(action, 2);
                                isDownLoading = false;
                            } else {
                                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                                showNotification(action, 3);
                                isDownLoading = false;
                            }
                        }

                        @Override
                        public void onStart() {
                            // isDownLoading becomes true only when the request actually starts,
                            // not when it is issued.
                            isDownLoading = true;
                        }

                        @Override
                        public void onLoading(long total, long current,
                                              boolean isUploading) {
                            lastProgress = progress;
                            // Percent from bytes, truncated: current 2,500,000 of total 10,000,000
                            // gives (int)(0.25 × 100) = 25.
                            progress = (int) ((float) current / (float) total * 100.0f);
                            setProgressUI(action);
                        }
                    });
            // Set right after issuing the request, so repeated calls in this session do not start
            // another.
            downloadFlag = true;
        }
        return result;
    }

    /**
     * 安装APK
     */
    private boolean installApk() {
        boolean installed = false;

        File apkfile = new File(mSavePath, appName + versionName + ".apk");
        if (apkfile.exists()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            context.startActivity(i);
            StatusBarUtils.collapseStatusBar(context);
            if (isUpdateSelf) {
                MobclickAgent.onKillProcess(context);
                System.exit(0);
            }
            installed = true;
        }
        return installed;
    }

    /**
     * Built lazily and cached; used as the content intent of the download-complete notification.
     */
    private Intent getInstallIntent() {
        if (installIntent != null) {
            return installIntent;
        }

        File apkfile = new File(mSavePath, appName + versionName + ".apk");
        installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        return installIntent;
    }

    /**
     * Replaces the single listener; passing null stops the callbacks, since every call site checks
     * for null.
     */
    public void setOnProxyListener(onDownCore listenerdc) {
        this.Listener = listenerdc;
    }
}
