package com.torleno.commonandroid.widget;

import android.graphics.Color;

/**
 * Colours shared by the library's widgets.
 */
public class UiConstants {

	public static final int TORLENO_BLUE = Color.rgb(15, 60, 140);

	private UiConstants() {
	}
}
