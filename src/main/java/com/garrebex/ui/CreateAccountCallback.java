/*
 * Turns the registration reply into a signed-in account, or into an error on the form. A reply
 * without an "error" key saves the user name, id and token in AppSettings. It then creates the
 * task table, clears the sync manager, seeds tutorial tasks, saves their priorities and opens the
 * main list as a new task. A reply with that key shows its message on the username field.
 */
package com.garrebex.ui;

import android.content.Intent;
import android.widget.Toast;

import com.garrebex.api.ApiResponseHandler;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Handles the registration reply for CreateAccountActivity; progress is hidden first on every
 * path. A new account starts with the tutorial tasks.
 */
class CreateAccountCallback extends ApiResponseHandler {

    final CreateAccountActivity activity;

    CreateAccountCallback(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Hidden first, so no outcome below, a parse failure included, leaves progress showing.
        activity.showProgress(false);
        try {
            if (!response.has("error")) {
                Timber.i("Create account success");
                AppSettings.setUserName(activity.username);
                // A missing userId or token throws here, after the user name is saved; the catch
                // only logs, so the user stays on this screen.
                AppSettings.setUserId(response.getInt("userId"));
                AppSettings.setUserToken(response.getString("token"));

                // The new user's table and priorities start empty before the tutorial tasks go in.
                TodoDatabase.getInstance().createTable(TodoDatabase.getInstance().database);
                TodoSyncManager.getInstance().clearAll();
                activity.populateTutorialTasks();
                // savePriorities runs after the tutorial tasks are added, so the stored priorities
                // include them.
                TodoSyncManager.getInstance().savePriorities();

                Intent intent = new Intent(activity, MainListActivity.class);
                // Clearing the task removes the account screens from the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                Timber.e("Create account failed (request success): " + response.getString("error"));
                // The server's message lands on the username field, which then takes focus.
                activity.mUsernameView.setError(response.getString("error"));
                activity.mUsernameView.requestFocus();
            }
        } catch (JSONException e) {
            Timber.e(e, "Create account reply unreadable");
        }
    }

    @Override
    public void onFailure(Throwable e, String response) {
        Timber.e("Create account failed (request failed)");
        activity.showProgress(false);
        // The toast text comes from the throwable alone, turned into a message by AppSettings.
        Toast.makeText(activity.getApplicationContext(), AppSettings.getErrorMessage(e), Toast.LENGTH_LONG).show();
    }
}
