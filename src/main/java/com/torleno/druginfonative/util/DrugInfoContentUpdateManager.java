/*
 * Subclasses the shared ContentUpdateManager and answers its metadata getters with two fixed
 * strings.
 */
package com.torleno.druginfonative.util;

import android.content.Context;

import com.torleno.commonandroid.util.ContentUpdateManager;

public class DrugInfoContentUpdateManager extends ContentUpdateManager {

	/**
	 * Both values are constants, so every instance reports the same version and content set id.
	 */
	private static final String META_DATA_VERSION         = "1";
	private static final String META_DATA_CONTENT_SET_ID  = "100";

	public DrugInfoContentUpdateManager(Context context) {
		super(context);
	}

	@Override
	public String getMetadataVersion() {
		return META_DATA_VERSION;
	}

	@Override
	public String getMetadataContentSetId() {
		return META_DATA_CONTENT_SET_ID;
	}

}
