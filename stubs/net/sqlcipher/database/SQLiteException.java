/*
 * Stand-in for SQLCipher's exception type: what the stand-in SQLiteDatabase throws when the
 * platform SQLite it hands on to fails.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
