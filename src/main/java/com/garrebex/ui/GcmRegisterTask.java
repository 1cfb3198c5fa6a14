package com.garrebex.ui;

import android.os.AsyncTask;

import com.garrebex.R;
import com.garrebex.api.ApiClient;
import com.garrebex.api.ApiResponseHandler;
import com.garrebex.util.AppSettings;

import timber.log.Timber;

/**
 * Registers with GCM off the UI thread, then registers the device with the server using the
 * callback given as the first parameter.
 */
class GcmRegisterTask extends AsyncTask<ApiResponseHandler, Void, String> {

    final MainListActivity activity;

    GcmRegisterTask(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(ApiResponseHandler... params) {
        final String msg = AppSettings.registerWithGcm();
        // An empty string from registerWithGcm counts as success; any other value is the failure
        // message.
        Timber.i("Gcm registered: " + (msg.isEmpty() ? "successfully" : msg));

        // register data receiver and device token on the server
        if (msg.isEmpty()) {
            // Sends the stored registration id, not the value returned by registerWithGcm.
            ApiClient.getInstance().newDevice(AppSettings.getRegistrationId(), params[0]);
        } else {
            // registration failed
            activity.runOnUiThread(GcmRegisterFailedRunnable.create(this, msg));
        }

        return msg;
    }

    /**
     * Posted to the UI thread from doInBackground. It marks notifications unavailable and stores
     * the message that the settings screen shows later.
     */
    void onRegisterFailed(String msg) {
        Timber.w("GCM Register failed: " + msg);
        AppSettings.setPushAvailable(false);
        AppSettings.lastError = String.format(activity.getString(R.string.gcm_register_failed), msg);
    }
}
