/*
 * Sync event callbacks; RequestCallback calls onError on every listener when a request fails.
 */
package com.garrebex.todo;

import com.garrebex.json.JsonMap;

public interface Listener {
    void onSyncStarted();
    void onRecord(JsonMap item, int id, boolean valid);

    void onFinish();

    void onError();

    void onDataChanged();
}
