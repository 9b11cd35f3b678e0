/*
 * Thread subclass that keeps a Handler, given at construction or later through the setter, along
 * with a success code constant.
 */
package com.jalnevio.citypark.component.thread;

import android.os.Handler;

/**
 * Activity 线程
 */
public class ActivityThread extends Thread{
	private Handler activity_handler;
	/**
	 * 请求成功
	 */
	public static final int ACTIVITY_HANDLER_SUCCESS = 0x0;

	public Handler getActivity_handler() {
		return activity_handler;
	}

	public void setActivity_handler(Handler activity_handler) {
		this.activity_handler = activity_handler;
	}
	
	public ActivityThread(Handler activity_handler) {
		this.activity_handler = activity_handler;
	}

	@Override
	public void run() {
		// No Runnable is passed to Thread, so this call runs nothing.
		super.run();
	}
}
