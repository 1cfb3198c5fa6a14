package com.garrebex;

import android.content.Intent;
import android.widget.Toast;

import com.garrebex.api.ApiResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

class LoginResponseHandler extends ApiResponseHandler {

    final LoginActivity activity;

    LoginResponseHandler(LoginActivity activity){
        super();

        this.activity = activity;
    }

	@Override
    public void onSuccess(JSONObject response) {
		activity.showProgress(false);
        try {
            if(!response.has("error")){
                Logger.info("Login success");
                AppUtils.setUserName(activity.userName);
                // getInt and getString throw JSONException if userId or token is missing. The
                // catch then ends the handler, with the user name already stored.
                AppUtils.setUserId(response.getInt("userId"));
                AppUtils.setUserToken(response.getString("token"));

                // refresh database
                TodoDbHelper.getInstance().createTable(TodoDbHelper.getInstance().db);
                TodoManager.getInstance().clear();

                Intent i = new Intent(activity, MainListActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the login screens from the back stack,
                // so Back from the list does not return here.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(i);
            } else {
                Logger.error("Login failed (request success): " + response.getString("error"));
                activity.mPasswordView
                    .setError(activity.getString(R.string.error_incorrect_password));
                activity.mPasswordView.requestFocus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	@Override
    public void onFailure(Throwable e, String errorResponse) {
        Logger.error("Login failed (request failed)");
		activity.showProgress(false);
        Toast toast = Toast.makeText(activity.getApplicationContext(),
                AppUtils.getErrorMessage(e), Toast.LENGTH_LONG);
        toast.show();
	}
}
