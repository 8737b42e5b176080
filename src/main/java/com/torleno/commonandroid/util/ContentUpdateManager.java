package com.torleno.commonandroid.util;

import android.content.Context;

/**
 * SKELETON: asks the content server for the newest content and downloads it.
 */
public abstract class ContentUpdateManager {

	protected Context context;

	public ContentUpdateManager(Context context) {
		this.context = context;
	}

	public abstract String getMetadataVersion();

	public abstract String getMetadataContentSetId();
}
