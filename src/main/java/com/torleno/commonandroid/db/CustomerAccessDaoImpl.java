package com.torleno.commonandroid.db;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Helper DAO for the institution password: the current password and its expiration are kept
 * encrypted in the preferences named by setPreferencesName; the known passwords are read from the
 * content database's customer_password table.
 */
public class CustomerAccessDaoImpl extends PreferencesHelperDaoImpl {

	static final String KEY_CURRENT_PASSWORD = "current_password";
	static final String KEY_PASSWORD_EXPIRATION = "password_expiration";
	static final String KEY_EXPIRATION_TEXT_SHOWN_DAY = "expiration_text_shown_day";

	/** Format of customer_password.expiration. */
	static final String EXPIRATION_FORMAT = "yyyy-MM-dd";

	static final String SQL_PASSWORD_DETAIL = "select password, expiration from customer_password where password = ?";

	public String fetchCurrentPassword() {
		return cryptor.decrypt(getPreferences(context).getString(KEY_CURRENT_PASSWORD, null));
	}

	public void persistCurrentPassword(String currentPassword) {
		getPreferences(context).edit().putString(KEY_CURRENT_PASSWORD, cryptor.encrypt(currentPassword)).commit();
	}

	/**
	 * @return the password and its expiration, or null when the content database does not know it
	 */
	public CustomerPassword fetchPasswordDetail(SQLiteDatabase sqlDb, String password) {
		Cursor cursor = sqlDb.rawQuery(SQL_PASSWORD_DETAIL, new String[] { password });
		try {
			if (!cursor.moveToNext()) {
				return null;
			}
			CustomerPassword detail = new CustomerPassword();
			detail.setPassword(cursor.getString(0));
			try {
				detail.setExpiration(new SimpleDateFormat(EXPIRATION_FORMAT, Locale.US).parse(cursor.getString(1)));
			} catch (ParseException e) {
				// an unreadable date counts as expired
				Log.i(getClass().getSimpleName(), "bad password expiration: " + cursor.getString(1));
				detail.setExpiration(new Date(0));
			}
			return detail;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Records the expiration the content database gives for currentPassword; nothing when it is
	 * unknown.
	 */
	public void persistPasswordExpiration(SQLiteDatabase sqlDb, String currentPassword) {
		CustomerPassword detail = fetchPasswordDetail(sqlDb, currentPassword);
		if (detail == null) {
			Log.i(getClass().getSimpleName(), "no expiration for an unknown password");
			return;
		}
		String expiration = new SimpleDateFormat(EXPIRATION_FORMAT, Locale.US).format(detail.getExpiration());
		getPreferences(context).edit().putString(KEY_PASSWORD_EXPIRATION, cryptor.encrypt(expiration)).commit();
	}

	public boolean wasExpirationTextShownToday(Context context) {
		return getPreferences(context).getInt(KEY_EXPIRATION_TEXT_SHOWN_DAY, -1) == DateUtil.getDayOfYear();
	}

	public void markExpirationTextShownToday(Context context) {
		getPreferences(context).edit().putInt(KEY_EXPIRATION_TEXT_SHOWN_DAY, DateUtil.getDayOfYear()).commit();
	}
}
