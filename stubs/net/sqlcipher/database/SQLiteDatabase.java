/*
 * Stand-in for SQLCipher's SQLiteDatabase with only the members this project calls. The served
 * AAR's native code is built for Android devices and does not load under Robolectric, so this
 * class hands every call on to android.database.sqlite.SQLiteDatabase. It does NOT encrypt: the
 * key is accepted and ignored.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

public class SQLiteDatabase {

	/** SQLCipher's factory type; this stand-in makes its own cursors and ignores it. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native library here; the platform SQLite needs nothing. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String key, CursorFactory factory) {
		try {
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
		} catch (android.database.SQLException e) {
			throw new SQLiteException("open " + path, e);
		}
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
		try {
			return new CipherCursor(db.rawQuery(sql, args));
		} catch (android.database.SQLException e) {
			throw new SQLiteException(sql, e);
		}
	}

	public void execSQL(String sql, Object[] args) {
		try {
			db.execSQL(sql, args);
		} catch (android.database.SQLException e) {
			throw new SQLiteException(sql, e);
		}
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	static class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
		CipherCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
