package com.torleno.commonandroid.activity;

import android.app.Activity;

import com.torleno.commonandroid.util.ContentUpdateManager;

/**
 * SKELETON
 */
public class BaseActivity extends Activity {

	protected ContentUpdateManager getContentUpdateManager() {
		return null;
	}
}
