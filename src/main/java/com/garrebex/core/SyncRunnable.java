/*
 * Packages the arguments of BillingHelper.queryInventoryAndPost so the call can run later, for
 * instance on another thread; run passes the owner, flag, item list, listener and Handler through
 * unchanged. All fields are final, so each instance performs exactly one fixed call.
 */
package com.garrebex.core;

import android.os.Handler;

import java.util.List;

final class SyncRunnable implements Runnable {

    private final BillingHelper owner;
    private final boolean flag;
    private final List items;
    private final DataListener callback;
    private final Handler handler;

    private SyncRunnable(BillingHelper owner, boolean flag, List items, DataListener callback, Handler handler) {
        this.owner = owner;
        this.flag = flag;
        this.items = items;
        this.callback = callback;
        this.handler = handler;
    }

    public static Runnable create(BillingHelper owner, boolean flag, List items, DataListener callback, Handler handler) {
        return new SyncRunnable(owner, flag, items, callback, handler);
    }

    @Override
    public void run() {
        BillingHelper.queryInventoryAndPost(owner, flag, items, callback, handler);
    }
}
