/*
 * Each test builds its own subject: the Robolectric application, a fresh activity or a started
 * main activity. Plug-in calls go through TestSupport's exec, and an answer shows up as bridge
 * text carrying the callback id.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.common.cordova.chinapay.ChinaPayHelper;
import com.common.cordova.utility.AppUtil;
import com.igexin.push.f.a.b;
import com.jalnevio.citypark.base.TfApplication;
import com.jalnevio.citypark.component.widget.LoadingDialog;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The application object, the URL check plug-in, the loading dialog and small rules the app rests on. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void applicationKeepsPageNameWarnsOnLowMemoryAndExitsWithItsActivities() {
        TfApplication app = (TfApplication) RuntimeEnvironment.getApplication();
        assertSame(app, TfApplication.getInstance());
        // The page name starts as "mainPage", and a set value reads back unchanged.
        assertEquals("mainPage", app.getCurrentPageName());
        app.setCurrentPageName("order");
        assertEquals("order", app.getCurrentPageName());
        app.onLowMemory();
        assertEquals("系统内存不足，请结束一些后台应用", ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppUtil.getChannel(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.addActivity(activity);
        // finishActivity must end in an exit that exitOf reports as "exit 10", and the added
        // activity must already be finishing.
        assertEquals("exit 10", exitOf(app::finishActivity).getMessage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkUrlAnswersNothingAndLeavesNavigationAlone() {
        WXPayEntryActivity activity = started();
        // checkURL sends nothing back, so the bridge text holds no line with its callback id.
        String id = exec(activity, "CheckUrlPlugin", "checkURL", "[\"https://example.org\"]");
        assertFalse(bridge(activity).contains(id));
        PluginManager plugins = cordovaView(activity).getPluginManager();
        // The local error page stays allowed, and no plug-in takes over an external URL, so the
        // WebView loads it itself.
        assertTrue(plugins.shouldAllowNavigation("file:///android_asset/error.html"));
        assertFalse(plugins.onOverrideUrlLoading("https://example.org"));
    }

    @Test
    public void loadingDialogAnimatesWhileShown() {
        LoadingDialog dialog = new LoadingDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.show();
        ImageView loading = (ImageView) dialog.findViewById(R.id.iv_loading);
        // Showing the dialog must start the AnimationDrawable behind the spinner image.
        assertTrue(((AnimationDrawable) loading.getBackground()).isRunning());
        dialog.dismiss();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pushResponseIsOkOnlyWithOkAtBytesFiveAndSix() {
        b response = new b("http://push") { };
        // In "12345ok" the bytes at indexes 5 and 6 are 'o' and 'k'. "HTTP/1ok" has them at 6 and
        // 7, and "12345o" has no index 6.
        response.a("HTTP/1ok".getBytes());
        assertFalse(response.f_2);
        response.a("12345ok".getBytes());
        assertTrue(response.f_2);
        response.a("12345o".getBytes());
        assertFalse(response.f_2);
        response.a((byte[]) null);
        assertFalse(response.f_2);
    }

    @Test
    public void chinaPayFieldIsTheTextBetweenItsMarks() {
        // The field runs from the start mark to the next "<" after it, even when an earlier tag
        // precedes it. With no end mark it runs to the end, and with no start mark the result is
        // empty.
        assertEquals("1001", ChinaPayHelper.substring("<a>x</a><respCode>1001</respCode>", "<respCode>", "<"));
        assertEquals("1001", ChinaPayHelper.substring("<respCode>1001", "<respCode>", "<"));
        assertEquals("", ChinaPayHelper.substring("<respDesc>失败</respDesc>", "<respCode>", "<"));
    }
}
