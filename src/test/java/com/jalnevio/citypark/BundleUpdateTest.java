/*
 * Drives the bundle step of the main activity's start against the test Backend, whose release
 * settings each test adjusts first. A successful run must copy the bundle's index.html into
 * files/tap/www, store its digest in the "tap" preferences that SharedPreferencesUtil also uses,
 * and reload the page. Failures are forced by putting a directory where that file goes. The
 * bundleUpgradeLevel setting then decides between an exit dialog and a toast.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;

import com.common.sdk.update.ModelUpdateManager;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Web bundle update (ModelUpdateManager) in the start sequence's step 3. */
@RunWith(RobolectricTestRunner.class)
public class BundleUpdateTest {
    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        release("versionCode", "1"); // no app update: the start goes on to the bundle
    }

    @Test
    public void newerBundleReplacesThePageAndReloadsIt() throws Exception {
        WXPayEntryActivity activity = start(false).get();
        // The toast comes first, then the last URL loaded into the WebView must be the reload
        // script.
        waitFor(() -> "资源包升级成功，正在刷新...".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "javascript:window.location.reload(true)".equals(loaded(activity)));
        assertEquals(new String(Files.readAllBytes(release().resolve("bundle/www/index.html"))),
                new String(Files.readAllBytes(new File(activity.getFilesDir(), "tap/www/index.html").toPath())));
        String md5 = activity.getSharedPreferences("tap", Context.MODE_PRIVATE)
                .getString(WXPayEntryActivity.MODEL_TAP_MD5_KEY, "");
        // The stored value must be a 32-digit lowercase hex MD5. checkVerifyOkTest answers 0 for
        // it and a nonzero value for an unrelated string.
        assertTrue(md5.matches("[0-9a-f]{32}"));
        assertEquals(0, activity.checkVerifyOkTest(md5));
        assertNotEquals(0, activity.checkVerifyOkTest("0"));
    }

    @Test
    public void md5MismatchFailsTheVerifyAndEndsLast() {
        WXPayEntryActivity activity = start(false).get();
        List<String> events = new ArrayList<>();
        // With this expected digest the listener must see begin, then the verify failure, then
        // end, with no unzip or general fail event. All of them are recorded by the time doUpdate
        // returns.
        ModelUpdateManager.getInstance().doUpdate(activity, "citypark", WXPayEntryActivity.serverHost + "/upgrade/bundle.zip",
                "00000000000000000000000000000000", new ModelUpdateManager.ModelUpdateInterface() {
                    public void onBegin() { events.add("begin"); }
                    public void onEnd() { events.add("end"); }
                    public void onProgress(int rate) { }
                    public void onBeginUnzip() { events.add("unzip"); }
                    public void onDownloadFail() { events.add("download fail"); }
                    public void onUnzipFail(int err) { events.add("unzip fail"); }
                    public void onVerifyFail(int err) { events.add("verify fail"); }
                    public void onCopyFail() { events.add("copy fail"); }
                    public void onFail() { events.add("fail"); }
                });
        assertEquals(asList("begin", "verify fail", "end"), events);
        // the start's own bundle update ends before the next test's backend could answer it
        waitFor(() -> activity.getInit_updata_handler_index() == 5);
    }

    @Test
    public void failedForcedUpdateAsksToExit() throws Exception {
        // With bundleUpgradeLevel set to 1, the failure must raise a dialog asking to exit, and
        // tapping 确定 must end in an exit.
        release("bundleUpgradeLevel", "1");
        // a folder where the new page must go makes the copy fail
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tap/www/index.html/old").mkdirs());
        start(false);
        waitFor(() -> dialogTexts().contains("资源包升级失败，请退出！"));
        assertNotNull(exitOf(() -> tap("确定")));
    }

    @Test
    public void failedOptionalUpdateSaysSoAndGoesOn() {
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tap/www/index.html/old").mkdirs());
        WXPayEntryActivity activity = start(false).get();
        // Without that setting the same failure only shows a toast, and the start still reaches
        // step index 5.
        waitFor(() -> "资源包升级失败！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> activity.getInit_updata_handler_index() == 5);
    }
}
