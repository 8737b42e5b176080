package com.torleno.commonandroid.util;

import android.content.Context;

import com.torleno.commonandroid.db.ContentMetadataDao;

/**
 * SKELETON
 */
public class ContentMetadataUtil {

	public boolean isAppHasContent(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean isDbWorkingWithNewKey(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean hasContentExpired(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void updateExpirationDate(Context context, ContentMetadataDao dao) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
