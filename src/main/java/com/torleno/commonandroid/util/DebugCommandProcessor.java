package com.torleno.commonandroid.util;

import android.content.Context;

/**
 * SKELETON
 */
public class DebugCommandProcessor {

	public void process(Context context, String command) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
