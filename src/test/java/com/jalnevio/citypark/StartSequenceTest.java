/*
 * Tests of WXPayEntryActivity's start sequence under Robolectric. Each test gets a fresh local
 * HTTP backend from the Backend rule and starts the activity with TestSupport.start or started. It
 * then runs the main looper with waitFor until the page, a dialog or the start-step index reaches
 * the expected state. State shared between steps lives outside the activity: the shadow dialog
 * list, the latest toast, the default SharedPreferences, and ConnectionChangeReceiver's static
 * isBeforeConnection flag, which is read by reflection.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.jalnevio.citypark.component.widget.LoadingDialog;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest {
    /**
     * Before each test the rule copies stubs/release to a temporary folder and serves it on the
     * port of R.string.server_host; after the test it stops the server, so an edit to
     * release.properties never leaks into the next test.
     */
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void startShowsLoadingThenPageThenUpdateNotice() {
        WXPayEntryActivity activity = start(false).get();
        // The loading dialog is the first dialog shown, so it is captured right after setup,
        // before the update notice adds another.
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getShownDialogs().get(0);

        // waitFor advances the main looper in 50 ms steps for up to 20 s; the update notice comes
        // last, so by then the page has been unpacked and loaded.
        waitFor(() -> dialogTexts().contains("软件更新"));
        File page = new File(activity.getFilesDir(), "tap/www/index.html");
        assertTrue(page.exists());
        assertEquals("file://" + page.getAbsolutePath(), loaded(activity));
        assertEquals(View.VISIBLE, page(activity).getVisibility());
        assertFalse(loading.isShowing());
        // This is the index value while the update notice is showing; the offline test below waits
        // for 5 instead.
        assertEquals(3, activity.getInit_updata_handler_index());
        for (String plugin : new String[]{"AlipayPlugin", "CheckUrlPlugin", "FileLoad", "GeTuiPlugin",
                "IntentLoadPlugin", "JSPlugin", "NavPlugin", "WxPlugin"}) {
            // Passing the name as the message makes a failure name the plug-in that is missing
            // from the plugin manager.
            assertNotNull(plugin, cordovaView(activity).getPluginManager().getPlugin(plugin));
        }
    }

    @Test
    public void firstStartShowsGuideAndTheLastSlideEntersTheApp() {
        // start(true) does not pre-set version_key, so the preferences look like a first install.
        WXPayEntryActivity activity = start(true).get();
        assertNull(loaded(activity));
        // The guide only becomes visible after the clock moves one second.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.guidpager_mainpage).getVisibility());
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.guidpager_dots);
        // There are four dots, and the dot of the current slide is the disabled one, here index 0.
        assertEquals(4, dots.getChildCount());
        assertFalse(dots.getChildAt(0).isEnabled());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.guidpager_viewpager);
        // Moving to page 3 moves the disabled marker from dot 0 to dot 3.
        pager.setCurrentItem(3);
        assertFalse(dots.getChildAt(3).isEnabled());
        assertTrue(dots.getChildAt(0).isEnabled());
        // The pager's child order need not match page order, so the last slide is found by the
        // drawable resource it was created from; only its click enters the app.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView slide = (ImageView) pager.getChildAt(i);
            if (shadowOf(slide.getDrawable()).getCreatedFromResId() == R.drawable.guide_slide4) {
                slide.performClick();
            }
        }
        waitFor(() -> loaded(activity) != null);
        assertEquals(View.GONE, activity.findViewById(R.id.guidpager_mainpage).getVisibility());
        // Entering the app stores version_key 1, the same value start(false) pre-sets, so the next
        // start skips the guide.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("version_key", 0));
    }

    @Test
    public void networkReturnRunsTheSkippedChecksOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to disconnected Wi-Fi before the activity starts, so the start
        // sequence runs offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        WXPayEntryActivity activity = start(false).get();
        // Offline, the sequence reaches index 5 without showing the update notice.
        waitFor(() -> activity.getInit_updata_handler_index() == 5);
        // A connectivity broadcast while still offline must neither run the skipped checks nor set
        // the flag.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(dialogTexts().contains("软件更新"));
        assertFalse((Boolean) isBeforeConnection());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> dialogTexts().contains("软件更新"));
        // After reconnecting, the skipped checks run, the update notice appears and the flag turns
        // true.
        assertTrue((Boolean) isBeforeConnection());
        // A further broadcast while connected adds no dialog, which shows that the checks run only
        // once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backTwiceWithinASecondLeaves() {
        // started waits for the page and drains the bridge, so the plug-ins exist.
        WXPayEntryActivity activity = started();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        // The clock is not advanced between the two presses, so the second press falls inside the
        // one-second window.
        assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadErrorShowsTheErrorPageWithUrlAndOsVersion() throws Exception {
        WXPayEntryActivity activity = started();
        // This posts the message the WebView client would send on a failed load.
        cordovaView(activity).getPluginManager().postMessage("onReceivedError", new JSONObject()
                .put("errorCode", -2).put("description", "net::ERR").put("url", "file:///x/index.html"));
        waitFor(() -> loaded(activity).startsWith("file:///android_asset/error.html"));
        assertEquals("file:///android_asset/error.html?url=file%3A%2F%2F%2Fx%2Findex.html&osVer="
                + android.os.Build.VERSION.RELEASE, loaded(activity));
    }

    @Test
    public void dataLoadedShowsThePageAndClosesTheLoadingDialog() {
        WXPayEntryActivity activity = started();
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getShownDialogs().get(0);
        // The dialog is shown again and the page hidden, so that dataLoaded's effect can be seen.
        loading.show();
        page(activity).setVisibility(View.GONE);
        cordovaView(activity).getPluginManager().postMessage("dataLoaded", null);
        // Nothing runs the looper here, so dataLoaded must take effect within postMessage itself.
        assertEquals(View.VISIBLE, page(activity).getVisibility());
        assertFalse(loading.isShowing());

        WXPayEntryActivity.synCookies(activity);
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    private static Object isBeforeConnection() throws Exception {
        // The field is static, so field.get takes a null owner; callers cast the result to
        // Boolean.
        java.lang.reflect.Field field = com.jalnevio.citypark.receiver.ConnectionChangeReceiver.class
                .getDeclaredField("isBeforeConnection");
        field.setAccessible(true);
        return field.get(null);
    }
}
