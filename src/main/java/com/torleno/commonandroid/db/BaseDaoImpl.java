/*
 * Each about-table read or write opens the encrypted database, runs one statement and closes it in
 * a finally block. Opening and closing synchronize on the class, so instances of every subclass
 * share one lock. Subclasses supply the file name, table name, exception type and cryptor package.
 * Key values live in plain preferences named PREFS_NAME, outside the database.
 */
package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.util.Cryptor;
import com.torleno.commonandroid.util.DeviceUtil;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Opens the app's content database (key: device id + package name) and reads its about table;
 * subclasses name the files and tables.
 */
public abstract class BaseDaoImpl {

	/** Preferences that fetchKeyValue and persistKeyValue keep their values in. */
	public static final String PREFS_NAME = "BaseDaoImpl";
	static final String ABOUT_VERSION = "version";
	static final String ABOUT_EXPIRATION = "expiration";

	protected Context context;
	protected SQLiteDatabase sqlDb;
	protected Cryptor cryptor;

	public void setContext(Context context) {
		this.context = context;
	}

	protected abstract String getDbAssetName();

	protected abstract String getDbFilePath();

	protected abstract String getDbFileName();

	protected abstract DaoException newDaoException(String msg, Throwable t);

	protected abstract String getAboutTablename();

	/**
	 * @return the package name the cryptor's key is made from
	 */
	public abstract String getCryptorPackage();

	/**
	 * The database file under the app's databases directory.
	 */
	public String getDbPathname() {
		// Concatenating with an empty string turns the returned File into its path text.
		return context.getDatabasePath(getDbFileName()) + "";
	}

	protected void open() {
		// The lock is the class rather than the instance, so open and close on any instance wait
		// for each other.
		synchronized (BaseDaoImpl.class) {
			// A database that is already open is reused, not opened again.
			if (sqlDb == null) {
				try {
					SQLiteDatabase.loadLibs(context);
					// loadLibs must run before the first open. The password is the device id
					// followed by the context's package name.
					sqlDb = SQLiteDatabase.openOrCreateDatabase(getDbPathname(), DeviceUtil.getDeviceId(context) + context.getPackageName(), null);
				} catch (SQLiteException e) {
					throw newDaoException("open database failed: " + getDbPathname(), e);
				}
			}
		}
	}

	protected void close() {
		synchronized (BaseDaoImpl.class) {
			if (sqlDb != null) {
				sqlDb.close();
				sqlDb = null;
			}
		}
	}

	protected void initCryptor() {
		if (cryptor == null) {
			// Built once per instance. Its key joins the device id with getCryptorPackage rather
			// than the context's package name, so it can differ from the database key.
			cryptor = new Cryptor(DeviceUtil.getDeviceId(context) + getCryptorPackage());
		}
	}

	SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	protected String fetchKeyValue(String key) {
		return getPreferences().getString(key, null);
	}

	/**
	 * Stores the new value of key in place of oldValue.
	 */
	protected void persistKeyValue(String key, String newValue, String oldValue) {
		// oldValue is only logged and plays no part in what is stored.
		Log.i(getClass().getSimpleName(), String.format("%s: %s replaces %s", key, newValue, oldValue));
		getPreferences().edit().putString(key, newValue).commit();
	}

	public String fetchVersion() {
		return fetchAboutValue(ABOUT_VERSION);
	}

	public String fetchExpiration() {
		return fetchAboutValue(ABOUT_EXPIRATION);
	}

	public void persistExpiration(String value) {
		open();
		try {
			// Both values are bound as arguments; only the subclass's table name is concatenated
			// into the SQL.
			sqlDb.execSQL("insert or replace into " + getAboutTablename() + " (name, value) values (?, ?)",
					new Object[] { ABOUT_EXPIRATION, value });
		} catch (SQLiteException e) {
			throw newDaoException("persist expiration", e);
		} finally {
			close();
		}
	}

	String fetchAboutValue(String name) {
		open();
		try {
			Cursor cursor = sqlDb.rawQuery("select value from " + getAboutTablename() + " where name = ?", new String[] { name });
			// Only the first matching row is read; when no row matches, the result is null.
			String value = cursor.moveToNext() ? cursor.getString(0) : null;
			cursor.close();
			return value;
		} catch (SQLiteException e) {
			throw newDaoException("fetch " + name, e);
		} finally {
			close();
		}
	}
}
