package com.torleno.commonandroid.util;

/**
 * The store that a subscription screen buys through.
 */
public interface PurchaseClient {
}
