package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.db.ContentMetadataDao;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Answers whether the app's content database is there, opens with the app's key and has expired,
 * and records a downloaded update through the content DAO.
 */
public class ContentMetadataUtil {

	/** The content database the DAOs open and its about table (name, value). */
	static final String DB_FILE_NAME = "iMDX.sqlite";
	static final String ABOUT_TABLE = "drug_about";

	public boolean isAppHasContent(Context context) {
		File file = context.getDatabasePath(DB_FILE_NAME);
		return file.exists() && file.length() > 0;
	}

	/**
	 * @return true when the database opens with the key made from this device and package
	 */
	public boolean isDbWorkingWithNewKey(Context context) {
		try {
			SQLiteDatabase db = openDatabase(context);
			try {
				Cursor cursor = db.rawQuery("select count(*) from sqlite_master", null);
				cursor.moveToNext();
				cursor.close();
			} finally {
				db.close();
			}
			return true;
		} catch (SQLiteException e) {
			Log.i(getClass().getSimpleName(), "database does not open with the key: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Content whose expiration (yyyy-MM-dd) is before today, or that has none or cannot be read, has
	 * expired.
	 */
	public boolean hasContentExpired(Context context) {
		String expiration = null;
		try {
			SQLiteDatabase db = openDatabase(context);
			try {
				Cursor cursor = db.rawQuery("select value from " + ABOUT_TABLE + " where name = ?", new String[] { "expiration" });
				expiration = cursor.moveToNext() ? cursor.getString(0) : null;
				cursor.close();
			} finally {
				db.close();
			}
		} catch (SQLiteException e) {
			Log.i(getClass().getSimpleName(), "expiration not readable: " + e.getMessage());
		}
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		Log.i(getClass().getSimpleName(), String.format("content expiration: %s, today: %s", expiration, today));
		return expiration == null || expiration.compareTo(today) < 0;
	}

	/**
	 * After a download: records the downloaded content's update name and expiration through the DAO
	 * and clears "expiration_date_needs_update_key".
	 */
	public void updateExpirationDate(Context context, ContentMetadataDao dao) {
		String update = PrefUtil.getStringValue(context, ContentUpdateManager.KEY_DOWNLOADED_UPDATE);
		String expiration = PrefUtil.getStringValue(context, ContentUpdateManager.KEY_DOWNLOADED_EXPIRATION);
		if (update != null) {
			dao.persistLastUpdate(update);
		}
		if (expiration != null) {
			dao.persistExpiration(expiration);
		}
		PrefUtil.setValue(context, "expiration_date_needs_update_key", false);
	}

	SQLiteDatabase openDatabase(Context context) {
		SQLiteDatabase.loadLibs(context);
		return SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_FILE_NAME).getPath(),
				DeviceUtil.getDeviceId(context) + context.getPackageName(), null);
	}
}
