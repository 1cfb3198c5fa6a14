/*
 * Handles inventory query results for AppSettings. It looks up the premium upgrade item, stores a
 * found purchase in AppSettings.gPurchase for isPurchased, and logs the details. A result with
 * response -1011 first starts another query through refreshInventory, and the current inv is still
 * processed afterwards.
 */
package com.garrebex.util;

import com.garrebex.core.BillingResult;
import com.garrebex.core.DataListener;
import com.garrebex.core.DataStore;
import com.garrebex.core.IabPurchase;
import com.garrebex.core.SkuDetails;

import timber.log.Timber;

final class PurchaseFinishedListener implements DataListener {
    /**
        Singleton.
    */
    private final static PurchaseFinishedListener instance = new PurchaseFinishedListener();
    private PurchaseFinishedListener() {}
    public static DataListener getInstance() {
        return instance;
    }

    @Override
    public void onData(BillingResult result, DataStore inv) {
        if (result.getResponse() == -1011) {
            Timber.w("retry iab query");
            // The new query runs only while gReady is true.
            AppSettings.refreshInventory();
        }
        IabPurchase gProduct = null;
        SkuDetails details = null;
        String detailsStr = "No details found", purchaseStr = "No purchase found";
        if (inv != null) {
            gProduct = inv.getTodo("com.garrebex.premium.upgrade");
            details = inv.getEvent("com.garrebex.premium.upgrade");
        }
        if (details != null) detailsStr = details.toString();
        // A missing item leaves any earlier gPurchase in place.
        if (gProduct != null) {
            purchaseStr = gProduct.toString();
            AppSettings.gPurchase = gProduct;
        }
        Timber.i("purchase: %s", gProduct);
        Timber.d(detailsStr);
        Timber.d(purchaseStr);
    }


}
