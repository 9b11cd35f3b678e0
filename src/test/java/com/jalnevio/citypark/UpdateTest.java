/*
 * Tests of the app's self-update through UpdateManager, reached from the start sequence's update
 * notice, from direct downloadInstallApk calls and from IntentLoadPlugin's opencoollg action. Each
 * test gets a fresh backend from the rule and may first edit the served release.properties with
 * release(key, value). Tests tap dialog buttons by their text and then check the toasts, the
 * queued activity starts and the text of notification 0. Each download that ends in an install
 * runs inside exitOf, because that path calls System.exit, which exitOf turns into a
 * SecurityException that the test expects.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.common.cordova.utility.UpdateManager;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** App self-update (UpdateManager) as the start sequence and IntentLoadPlugin use it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This is expected as the dialog's second text, right after the title.
     */
    private static final String REMARK = "Version 1.1 from the stand-in server.";
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void optionalUpdateDownloadsTheApkAndStartsItsInstall() throws Exception {
        WXPayEntryActivity activity = start(false).get();
        waitFor(() -> dialogTexts().contains("软件更新"));
        // Texts come in view order: title, remark, then the two buttons of an optional update.
        assertEquals(asList("软件更新", REMARK, "现在升级", "稍后更新"), dialogTexts());
        // The tap toasts the start of the download with the package name and replaces the dialog
        // with a progress dialog that has a cancel button.
        tap("现在升级");
        assertEquals("开始下载com.jalnevio.citypark", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("正在更新", "取消"), dialogTexts());
        // The wait ends once an install activity is queued; a non-null result means System.exit
        // was attempted during the wait.
        assertNotNull(exitOf(() -> waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null)));

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is stored under TF as the package name plus version 1.1, and its bytes must
        // equal the served citypark-release.apk.
        assertTrue(install.getData().getPath().endsWith("/TF/com.jalnevio.citypark1.1.apk"));
        assertArrayEquals(Files.readAllBytes(release().resolve("citypark-release.apk")),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("下载完成", notificationText(activity));
    }

    @Test
    public void forcedUpdateOffersOnlyUpgradeOrExit() throws Exception {
        // With upgradeLevel 1 the update is forced, so the second button is exit rather than
        // later, and tapping it calls System.exit(0).
        release("upgradeLevel", "1");
        start(false);
        waitFor(() -> dialogTexts().contains("软件更新"));
        assertEquals(asList("软件更新", REMARK, "现在升级", "退出"), dialogTexts());
        assertEquals("exit 0", exitOf(() -> tap("退出")).getMessage());
    }

    @Test
    public void cancelledDownloadGoesOnWithTheStart() {
        WXPayEntryActivity activity = start(false).get();
        waitFor(() -> dialogTexts().contains("软件更新"));
        tap("现在升级");
        // Cancelling right after the download starts posts a cancel notice, and the start sequence
        // still reaches index 5 without an install.
        tap("取消");
        assertEquals("您已取消下载", notificationText(activity));
        waitFor(() -> activity.getInit_updata_handler_index() == 5);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateOfferedAgainWhileDownloadingKeepsTheDownloadUntilCancelled() throws Exception {
        // Setting versionCode to 1 keeps the start sequence from offering an update, as at 499.
        release("versionCode", "1");
        WXPayEntryActivity activity = started();
        // With a backlog of 1, this socket takes the connection but never answers, so the download
        // stays in progress.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/slow.apk";
            UpdateManager updates = UpdateManager.getInstance(activity);
            updates.downloadInstallApk(2, 3, "1.2", "slow", REMARK, url, "正在更新", true);
            ShadowLooper.idleMainLooper();
            tap("现在升级");
            // The real-time sleep gives the download thread time to connect before the looper
            // runs.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper(); // the download has started and waits for an answer
            // While the download runs, a new offer only toasts that a download is in progress;
            // after cancelling, the same call shows the dialog again with exit.
            updates.downloadInstallApk(1, 3, "1.2", "slow", REMARK, url, "正在更新", true);
            ShadowLooper.idleMainLooper();
            assertEquals("正在下载更新", ShadowToast.getTextOfLatestToast());
            tap("取消");
            updates.downloadInstallApk(1, 3, "1.2", "slow", REMARK, url, "正在更新", true);
            ShadowLooper.idleMainLooper();
            assertEquals(asList("软件更新", REMARK, "现在升级", "退出"), dialogTexts());
        }
    }

    @Test
    public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
        // With the APK removed from the served folder, the download fails: the notification says
        // so, the progress dialog closes and nothing is installed.
        Files.delete(release().resolve("citypark-release.apk"));
        WXPayEntryActivity activity = start(false).get();
        waitFor(() -> dialogTexts().contains("软件更新"));
        tap("现在升级");
        waitFor(() -> "下载失败".equals(notificationText(activity)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void opencoollgDownloadsAndInstallsTheAppWhenMissing() throws Exception {
        release("versionCode", "1"); // no app update in the start sequence meanwhile
        WXPayEntryActivity activity = started();
        // If com.github.coollg is not installed, the action downloads its APK, toasts the package
        // name and shows an install dialog with an exit button.
        exec(activity, "IntentLoadPlugin", "opencoollg", "[]");
        assertEquals("开始下载com.github.coollg", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("正在安装", "退出"), dialogTexts());
        assertNotNull(exitOf(() -> waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null)));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath().endsWith("com.github.coollg1.0.1.apk"));
    }

    @Test
    public void opencoollgStartsTheInstalledApp() {
        WXPayEntryActivity activity = started();
        PackageManager packages = activity.getPackageManager();
        ComponentName main = new ComponentName("com.github.coollg", "com.github.coollg.Main");
        // This registers a launcher activity for the package, so opencoollg finds the app
        // installed and starts it instead of downloading.
        shadowOf(packages).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(main, launcher);
        exec(activity, "IntentLoadPlugin", "opencoollg", "[]");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    private static String notificationText(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 may not be posted yet; the null result lets the check at 492 keep
        // waiting.
        Notification notification = shadowOf(manager).getNotification(0);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
