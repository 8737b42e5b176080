/*
 * Reads screen sizes from the resources' display metrics, in pixels or in inches, converts dp to
 * pixels, and reads the Android id from the secure settings.
 */
package com.torleno.commonandroid.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures and the device id.
 */
public class DeviceUtil {

	public float convertDeviceIndependentToPhysical(Context context, float dip) {
		// Multiplies dip by the display density, so 10dp on a density of 2 gives 20 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public int getDisplayHeight(Activity activity) {
		return activity.getResources().getDisplayMetrics().heightPixels;
	}

	/** @return the screen's width in inches */
	public double getPhysicalWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Divides pixels by the x dots per inch, so 1080 pixels at 432 dpi gives 2.5 inches; the
		// cast keeps the fraction.
		return metrics.widthPixels / (double) metrics.xdpi;
	}

	/** @return the screen's height in inches */
	public double getPhysicalHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels / (double) metrics.ydpi;
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
