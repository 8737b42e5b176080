/*
 * Returns today's day of the year, counting from 1, in the default time zone.
 */
package com.torleno.commonandroid.util;

import java.util.Calendar;

public class DateUtil {

	private DateUtil() {
	}

	public static int getDayOfYear() {
		return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
	}
}
