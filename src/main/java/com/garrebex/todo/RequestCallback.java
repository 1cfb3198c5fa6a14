package com.garrebex.todo;

import com.garrebex.api.ApiResponseHandler;
import com.garrebex.util.AppSettings;

import java.util.List;

import org.json.JSONObject;

class RequestCallback extends ApiResponseHandler {
    final TodoSyncManager owner;

    RequestCallback(TodoSyncManager owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // The flag is cleared before dispatching, so response handling already sees syncing as
        // false.
        owner.syncing = false;
        owner.onSyncResponse(response);
    }

    @Override
    public void onFailure(Throwable e, String responseBody) {
        owner.syncing = false;
        // The message is stored before listeners are notified, so onError handlers can read it.
        owner.syncMessage = AppSettings.getErrorMessage(e);
        for (Listener listener : (List<Listener>) owner.listeners) {
            listener.onError();
        }
    }

}
