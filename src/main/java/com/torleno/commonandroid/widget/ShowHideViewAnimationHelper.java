package com.torleno.commonandroid.widget;

import android.view.View;

/**
 * Fades a view out, runs a callback while it is hidden, then fades it back in.
 */
public class ShowHideViewAnimationHelper {

	static final long FADE_MS = 150;

	public void startFadeOutThenInAnimation(final View view, final Runnable callback) {
		view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				callback.run();
				view.animate().alpha(1f).setDuration(FADE_MS);
			}
		});
	}
}
