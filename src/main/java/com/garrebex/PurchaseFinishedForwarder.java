/*
 * Stateless DataListener that passes each billing result and its DataStore straight to
 * AppUtils.onInventoryReceived. getInstance hands out the one shared INSTANCE.
 */
package com.garrebex;

import com.garrebex.core.BillingResult;
import com.garrebex.core.DataListener;
import com.garrebex.core.DataStore;

final class PurchaseFinishedForwarder implements DataListener {

    private static final PurchaseFinishedForwarder INSTANCE = new PurchaseFinishedForwarder();

    private PurchaseFinishedForwarder(){
        super();
    }

    public static DataListener getInstance(){
        return INSTANCE;
    }

    @Override
    public void onData(BillingResult result, DataStore data) {
        AppUtils.onInventoryReceived(result, data);
    }
}
