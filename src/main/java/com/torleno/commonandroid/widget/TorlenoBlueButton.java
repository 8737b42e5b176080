package com.torleno.commonandroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * A button in the library's blue with white text, with no vertical padding.
 */
public class TorlenoBlueButton extends Button {

	public TorlenoBlueButton(Context context) {
		super(context);
		setBackgroundColor(UiConstants.TORLENO_BLUE);
		setTextColor(Color.WHITE);
		// its callers make it 33dp high: the theme's vertical padding would cut the label
		setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
	}
}
