package com.torleno.commonandroid.db;

import android.content.Context;

/**
 * Keeps the subscription account of this device.
 */
public interface SubscriptionDao {

	void setContext(Context context);

	/**
	 * @return the stored subscription; an empty one when none was stored
	 */
	SubscriptionDetails fetchSubscription();

	void persistSubscription(SubscriptionDetails subscriptionDetails);
}
