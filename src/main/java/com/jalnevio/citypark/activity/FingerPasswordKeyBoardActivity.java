/*
 * Shows a gesture-pattern keyboard inside a layout container and reacts to its callbacks, either
 * to set a new pattern or to check one against a target. The intent extras choose the mode:
 * "isSetPassword" switches the view into save mode, and "targetPWD" gives the pattern to match. In
 * save mode the view calls onPWDSet after the first entry and onPWDSetAgain after the second.
 * Otherwise each entry arrives in onLogin. A successful set or match finishes the activity.
 */
package com.jalnevio.citypark.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevio.citypark.R;
import com.jalnevio.citypark.component.fingerPasswordBoard.FingerPasswordKeyBoardView;

public class FingerPasswordKeyBoardActivity extends Activity{

	private FingerPasswordKeyBoardView finger_keyboard;
	private String targetPWD = "";
	private String setPWD = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_passwrod_key_board);
		finger_keyboard = new FingerPasswordKeyBoardView(this);
		LinearLayout fingerkeyborad_nine_con = (LinearLayout) this.findViewById(R.id.fingerkeyborad_nine_con);
		
		fingerkeyborad_nine_con.addView(finger_keyboard);
		String isSetPassword = this.getIntent().getExtras().getString("isSetPassword");
		targetPWD = this.getIntent().getExtras().getString("targetPWD");
		// Only the exact string "true" turns on save mode; any other value leaves the view in
		// check mode.
		if(isSetPassword.equals("true")){
			finger_keyboard.ifSave = true;
		}
		finger_keyboard.setOnPanelListener(new FingerPasswordKeyBoardView.OnPanelListener() {
			TextView title_text_view = (TextView) findViewById(R.id.fingerkeyborad_gestureInfo);
			@Override
			public void onPWDSetAgain(FingerPasswordKeyBoardView tlv) {
				title_text_view.setText("请输入手势密码登录");
				// The chained assignment stores the newly set pattern both as setPWD and as the
				// new target. Clearing ifSave then puts the view back in check mode.
				setPWD = targetPWD = finger_keyboard.getLoginPWD();
				finger_keyboard.ifSave = false;
				Log.e("手势密码","第二次输入 设置密码");
				title_text_view.setText("欢迎登录");
				title_text_view.setTextColor(Color.rgb(255, 255, 255));
				loginToIntent();
			}
			
			@Override
			public void onPWDSet(FingerPasswordKeyBoardView tlv) {
				title_text_view.setText("请再次输入手势密码");
				Log.e("手势密码","第一次输入 设置密码");
				return;
			}
			
			@Override
			public void onPWDError(FingerPasswordKeyBoardView tlv) {
				title_text_view.setText(finger_keyboard.ErrorText);
				Log.e("手势密码错误",finger_keyboard.ErrorText);
			}
			
			@Override
			public void onPointDragUp(FingerPasswordKeyBoardView tlv) {
				return;
			}
			
			@Override
			public void onLogin(FingerPasswordKeyBoardView tlv) {
				Log.e("手势密码","密码验证 登录密码");
				// Compares against targetPWD, which holds the intent extra or a pattern just set
				// in onPWDSetAgain. A mismatch shows a red error message and keeps the activity
				// open for another try.
				if(finger_keyboard.getLoginPWD().equals(targetPWD)){
					title_text_view.setText("欢迎登录");
					title_text_view.setTextColor(Color.rgb(255, 255, 255));
					loginToIntent();
				}
				else{
					title_text_view.setText("手势密码错误，请重新输入!");
					title_text_view.setTextColor(Color.rgb(255, 0, 0));
				}
			}
		});
	}

	/**
	 * Leaving the screen is all this does, so control returns to whichever activity started this
	 * one.
	 */
	private void loginToIntent() {
		finish();
	}

	
}
