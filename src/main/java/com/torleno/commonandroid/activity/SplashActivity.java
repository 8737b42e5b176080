package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the layout passed in extra "extra.splash" for a moment, then returns RESULT_OK.
 */
public class SplashActivity extends Activity {

	public static final String EXTRA_SPLASH = "extra.splash";
	static final long SPLASH_MS = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getIntent().getIntExtra(EXTRA_SPLASH, 0));
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK);
				finish();
			}
		}, SPLASH_MS);
	}
}
