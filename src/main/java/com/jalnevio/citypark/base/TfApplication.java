/*
 * Application subclass that publishes itself as a static instance in onCreate. It keeps a list of
 * activities registered through addActivity and removeActivity, so finishActivity can close them
 * all and end the process. It also reacts to memory callbacks and remembers the current page name.
 */
package com.jalnevio.citypark.base;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TfApplication extends  Application{
	
	public static String TAG = "TfApplication";

	private  static TfApplication instance;
	/** 应用程序本地根目录 */
	public static final String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	
	private String currentPageName = "";// 当前页面

	private boolean isLogin = false;

	private long userId;
	
	private String userToken;
	
	private String userName;

	private boolean isGetErrorInfo = true;

	private int showType = 2;

	private long currMinus = System.currentTimeMillis();

	private int mObserverProcessPid = -1;

	/**
	 * Returns null until onCreate has run.
	 */
	public static TfApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("print", "应用启动");
		instance = this;
	}
	
	public void removeActivity(Activity a) {
		activityList.remove(a);
	}

	public void addActivity(Activity a) {
		activityList.add(a);
	}
	
	/**
	 * Although declared below the methods, this list is initialized when the object is built,
	 * before any add or remove call.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	
	// 程序退出对每个Activity实现finish操作
	public void finishActivity() {
		// Finishes every non-null registered activity, then notifies MobclickAgent before killing
		// the process. System.exit with status 10 runs only if the kill has not already ended it.
		for (Iterator<Activity> iterator = activityList.iterator(); iterator
				.hasNext();) {
			Activity activity = iterator.next();
			if (activity != null) {
				activity.finish();
			}
		}
		MobclickAgent.onKillProcess(getApplicationContext());
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		switch (level) {
		// Only TRIM_MEMORY_UI_HIDDEN is logged; other levels only reach the superclass.
		case TRIM_MEMORY_UI_HIDDEN:
			Log.i("print", "应用退出");
			break;
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Toast.makeText(this, "系统内存不足，请结束一些后台应用", Toast.LENGTH_SHORT).show();

	}

	public String getCurrentPageName() {
		// A null or empty name falls back to "mainPage".
		if (currentPageName == null || "".equals(currentPageName)) {
			return "mainPage";
		}
		return currentPageName;
	}

	public void setCurrentPageName(String currentPageName) {
		this.currentPageName = currentPageName;
	}
}
