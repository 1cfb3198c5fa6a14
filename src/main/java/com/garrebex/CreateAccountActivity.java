package com.garrebex;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrebex.api.ApiClient;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.TaskState;

/**
 * A screen for creating a new account.
 */
public class CreateAccountActivity extends Activity {

    // UI references.
    @Bind(R.id.username) EditText mUsernameView;
    @Bind(R.id.password) EditText mPasswordView;
    @Bind(R.id.email) EditText mEmailView;
    @Bind(R.id.form_view) View mFormView;
    @Bind(R.id.bottom_banner) View mBottomBannerView;

    String userName;

    @OnClick(R.id.btn_create_account)
    public void onCreateAccount() {
        attemptCreateAccount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        ButterKnife.bind(this);
    }

    /**
     * Validates the form and sends the create-account request.
     * If there are form errors (missing user name, short password, etc.), the
     * errors are presented and no request is made.
     */
    protected void attemptCreateAccount() {
        // Reset errors.
        mPasswordView.setError(null);

        // close the keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden on every attempt, including ones that then fail validation.
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // Store values at the time of the attempt.
        String password = mPasswordView.getText().toString();
        userName = mUsernameView.getText().toString();
        // The email is passed on unchecked and may be empty.
        String email = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a user name.
        if (TextUtils.isEmpty(userName)) {
            mUsernameView.setError(getString(R.string.form_err_user_name_required));
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.form_err_password_required));
            // The password is checked after the user name. When both fail, both fields show
            // errors, but focus ends on the password field.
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

        showProgress(true);
        // Progress stays shown until the response handler reacts. The handler is given this
        // activity.
        ApiClient.getInstance().register(userName, password, email, new CreateAccountResponseHandler(this));
    }

    protected CreateAccountActivity getActivity() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Creates the tutorial tasks and stores their ordering in the priorities map.
     */
    final void createTutorialTasks() {

        // color of each tutorial task
        int task_colors[] = {6, 1, 2, 5, 3, 4, 6, 4, 2, 6, 1, 4};
        TodoDbHelper dbHelper = TodoDbHelper.getInstance();
        String packageName = getPackageName();
        JsonMap priorities = TodoManager.getInstance().getPriorities();
        int listId = 0;
        int resId = 0;

        for (int i = 0; i < task_colors.length; i++) {
            // If no string named tutorial_task_N exists, the key itself is used as the summary,
            // e.g. "tutorial_task_3".
            resId = getResources().getIdentifier("tutorial_task_" + (i + 1), "string", packageName);
            String name;
            if (resId == 0) {
                name = "tutorial_task_" + (i+1);
            } else {
                name = getString(resId);
            }
            // The helper is shared, so it is reset before each row and every column is set again
            // for each task.
            dbHelper.reset();
            dbHelper.putValue("summary", name);
            dbHelper.putValue("color", task_colors[i]);
            dbHelper.putValue("sid", 0);
            dbHelper.putValue("state", TaskState.OPEN);
            dbHelper.putValue("alarm", 0);
            // tasks 6 and 7 go into list 5
            listId = (i+1 == 6 || i+1 == 7) ? 5 : 0;
            dbHelper.putValue("pid", listId);
            dbHelper.putValue("createDate", AppUtils.getSecondsSince2010());
            // The priority is keyed by the inserted row id as a string. Values run from 12 down to
            // 1, so the first task gets 12.
            priorities.put(String.valueOf(dbHelper.insertRecord(AppUtils.getTodoTableName())), 12 - i);
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    final void showProgress(final boolean show) {
        AppUtils.showProgress(this, R.string.progress_creating_account, show, mFormView, mBottomBannerView);
    }
}
