package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

/**
 * Acts on "$debug ..." typed in a search box. "$debug url=&lt;address&gt;" sets the content server
 * url; any other text is logged and ignored.
 */
public class DebugCommandProcessor {

	static final String PREFIX = "$debug";
	static final String URL_COMMAND = "url=";

	public void process(Context context, String command) {
		String args = command.startsWith(PREFIX) ? command.substring(PREFIX.length()).trim() : "";
		if (args.startsWith(URL_COMMAND) && args.length() > URL_COMMAND.length()) {
			String url = args.substring(URL_COMMAND.length()).trim();
			PrefUtil.setValue(context, ContentUpdateManager.KEY_SERVER_URL, url);
			Log.i(getClass().getSimpleName(), "content server url: " + url);
		} else {
			Log.i(getClass().getSimpleName(), "ignored: " + command);
		}
	}
}
