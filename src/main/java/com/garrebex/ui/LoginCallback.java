package com.garrebex.ui;

import android.content.Intent;
import android.widget.Toast;

import com.garrebex.R;
import com.garrebex.api.ApiResponseHandler;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

class LoginCallback extends ApiResponseHandler {

    final LoginActivity activity;

    LoginCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        activity.showProgress(false);
        try {
            if (!response.has("error")) {
                Timber.i("Login success");
                AppSettings.setUserName(activity.username);
                // The name is stored before the id and token are read, so if either is missing the
                // name stays set while the handler below only logs.
                AppSettings.setUserId(response.getInt("userId"));
                AppSettings.setUserToken(response.getString("token"));

                // refresh database
                TodoDatabase.getInstance().createTable(TodoDatabase.getInstance().database);
                TodoSyncManager.getInstance().clearAll();

                Intent intent = new Intent(activity, MainListActivity.class);
                // NEW_TASK with CLEAR_TASK removes the login screen and everything below it, so
                // Back from the list cannot return there.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                Timber.e("Login failed (request success): " + response.getString("error"));
                activity.mPasswordView.setError(activity.getString(R.string.error_incorrect_password));
                activity.mPasswordView.requestFocus();
            }
        } catch (JSONException e) {
            // A missing userId or token ends up here. The error is only logged and no navigation
            // happens.
            Timber.e(e, "Login reply unreadable");
        }
    }

    @Override
    public void onFailure(Throwable e, String response) {
        Timber.e("Login failed (request failed)");
        activity.showProgress(false);
        Toast.makeText(activity.getApplicationContext(), AppSettings.getErrorMessage(e), Toast.LENGTH_LONG).show();
    }
}
