package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.torleno.commonandroid.util.Cryptor;

/**
 * Base of the helper DAOs that keep their values, encrypted with the cryptor, in the preferences
 * named by setPreferencesName.
 */
public class PreferencesHelperDaoImpl {

	Context context;
	String preferencesName;
	Cryptor cryptor;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setPreferencesName(String preferencesName) {
		this.preferencesName = preferencesName;
	}

	public void setCryptor(Cryptor cryptor) {
		this.cryptor = cryptor;
	}

	SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}
}
