package com.garrebex.core;

public interface ErrorListener {

    /**
     * Receives only the result, with no data attached.
     */
    void onError(BillingResult result);
}
