package com.garrebex.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrebex.R;
import com.garrebex.api.ApiClient;
import com.garrebex.util.AppSettings;

/**
 * Displays Login form to the user
 */
public class LoginActivity extends BaseActivity {

    @Bind(R.id.username) EditText mUsernameView;
    @Bind(R.id.password) EditText mPasswordView;
    @Bind(R.id.login_form) View mLoginFormView;
    @Bind(R.id.bottom_banner) View mBottomBannerView;

    private static final String[] ACCOUNTS = new String[] {
            "foo@example.com:hello",
            "bar@example.com:world"
    };

    /**
     * User name used for sign in.
     */
    String username;

    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ButterKnife.bind(this);

        // Enter or the login action on the password field submits the form through onEditorAction.
        mPasswordView.setOnEditorActionListener(LoginEditorActionListener.create(this));
    }

    /**
     * The login action id or IME_NULL (the Enter key) submits the form. Any other action returns
     * false, so the default handling runs.
     */
    final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
            onSignIn();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    protected LoginActivity self() {
        return this;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    final void showProgress(boolean show) {
        // Both the form and the bottom banner are passed, so the progress toggle affects both.
        AppSettings.showProgress(this, R.string.progress_signing_in, show, mLoginFormView, mBottomBannerView);
    }

    @OnClick(R.id.sign_in_button)
    public void onSignIn() {
        // Dismiss keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        password = mPasswordView.getText().toString();
        username = mUsernameView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // If both fields fail, focusView ends on the password field because its check runs last.
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError("User name is required");
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.form_err_password_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (password.length() < 6) {
            mPasswordView.setError(getString(R.string.form_err_password_invalid));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and perform the user login attempt.
            showProgress(true);

            // The progress UI is shown before the request starts. The values sent are the ones
            // captured above, not later edits.
            ApiClient.getInstance().login(username, password, new LoginCallback(this));
        }
    }

}
