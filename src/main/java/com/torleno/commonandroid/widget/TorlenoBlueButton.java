package com.torleno.commonandroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * A button in the library's blue with white text.
 */
public class TorlenoBlueButton extends Button {

	public TorlenoBlueButton(Context context) {
		super(context);
		setBackgroundColor(UiConstants.TORLENO_BLUE);
		setTextColor(Color.WHITE);
	}
}
