/*
 * Handles the server reply to device registration. Success stores a per-user registered flag and
 * turns push on. Failure turns push off and keeps a formatted message in AppUtils.lastError.
 */
package com.garrebex;

import com.garrebex.api.ApiResponseHandler;

import org.json.JSONObject;

class DeviceRegisterCallback extends ApiResponseHandler {

    final MainListActivity activity;

    DeviceRegisterCallback(MainListActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Logger.info("Device register success");
        // The key embeds the user id, so user 42 gives "42_deviceRegistered" and each account
        // keeps its own flag.
        AppUtils.putInt(AppUtils.getUserId() + "_deviceRegistered", 1);

        AppUtils.setPushAvailable(true);
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        Logger.error("Device register failed");
        // With push unavailable, the settings checkbox shows the unavailable label, and clicking it
        // shows lastError.
        AppUtils.setPushAvailable(false);

        String error = AppUtils.getErrorMessage(e);
        AppUtils.lastError = String.format(activity.getString(R.string.device_register_failed), error);
    }
}
