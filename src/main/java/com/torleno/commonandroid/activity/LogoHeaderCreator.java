/*
 * Builds a colored horizontal strip that holds two logos of equal width. It pins the strip to the
 * top of the given RelativeLayout and gives it the caller's id, so other views can be placed below
 * it.
 */
package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torleno.commonandroid.widget.UiConstants;

/**
 * Adds a header row with two logos, left and right, at the top of a screen's layout.
 */
public class LogoHeaderCreator {

	public void addHeader(Activity activity, RelativeLayout layout, int id, int leftResource, int rightResource) {
		LinearLayout header = new LinearLayout(activity);
		header.setId(id);
		header.setBackgroundColor(UiConstants.TORLENO_BLUE);
		// Width 0 with weight 1 for both logos splits the row evenly, whatever each image's own
		// width.
		header.addView(newLogo(activity, leftResource), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		header.addView(newLogo(activity, rightResource), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(header, params);
	}

	ImageView newLogo(Activity activity, int resource) {
		ImageView logo = new ImageView(activity);
		logo.setImageResource(resource);
		// Keeps each logo's aspect ratio as it scales to its half of the row.
		logo.setAdjustViewBounds(true);
		return logo;
	}
}
