/*
 * Runs subclass initialization in steps through a Handler created on the activity's thread. Each
 * call to continue_init posts message 0, and handling it calls initStep and then increments the
 * step index. initStep can therefore read the zero-based number of the current step and call
 * continue_init again to schedule the next one.
 */
package com.jalnevio.citypark.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import org.apache.cordova.CordovaActivity;

public class ListInitActivity extends CordovaActivity {

	protected int init_updata_handler_index = 0;

	public int getInit_updata_handler_index() {
		return init_updata_handler_index;
	}

	public void setInit_updata_handler_index(int update_index) {
		init_updata_handler_index = update_index;
	}

	@SuppressLint("HandlerLeak")
	private Handler init_updata_handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initStep();
				// The index grows only after initStep returns, so the first step sees 0.
				init_updata_handler_index++;
				break;
			}
		}
	};

	protected void reInit() {
		// Resetting before posting means reInit replays the steps from step 0.
		init_updata_handler_index = 0;
		continue_init();
	}
 
	protected Handler getInit_updata_handler() {
		return init_updata_handler;
	}

	protected void initStep() {
	}

	protected void continue_init() {
		init_updata_handler.obtainMessage(0).sendToTarget();
	}
}
