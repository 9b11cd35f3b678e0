/*
 * Tints the status bar area by adding one plain view to the top of an activity's decor view, full
 * width and as tall as the status bar. The constructor builds and attaches the view hidden, and
 * the two setters then show or hide it and set its background resource.
 */
package com.jalnevio.citypark.utility.common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 透明状态栏着色：在 decor view 顶部放一个与状态栏等高的 View
 */
public class SystemBarTintManager {

    private View mStatusBarTintView;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        Resources res = activity.getResources();
        int statusBarHeight = 0;
        // The height comes from the platform's status_bar_height dimen; when the id lookup returns
        // 0, the view keeps height 0.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = res.getDimensionPixelSize(resourceId);
        }
        mStatusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        params.gravity = Gravity.TOP;
        mStatusBarTintView.setLayoutParams(params);
        mStatusBarTintView.setVisibility(View.GONE);
        decorView.addView(mStatusBarTintView);
    }

    /**
     * 是否显示状态栏着色
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置状态栏颜色资源
     */
    public void setTintResource(int res) {
        mStatusBarTintView.setBackgroundResource(res);
    }
}
