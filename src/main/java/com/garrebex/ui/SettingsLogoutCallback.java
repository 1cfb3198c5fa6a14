package com.garrebex.ui;

import android.widget.Toast;

import com.garrebex.api.ApiResponseHandler;
import com.garrebex.util.AppSettings;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles the logout reply for SettingsMainActivity. Only a completed request signs the user out
 * locally; a failed one leaves the user signed in.
 */
class SettingsLogoutCallback extends ApiResponseHandler {

    final SettingsMainActivity activity;

    SettingsLogoutCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Timber.i("Logout success");
        activity.showLogoutProgress(false);
        AppSettings.logout(activity);
    }

    @Override
    public void onFailure(Throwable e, String response) {
        Timber.e("Logout failed (request failed)");
        activity.showLogoutProgress(false);
        Toast.makeText(activity.getApplicationContext(), AppSettings.getErrorMessage(e), Toast.LENGTH_LONG).show();
    }
}
