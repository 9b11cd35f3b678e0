/*
 * Drives PushActivity's WebView and back key, the NavPlugin hand-off through GPSNaviActivity to a
 * geo intent, and the gesture pad in its set and login modes. Strokes are drawn by turning point
 * numbers into touch coordinates on the laid-out pad view. The info text and the finishing state
 * show each outcome.
 */
package com.jalnevio.citypark;

import static com.jalnevio.citypark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnevio.citypark.activity.FingerPasswordKeyBoardActivity;
import com.jalnevio.citypark.activity.GPSNaviActivity;
import com.jalnevio.citypark.activity.PushActivity;
import com.jalnevio.citypark.component.fingerPasswordBoard.FingerPasswordKeyBoardView;
import com.jalnevio.citypark.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push page, the navigation hand-off and the gesture password screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void pushPageShowsItsUrlAndBackGoesBackInItsHistory() {
        PushActivity activity = Robolectric.buildActivity(PushActivity.class,
                new Intent().putExtra("url", "https://example.org/news")).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.push_webview);
        assertEquals("https://example.org/news", shadowOf(web).getLastLoadedUrl());
        // With history to go back to, back must call goBack once and leave the activity open;
        // without history, back finishes it.
        shadowOf(web).setCanGoBack(true);
        back(activity);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapnavHandsTheDestinationToTheNavigationApp() {
        WXPayEntryActivity activity = started();
        exec(activity, "NavPlugin", "mapnav", "[{\"longitude\":116.397,\"latitude\":39.908}]");
        // mapnav must start GPSNaviActivity, which passes the point on as a geo URI and finishes
        // itself.
        Intent navi = shadowOf(activity).getNextStartedActivity();
        assertEquals(GPSNaviActivity.class.getName(), navi.getComponent().getClassName());
        GPSNaviActivity gps = Robolectric.buildActivity(GPSNaviActivity.class, navi).setup().get();
        Intent geo = shadowOf(gps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // Latitude comes before longitude, so longitude 116.397 and latitude 39.908 become
        // "geo:39.908,116.397", with the same pair as the query.
        assertEquals("geo:39.908,116.397?q=39.908,116.397", geo.getDataString());
        assertTrue(gps.isFinishing());
    }

    @Test
    public void gesturePasswordIsSetByDrawingItTwice() {
        FingerPasswordKeyBoardActivity activity = pad("true", "");
        FingerPasswordKeyBoardView view = padView(activity);
        TextView info = (TextView) activity.findViewById(R.id.fingerkeyborad_gestureInfo);
        // A three-point stroke is refused with ErrorText, while a four-point one is taken as the
        // first entry and asks for it again.
        draw(view, 0, 1, 2);
        assertEquals(view.ErrorText, info.getText().toString());
        draw(view, 0, 1, 2, 5);
        assertEquals("请再次输入手势密码", info.getText().toString());
        draw(view, 0, 1, 2, 4);
        assertEquals(view.ErrorText, info.getText().toString());
        assertNotEquals("请再次输入手势密码", view.ErrorText);
        draw(view, 0, 4, 8, 5); // the mismatch started setting over: this is a first stroke again
        assertEquals("请再次输入手势密码", info.getText().toString());
        assertFalse(activity.isFinishing());
        draw(view, 0, 4, 8, 5);
        // The password is the point numbers in stroke order, so 0, 4, 8, 5 gives "0485", and
        // setting it finishes the screen.
        assertEquals("0485", view.getLoginPWD());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gesturePasswordLogsInOnlyWithTheSavedOne() {
        FingerPasswordKeyBoardActivity activity = pad("false", "0485");
        TextView info = (TextView) activity.findViewById(R.id.fingerkeyborad_gestureInfo);
        // In login mode a stroke other than the saved "0485" shows an error and keeps the screen
        // open; the matching stroke welcomes the user and finishes it.
        draw(padView(activity), 0, 4, 8, 7);
        assertEquals("手势密码错误，请重新输入!", info.getText().toString());
        assertFalse(activity.isFinishing());
        draw(padView(activity), 0, 4, 8, 5);
        assertEquals("欢迎登录", info.getText().toString());
        assertTrue(activity.isFinishing());
    }

    private static void back(PushActivity activity) {
        // A full down-up pair is sent, so the back press is seen whichever edge the activity
        // handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static FingerPasswordKeyBoardActivity pad(String isSetPassword, String targetPWD) {
        Intent intent = new Intent().putExtra("isSetPassword", isSetPassword).putExtra("targetPWD", targetPWD);
        return Robolectric.buildActivity(FingerPasswordKeyBoardActivity.class, intent).setup().get();
    }

    private static FingerPasswordKeyBoardView padView(FingerPasswordKeyBoardActivity activity) {
        return (FingerPasswordKeyBoardView) ((ViewGroup) activity.findViewById(R.id.fingerkeyborad_nine_con)).getChildAt(0);
    }

    /** One stroke through the points (0-8, row by row) of the 3x3 pad. */
    private static void draw(View view, int... points) {
        // The pad is taken as a centred 3 by 3 square sized by the shorter side; the assert stops
        // early if the view has no size yet.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        assertTrue(cell > 0);
        float x = 0;
        float y = 0;
        for (int i = 0; i < points.length; i++) {
            // Each point is hit at its cell centre. For a 300 by 450 view the cell is 100 and the
            // square starts 75 down, so point 5 (column 2, row 1) is touched at x 250, y 225.
            x = (view.getWidth() - cell * 3) / 2 + cell * (points[i] % 3 + 0.5f);
            y = (view.getHeight() - cell * 3) / 2 + cell * (points[i] / 3 + 0.5f);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The stroke lifts at the last point touched.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
