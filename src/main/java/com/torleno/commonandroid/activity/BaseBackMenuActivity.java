/*
 * Shows the action bar's up arrow when the screen has an action bar, and finishes the screen when
 * that home item is chosen; every other menu item goes to the default handling.
 */
package com.torleno.commonandroid.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Screen with a back arrow in its action bar that ends it.
 */
public class BaseBackMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		// Screens without an action bar skip this and show no arrow.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
