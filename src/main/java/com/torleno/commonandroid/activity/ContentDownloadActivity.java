package com.torleno.commonandroid.activity;

import android.app.Activity;

import com.torleno.commonandroid.util.ContentUpdateManager;

import java.io.IOException;

/**
 * SKELETON
 */
public class ContentDownloadActivity extends Activity {

	public static void setContentUpdateManager(ContentUpdateManager manager) {
	}

	public static void setSplashResource(int id) {
	}

	public static void setAppIconResource(int id) {
	}

	public static void setDownloadMessageResource(int id) {
	}

	public static boolean activityNeeded() throws IOException {
		throw new UnsupportedOperationException("SKELETON");
	}
}
