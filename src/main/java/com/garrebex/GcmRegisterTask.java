package com.garrebex;

import android.os.AsyncTask;

import com.garrebex.api.ApiClient;
import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * Registers with GCM off the UI thread, then registers the device with the server using the
 * callback given as the first parameter.
 */
class GcmRegisterTask extends AsyncTask<JsonHttpResponseHandler, Void, String> {

    final MainListActivity activity;

    GcmRegisterTask(MainListActivity activity){
        this.activity = activity;
    }

    @Override
    protected String doInBackground(JsonHttpResponseHandler... params) {
        return doRegister(params);
    }
    
    protected String doRegister(JsonHttpResponseHandler... response) {
        final String msg = AppUtils.registerGcm();
        // An empty string from registerGcm counts as success; any other value is treated as the
        // failure message.
        Logger.info("Gcm registered: " + (msg.isEmpty() ? "successfully" : msg));
        // execute must be given at least one callback, otherwise this index throws.
        final JsonHttpResponseHandler responseCallback = response[0];

        // register data receiver and device token on the server
        if (msg.isEmpty()) {
            final String token = AppUtils.getStoredRegId();
            // Sends the stored registration id, not the value returned by registerGcm.
            ApiClient.getInstance().newDevice(token, responseCallback);
        } else {
            // registration failed
            activity.runOnUiThread(GcmRegisterFailedRunnable.create(this, msg));
        }

        return msg;
    }
    
    /**
     * Posted to the UI thread from doRegister. It marks push unavailable and stores the
     * message that the settings screen shows later.
     */
    void onRegisterFailed(String msg) {
        Logger.warn("GCM Register failed: " + msg);
        AppUtils.setPushAvailable(false);
        AppUtils.lastError = String.format(activity.getString(R.string.gcm_register_failed), msg);
    }
}
