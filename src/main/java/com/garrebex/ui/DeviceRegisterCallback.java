/*
 * Handles the server's answer to registering this device for push. Success records a per-user
 * registered flag and turns push on. Failure turns push off and stores a formatted error in
 * AppSettings.lastError, which the settings screen shows when notifications cannot be enabled.
 */
package com.garrebex.ui;

import com.garrebex.R;
import com.garrebex.api.ApiResponseHandler;
import com.garrebex.util.AppSettings;

import org.json.JSONObject;

import timber.log.Timber;

class DeviceRegisterCallback extends ApiResponseHandler {
    final MainListActivity activity;

    DeviceRegisterCallback(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Timber.i("Device register success");

        // Mark the device as registered for this user
        AppSettings.putIntPref(AppSettings.getUserId() + "_deviceRegistered", 1);

        AppSettings.setPushAvailable(true);
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        Timber.e("Device register failed");
        AppSettings.setPushAvailable(false);
        AppSettings.lastError = String.format(activity.getString(R.string.device_register_failed), AppSettings.getErrorMessage(e));
    }
}
