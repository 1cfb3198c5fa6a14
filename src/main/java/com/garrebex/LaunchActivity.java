package com.garrebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * A start screen that offers two options:
 * sign in or create account.
 * If a user is already signed in, the main list is shown instead.
 */
public class LaunchActivity extends Activity {

    @OnClick(R.id.btn_show_sign_in)
    public void onSignIn() {
        // display the login screen
        startActivity(new Intent(this, LoginActivity.class));
    }

    @OnClick(R.id.btn_show_create_account)
    public void onCreateAccount() {
        // display the account UI
        startActivity(new Intent(this, CreateAccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        // A nonzero stored user id counts as signed in. Zero means no user.
        if (AppUtils.getUserId() != 0) {
            Crashlytics.setString("USER_ID", Integer.toString(AppUtils.getUserId()));
            Crashlytics.setString("USER_NAME", AppUtils.getUserName());
            TodoManager.getInstance().clear();
            Logger.info("user token loaded");
            // user is already logged in, just show the main screen
            Intent intent = new Intent(this, MainListActivity.class);
            // Clearing the task makes the main list the only activity in it, so back does not
            // return to this screen. On this path no layout is set here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_launch);
            // Binding happens only on the signed-out path, because only there is the layout with
            // the buttons set.
            ButterKnife.bind(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
