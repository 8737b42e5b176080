package com.torleno.commonandroid.util;

import android.app.Activity;

/**
 * Purchases through Google Play billing; the activity runs the billing flow, this keeps what it
 * needs for it.
 */
public class GooglePurchaseClient implements PurchaseClient {

	Activity activity;
	String appPublicKey;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setAppPublicKey(String appPublicKey) {
		this.appPublicKey = appPublicKey;
	}
}
