package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.torleno.commonandroid.util.ContentUpdateManager;
import com.torleno.commonandroid.util.DateUtil;
import com.torleno.commonandroid.util.PrefUtil;

/**
 * Screen of the running app. The start-up check records the day it asked the content server; a
 * screen opened on a later day asks again in the background and records "new_update_available".
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startBackgroundContentUpdateCheck();
	}

	protected ContentUpdateManager getContentUpdateManager() {
		return null;
	}

	/**
	 * Nothing is asked before the start-up check has run (no day recorded) or when it ran today. A
	 * failure is logged and ignored.
	 */
	void startBackgroundContentUpdateCheck() {
		final Context context = getApplicationContext();
		final int today = DateUtil.getDayOfYear();
		int lastDay = PrefUtil.getIntValue(context, "last_server_connection_datestamp_key");
		final ContentUpdateManager manager = getContentUpdateManager();
		if (manager == null || lastDay == 0 || lastDay == today) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					PrefUtil.setValue(context, "new_update_available", manager.isNewUpdateAvailable());
				} catch (Exception e) {
					Log.i(BaseActivity.this.getClass().getSimpleName(), "content update check failed: " + e.getMessage());
				}
				PrefUtil.setValue(context, "last_server_connection_datestamp_key", today);
			}
		}).start();
	}
}
