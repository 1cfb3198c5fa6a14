package com.garrebex;

import android.widget.Toast;

import com.garrebex.api.ApiResponseHandler;

import org.json.JSONObject;

/**
 * Handles the logout reply for SettingsMainActivity. Only a completed request signs the user out
 * locally; a failed one leaves the user signed in.
 */
class LogoutResponseHandler extends ApiResponseHandler {

    final SettingsMainActivity activity;

    LogoutResponseHandler(SettingsMainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Logger.info("Logout success");
        activity.showLogoutProgress(false);
        AppUtils.logout(activity);
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        Logger.error("Logout failed (request failed)");
        activity.showLogoutProgress(false);
        Toast.makeText(activity.getApplicationContext(),
                AppUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
    }
}
