package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.content.Context;

/**
 * SKELETON
 */
public abstract class CustomerPasswordActivity extends Activity {

	protected abstract Class getDaoClass();

	protected abstract String getAppNameForPassword();

	public boolean activityNeeded(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
