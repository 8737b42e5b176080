package com.torleno.commonandroid.db;

import android.content.Context;

import com.torleno.commonandroid.util.Cryptor;

/**
 * SKELETON
 */
public class SubscriptionDaoImpl {

	public void setContext(Context context) {
	}

	public void setPreferencesName(String preferencesName) {
	}

	public void setCryptor(Cryptor cryptor) {
	}

	public SubscriptionDetails fetchSubscription() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void persistSubscription(SubscriptionDetails subscriptionDetails) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
