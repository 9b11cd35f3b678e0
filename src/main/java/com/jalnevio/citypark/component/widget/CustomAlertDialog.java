/*
 * Wraps a Dialog built from an inflated layout with a title, message, custom view area and two
 * buttons. builder() must run first: it finds the views and creates the Dialog that every setter
 * and show use. Each part starts hidden and appears only when its setter is called. The setters
 * return this, so calls can be chained.
 */
package com.jalnevio.citypark.component.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevio.citypark.R;

/**
 * 自定义提示框：标题、内容、自定义视图、两个按钮
 */
public class CustomAlertDialog {
    private Context context;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private LinearLayout ll_myview;
    private Button btn_neg;
    private Button btn_pos;

    public CustomAlertDialog(Context context) {
        this.context = context;
    }

    public CustomAlertDialog builder() {
        // Each call inflates a fresh layout and creates a new Dialog, replacing any earlier one
        // held by this object.
        View view = LayoutInflater.from(context).inflate(R.layout.view_custom_alert_dialog, null);
        txt_title = (TextView) view.findViewById(R.id.customdialog_title);
        txt_msg = (TextView) view.findViewById(R.id.customdialog_msg);
        ll_myview = (LinearLayout) view.findViewById(R.id.customdialog_myview);
        btn_neg = (Button) view.findViewById(R.id.customdialog_btn_neg);
        btn_pos = (Button) view.findViewById(R.id.customdialog_btn_pos);
        // 标题、内容、按钮在设置之前都不显示
        txt_title.setVisibility(View.GONE);
        txt_msg.setVisibility(View.GONE);
        ll_myview.setVisibility(View.GONE);
        btn_neg.setVisibility(View.GONE);
        btn_pos.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.CustomAlertDialogStyle);
        dialog.setContentView(view);
        return this;
    }

    public CustomAlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /** 自定义视图显示在内容下方 */
    public CustomAlertDialog setMyView(View view) {
        // Replaces any view set earlier, so only the last one is shown.
        ll_myview.removeAllViews();
        ll_myview.addView(view);
        ll_myview.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public CustomAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    public CustomAlertDialog setNegativeButton(int textRes, final View.OnClickListener listener) {
        // Resolves the string resource, then behaves as the String overload.
        return setNegativeButton(context.getString(textRes), listener);
    }

    // 点击按钮：执行回调并关闭对话框
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        // Calling a setter again updates the text and replaces the click handler.
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener may be null and runs first; the dialog is dismissed after
                // every click either way.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
