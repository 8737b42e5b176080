/*
 * Wraps the app's default shared preferences. The getters fall back to false, 0 or null for a
 * missing key, and each setter writes one key and commits it before returning.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default preferences.
 */
public class PrefUtil {

	private PrefUtil() {
	}

	public static boolean getBooleanValue(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
	}

	public static int getIntValue(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}

	public static String getStringValue(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void setValue(Context context, String key, boolean value) {
		// commit() blocks until the value is written, so a read straight after it sees the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setValue(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}

	public static void setValue(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Content is in place: the next start-up need not download unless its check says so.
	 */
	public static void clearShouldDownload(Context context) {
		// Writes false under content_should_download_key; getBooleanValue also gives false for a
		// key that was never set, so the two read alike.
		setValue(context, "content_should_download_key", false);
	}
}
