package com.garrebex;

import com.garrebex.api.ApiResponseHandler;
import com.garrebex.todo.Listener;

import java.util.List;

import org.json.JSONObject;

/**
 * Sync reply handler of TodoManager. Both paths clear syncing; a failure stores the message and
 * tells every listener.
 */
class StoreLoadHandler extends ApiResponseHandler {
    final TodoManager owner;

    StoreLoadHandler(TodoManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject response) {
        owner.syncing = false;
        owner.handleSyncResult(response);
    }

    @Override
    public void onFailure(Throwable e, String responseBody) {
        owner.syncing = false;
        owner.syncError = AppUtils.getErrorMessage(e);
        for (Listener listener : (List<Listener>) owner.listeners) {
            listener.onError();
        }
    }
}
