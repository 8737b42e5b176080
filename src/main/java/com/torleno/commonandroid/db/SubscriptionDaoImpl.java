/*
 * Stores each field of a SubscriptionDetails as an encrypted string in one preferences file, and
 * rebuilds the object by decrypting the same keys. Dates are kept as epoch milliseconds and
 * booleans as their text. setContext, setPreferencesName and setCryptor must all be called before
 * either public method.
 */
package com.torleno.commonandroid.db;

import android.content.SharedPreferences;

import java.util.Date;

/**
 * Helper DAO that keeps the subscription account, each value encrypted, in the preferences named by
 * setPreferencesName.
 */
public class SubscriptionDaoImpl extends PreferencesHelperDaoImpl {

	static final String KEY_USERNAME = "subscription_username";
	static final String KEY_PASSWORD = "subscription_password";
	static final String KEY_START_DATE = "subscription_start_date";
	static final String KEY_END_DATE = "subscription_end_date";
	static final String KEY_EXPIRED = "subscription_expired";
	static final String KEY_ACTIVATED = "subscription_activated";

	/**
	 * @return the stored subscription; an empty one (all values null or false) when none was stored
	 */
	public SubscriptionDetails fetchSubscription() {
		SharedPreferences prefs = getPreferences(context);
		SubscriptionDetails details = new SubscriptionDetails();
		details.setUsername(fetch(prefs, KEY_USERNAME));
		details.setPassword(fetch(prefs, KEY_PASSWORD));
		details.setStartDate(toDate(fetch(prefs, KEY_START_DATE)));
		details.setEndDate(toDate(fetch(prefs, KEY_END_DATE)));
		// Boolean.parseBoolean gives false for null or for any text other than a case-insensitive
		// "true".
		details.setExpired(Boolean.parseBoolean(fetch(prefs, KEY_EXPIRED)));
		details.setActivated(Boolean.parseBoolean(fetch(prefs, KEY_ACTIVATED)));
		return details;
	}

	public void persistSubscription(SubscriptionDetails subscriptionDetails) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(KEY_USERNAME, cryptor.encrypt(subscriptionDetails.getUsername()));
		editor.putString(KEY_PASSWORD, cryptor.encrypt(subscriptionDetails.getPassword()));
		editor.putString(KEY_START_DATE, cryptor.encrypt(fromDate(subscriptionDetails.getStartDate())));
		editor.putString(KEY_END_DATE, cryptor.encrypt(fromDate(subscriptionDetails.getEndDate())));
		editor.putString(KEY_EXPIRED, cryptor.encrypt(String.valueOf(subscriptionDetails.isExpired())));
		editor.putString(KEY_ACTIVATED, cryptor.encrypt(String.valueOf(subscriptionDetails.hasBeenActivated())));
		// All six values go through one editor and are committed together.
		editor.commit();
	}

	String fetch(SharedPreferences prefs, String key) {
		return cryptor.decrypt(prefs.getString(key, null));
	}

	static String fromDate(Date date) {
		// For example, a date 1000 ms after the epoch is stored as "1000"; a null date stays null.
		return date == null ? null : String.valueOf(date.getTime());
	}

	static Date toDate(String millis) {
		// Reverses fromDate; text that isn't a long number throws NumberFormatException.
		return millis == null ? null : new Date(Long.parseLong(millis));
	}
}
