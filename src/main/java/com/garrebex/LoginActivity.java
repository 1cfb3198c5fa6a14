package com.garrebex;

import android.app.Activity;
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

import com.garrebex.api.ApiClient;

/**
 * A login screen that offers login via user name/password.
 */
public class LoginActivity extends Activity {

    // UI references.
    @Bind(R.id.username) EditText mUsernameView;
    @Bind(R.id.password) EditText mPasswordView;
    @Bind(R.id.login_form) View mLoginFormView;
    @Bind(R.id.bottom_banner) View mBottomBannerView;

    private String password;
    private static final String[] SAMPLE_CREDENTIALS = new String[]
            {
                    "foo@example.com:hello", "bar@example.com:world"
            };

    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Set up the login form.

        ButterKnife.bind(this);

        // The password field's editor actions are routed through a listener built for this
        // activity.
        mPasswordView.setOnEditorActionListener(LoginEditorActionListener.create(this));
    }

    @OnClick(R.id.sign_in_button)
    public void onSignIn() {

        // close the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // Reset errors.
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        password = mPasswordView.getText().toString();
        userName = mUsernameView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a user name.
        if (TextUtils.isEmpty(userName)) {
            mUsernameView.setError("User name is required");
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.form_err_password_required));
            // The password is checked last. When both fields fail, focus ends on the password
            // field.
            focusView = mPasswordView;
            cancel = true;
        } else if (password.length() < 6) {
            mPasswordView.setError(getString(R.string.form_err_password_invalid));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the request and focus on
            // the form field with an error.
            focusView.requestFocus();
            return;
        }

        // Show a progress spinner
        showProgress(true);

        // attempt a login
        ApiClient.getInstance().login(userName, password, new LoginResponseHandler(this));
    }

    final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Either the screen's custom action id or IME_NULL, which is reported for the Enter key,
        // submits the form. Returning true marks the event as handled.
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

    protected LoginActivity getActivity() {
        return this;
    }

    /**
     * Shows or hides the progress UI.
     */
    final void showProgress(final boolean show) {
        AppUtils.showProgress(this, R.string.progress_signing_in, show, mLoginFormView, mBottomBannerView);
    }

}
