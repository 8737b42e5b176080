package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * Access to the institution password: the one stored on the device and the ones the content
 * database knows.
 */
public interface CustomerAccessDao {

	void setContext(Context context);

	String fetchCurrentPassword();

	void persistCurrentPassword(String currentPassword);

	/**
	 * @return the password's details from the content database, or null when it is unknown
	 */
	CustomerPassword fetchPasswordDetail(String password);

	void persistPasswordExpiration(String currentPassword);

	boolean wasExpirationTextShownToday(Context context);

	void markExpirationTextShownToday(Context context);
}
