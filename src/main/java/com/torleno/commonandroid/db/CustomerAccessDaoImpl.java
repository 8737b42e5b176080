package com.torleno.commonandroid.db;

import android.content.Context;

import com.torleno.commonandroid.util.Cryptor;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * SKELETON
 */
public class CustomerAccessDaoImpl {

	public void setContext(Context context) {
	}

	public void setPreferencesName(String preferencesName) {
	}

	public void setCryptor(Cryptor cryptor) {
	}

	public String fetchCurrentPassword() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void persistCurrentPassword(String currentPassword) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public CustomerPassword fetchPasswordDetail(SQLiteDatabase sqlDb, String password) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void persistPasswordExpiration(SQLiteDatabase sqlDb, String currentPassword) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public boolean wasExpirationTextShownToday(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void markExpirationTextShownToday(Context context) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
