/*
 * Entry screen for the app. A non-zero stored user id counts as signed in: the code tags crash
 * reports with that user, clears the sync manager, and opens the main list in a fresh task.
 * Otherwise it shows the launch layout, whose buttons open the login or the account-creation
 * screen.
 */
package com.garrebex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.garrebex.R;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import timber.log.Timber;

public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppSettings.getUserId() != 0) {

            Crashlytics.setString("USER_ID", Integer.toString(AppSettings.getUserId()));
            Crashlytics.setString("USER_NAME", AppSettings.getUserName());

            // The sync manager is cleared before the list opens, so the list starts without state
            // left from an earlier session.
            TodoSyncManager.getInstance().clearAll();

            Timber.i("user token: [redacted]");

            Intent intent = new Intent(this, MainListActivity.class);
            // NEW_TASK together with CLEAR_TASK removes this screen from the back stack, so Back
            // from the list does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        // This layout and its binding are reached only when no user is stored, because the
        // signed-in path returns first.
        setContentView(R.layout.activity_launch);
        ButterKnife.bind(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @OnClick(R.id.btn_show_sign_in)
    public void onSignIn() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    @OnClick(R.id.btn_show_create_account)
    public void onCreateAccount() {
        startActivity(new Intent(this, CreateAccountActivity.class));
    }
}
