/*
 * Stateless ErrorListener that passes each BillingResult to AppUtils.onBillingSetup. getInstance
 * returns the same shared INSTANCE on every call.
 */
package com.garrebex;

import com.garrebex.core.BillingResult;
import com.garrebex.core.ErrorListener;

final class SetupFinishedForwarder implements ErrorListener {

    private static final SetupFinishedForwarder INSTANCE = new SetupFinishedForwarder();

    private SetupFinishedForwarder(){
    }

    public static ErrorListener getInstance(){
        return INSTANCE;
    }

    @Override
    public void onError(BillingResult result) {
        AppUtils.onBillingSetup(result);
    }
}
