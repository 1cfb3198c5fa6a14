/*
 * Turns the server's create-account reply into a signed-in account on this device, or into an
 * error on the form. A reply without an "error" key stores the user name, id and token, creates
 * the task table, clears the manager, seeds the tutorial tasks and opens the main list. A reply
 * with that key puts its message on the username field.
 */
package com.garrebex;

import android.content.Intent;
import android.widget.Toast;

import com.garrebex.api.ApiResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the create-account reply for CreateAccountActivity; progress is hidden first on every
 * path. A new account starts with the tutorial tasks.
 */
class CreateAccountResponseHandler extends ApiResponseHandler {

    final CreateAccountActivity activity;

    CreateAccountResponseHandler(CreateAccountActivity activity){
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Progress is hidden before any parsing, so a JSONException below cannot leave it showing.
        activity.showProgress(false);
        try {
            if(!response.has("error")){
                Logger.info("Create account success");
                AppUtils.setUserName(activity.userName);
                // A reply lacking userId or token throws here, after the user name is already
                // stored; the catch only prints the trace, so nothing after this runs.
                AppUtils.setUserId(response.getInt("userId"));
                AppUtils.setUserToken(response.getString("token"));

                // The new user's table and priorities start empty before the tutorial tasks go in.
                TodoDbHelper.getInstance().createTable(TodoDbHelper.getInstance().db);
                TodoManager.getInstance().clear();
                activity.createTutorialTasks();
                TodoManager.getInstance().savePriorities();

                Intent i = new Intent(activity, MainListActivity.class);
                // NEW_TASK with CLEAR_TASK drops the account screens from the back stack, so Back
                // from the list does not come here.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
            } else {
                Logger.error("Create account failed (request success): " + response.getString("error"));
                activity.mUsernameView.setError(response.getString("error"));
                // Focus moves to the field that carries the server's message.
                activity.mUsernameView.requestFocus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Throwable e, String errorResponse) {
        Logger.error("Create account failed (request failed)");
        activity.showProgress(false);
        Toast.makeText(activity.getApplicationContext(),
                AppUtils.getErrorMessage(e), Toast.LENGTH_LONG).show();
    }
}
