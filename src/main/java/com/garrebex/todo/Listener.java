package com.garrebex.todo;

import com.garrebex.json.JsonMap;

/**
 * Receives sync lifecycle events. RequestCallback calls onError on every registered listener.
 */
public interface Listener {
    void onSyncStarted();
    void onRecord(JsonMap remote, int total, boolean fromOfflineTodo);

    void onFinish();

    void onError();

    void onCancel();
}
