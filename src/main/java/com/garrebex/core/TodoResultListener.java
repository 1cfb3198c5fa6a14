/*
 * Callback receiving a billing result and the IabPurchase it concerns.
 */
package com.garrebex.core;

public interface TodoResultListener {

    void onResult(BillingResult result, IabPurchase purchase);
}
