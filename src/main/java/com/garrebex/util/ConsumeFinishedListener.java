/*
 * Receives the billing setup result started by AppSettings.initBilling: failure clears
 * AppSettings.gReady, and success sets it and at once starts the first inventory query with
 * AppSettings.purchaseListener.
 */
package com.garrebex.util;

import com.garrebex.core.BillingResult;
import com.garrebex.core.ErrorListener;

import timber.log.Timber;

final class ConsumeFinishedListener implements ErrorListener {
    /**
     Singleton.
     */
    private final static ConsumeFinishedListener instance = new ConsumeFinishedListener();
    private ConsumeFinishedListener() {}
    public static ErrorListener getInstance() {
        return instance;
    }

    @Override
    public void onError(BillingResult result) {
        if (!result.isSuccess()) {
            Timber.e("In-app Billing setup failed: " + result);
            AppSettings.gReady = false;
        } else {
            Timber.i("In-app Billing is set up OK");
            // Set before the query so that a retry from the inventory listener through
            // refreshInventory is not skipped.
            AppSettings.gReady = true;
            AppSettings.gBillingHelper.queryInventoryAsync(AppSettings.purchaseListener);
        }
    }
}
