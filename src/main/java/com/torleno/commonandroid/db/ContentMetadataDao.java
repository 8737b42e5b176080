package com.torleno.commonandroid.db;

import android.content.Context;

import java.util.List;

/**
 * Metadata of the downloaded content: its update name, version, expiration and what's new.
 */
public interface ContentMetadataDao {

	void setContext(Context context);

	String fetchLastUpdate();

	void persistLastUpdate(String value);

	String fetchVersion();

	String fetchExpiration();

	void persistExpiration(String value);

	List<String> fetchWhatsNewAdded();

	List<String> fetchWhatsNewDeleted();
}
