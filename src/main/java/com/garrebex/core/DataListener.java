/*
 * Callback receiving a billing result together with its DataStore.
 */
package com.garrebex.core;

public interface DataListener {

    void onData(BillingResult result, DataStore data);
}
