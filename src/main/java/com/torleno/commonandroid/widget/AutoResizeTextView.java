package com.torleno.commonandroid.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A text view that shrinks its text to fit its bounds.
 */
public class AutoResizeTextView extends AppCompatTextView {

	public AutoResizeTextView(Context context) {
		super(context);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
	}
}
