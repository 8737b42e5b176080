package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * Keeps the customer type chosen on the customer type screen; the caller hands its implementation in.
 */
public interface CustomerTypeDao {

	void setContext(Context context);

	/**
	 * @return the stored type, or null when none was chosen yet
	 */
	String fetchCustomerType();

	void persistCustomerType(String type);
}
