// The start command's host: Robolectric stands in for the device, the stand-in backend
// (BackendServer) for the app's server. Starts both, then the launcher activity
// WXPayEntryActivity with TfApplication, and lets the start sequence run, printing what the app
// shows: loaded URLs, dialogs and toasts. As a user would, it taps the last guide slide on a
// first start and answers the optional update notice with "稍后更新", so the bundle update runs.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevio.citypark.R;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        URL host = new URL(RuntimeEnvironment.getApplication().getString(R.string.server_host));
        HttpServer server = BackendServer.start(Paths.get("stubs/release"), host.getPort());
        // A device with a memory card and room on its data partition.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        System.out.println("server: " + host);
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        String url = null;
        Dialog dialog = null;
        int toasts = 0;
        boolean guided = false;
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && activity.getInit_updata_handler_index() < 5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            View page = activity.findViewById(100);
            String now = page == null ? null : shadowOf((WebView) page).getLastLoadedUrl();
            if (now != null && !now.equals(url)) {
                System.out.println("load: " + (url = now));
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
                dialog = ShadowDialog.getLatestDialog();
                List<TextView> texts = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), texts);
                StringBuilder shown = new StringBuilder("dialog:");
                for (TextView text : texts) {
                    shown.append(" [").append(text.getText()).append(']');
                }
                System.out.println(shown);
                for (TextView text : texts) {
                    if ("稍后更新".contentEquals(text.getText())) {
                        System.out.println("tap: 稍后更新");
                        text.performClick();
                    }
                }
            }
            View guide = activity.findViewById(R.id.guidpager_mainpage);
            if (guide.getVisibility() == View.VISIBLE && !guided) {
                guided = true;
                System.out.println("guide pages shown; swipe to the last and tap it");
                ViewPager pager = (ViewPager) activity.findViewById(R.id.guidpager_viewpager);
                pager.setCurrentItem(3);
                for (int i = 0; i < pager.getChildCount(); i++) {
                    ImageView slide = (ImageView) pager.getChildAt(i);
                    if (shadowOf(slide.getDrawable()).getCreatedFromResId() == R.drawable.guide_slide4) {
                        slide.performClick();
                    }
                }
            }
        }
        System.out.println("start sequence " + (activity.getInit_updata_handler_index() < 5 ? "still running" : "done"));
        server.stop(0);
    }

    /** The visible text views and buttons under view (tests read dialogs with it too). */
    public static void collect(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
