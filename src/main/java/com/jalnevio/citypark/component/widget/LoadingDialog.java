/*
 * Modal loading indicator that plays a frame animation while shown; show starts the animation, and
 * dismiss or cancel stop it, but only while the owning Activity is still alive.
 */
package com.jalnevio.citypark.component.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jalnevio.citypark.R;

/**
 * 自定义加载圈
 */
public class LoadingDialog extends Dialog {
    private ImageView iv_loading;
    private AnimationDrawable loadingDrawable;
    private Activity context;

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        // The cast requires an Activity; any other Context fails here with ClassCastException.
        this.context = (Activity) context;
        View view = View.inflate(context, R.layout.layout_dialog, null);
        setContentView(view);
        iv_loading = (ImageView) view.findViewById(R.id.iv_loading);
    }

    @Override
    public void show() {
        showLoadingAnimation();
        super.show();
    }

    private void showLoadingAnimation() {
        iv_loading.setBackgroundResource(R.anim.data_loading);
        loadingDrawable = (AnimationDrawable) iv_loading.getBackground();
        // 噼啪噼啪的旋转动话
        loadingDrawable.start();
    }

    @Override
    public void dismiss() {
        // Closing is skipped entirely when the dialog is not showing or the Activity is finishing,
        // so such calls leave the dialog and its animation untouched.
        if (context != null && isShowing()
                && !context.isFinishing()) {
            cleanDrawable();
            super.dismiss();
        }

    }

    @Override
    public void cancel() {
        if (context != null && isShowing()
                && !context.isFinishing()) {
            cleanDrawable();
            super.cancel();
        }
    }

    /**
     * 清理掉图片
     */
    public void cleanDrawable() {
        // Only a running animation is stopped and released; one that has already stopped stays
        // referenced.
        if (loadingDrawable != null && loadingDrawable.isRunning()) {
            loadingDrawable.stop();
            //让它释放掉
            loadingDrawable = null;

        }
    }
}
