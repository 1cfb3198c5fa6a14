/*
 * Captures a listener, result and data store so one delivery can be queued as a Runnable; run
 * hands all three to BillingHelper.deliverResult unchanged.
 */
package com.garrebex.core;

final class ResultRunnable implements Runnable {

    private final DataListener callback;
    private final BillingResult error;
    private final DataStore data;

    private ResultRunnable(DataListener callback, BillingResult error, DataStore data) {
        this.callback = callback;
        this.error = error;
        this.data = data;
    }

    public static Runnable create(DataListener callback, BillingResult error, DataStore data) {
        return new ResultRunnable(callback, error, data);
    }

    @Override
    public void run() {
        BillingHelper.deliverResult(callback, error, data);
    }
}
