package com.torleno.commonandroid.widget;

import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view that shrinks its text to fit its bounds: never above the size it starts with, never
 * below MIN_TEXT_SIZE_SP.
 */
public class AutoResizeTextView extends AppCompatTextView {

	static final float MIN_TEXT_SIZE_SP = 8;

	public AutoResizeTextView(Context context) {
		super(context);
		int maxSize = (int) getTextSize();
		int minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, context.getResources().getDisplayMetrics());
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, Math.min(minSize, maxSize - 1), maxSize, 1, TypedValue.COMPLEX_UNIT_PX);
	}
}
