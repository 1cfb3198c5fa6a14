package com.garrebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while MainListActivity is resumed: a refresh broadcast reloads its list when no drag or
 * edit is in progress, a sync broadcast starts a sync.
 */
class RefreshReceiver extends BroadcastReceiver {
    private final MainListActivity activity;

    RefreshReceiver(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.garrebex.refresh".equals(intent.getAction())) {
            activity.flushPendingRefresh();
        } else if ("com.garrebex.sync".equals(intent.getAction())) {
            TodoManager.getInstance().sync();
        }
    }
}
