package com.garrebex.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrebex.R;
import com.garrebex.api.ApiClient;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.json.JsonMap;
import com.garrebex.util.AppSettings;

public class CreateAccountActivity extends BaseActivity {
    String username; // username of the last account creation attempt
    
    // UI references
    @Bind(R.id.username) EditText mUsernameView;
    @Bind(R.id.password) EditText mPasswordView;
    @Bind(R.id.email) EditText mEmailView;
    @Bind(R.id.form_view) View mFormView;
    @Bind(R.id.bottom_banner) View mBottomBannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        // Binding must follow setContentView, because the views it looks up exist only once the
        // layout is inflated.
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btn_create_account)
    public void onCreateAccount() {
        attemptCreateAccount();
    }    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items to the menu.
        return true;
    }

    protected void attemptCreateAccount() {
        // Reset errors.
        mPasswordView.setError(null);

        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mUsernameView.getWindowToken(), 0);

        // Store values at the time of the attempt.
        String password = mPasswordView.getText().toString();
        this.username = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();

        // Every check runs even after one fails, so all errors show at once. focusView ends on the
        // last failing field, which is the password when both fields fail.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid username
        if (TextUtils.isEmpty(this.username)) {
            mUsernameView.setError(getString(R.string.form_err_user_name_required));
            focusView = mUsernameView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.form_err_password_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (password.length() < 6) {
            // Reached for a non-empty password under six characters, such as "abcde"; six or more
            // characters pass.
            mPasswordView.setError(getString(R.string.form_err_password_invalid));
            focusView = mPasswordView;
            cancel = true;
        }
        
        // cancel is set only together with focusView, so focusView is non-null whenever this
        // branch runs.
        if (cancel) {
            // There was an error; focus the last form field with an error.
            focusView.requestFocus();
        } else {
            // show progress and send the registration request
            showProgress(true);
            ApiClient.getInstance().register(this.username, password, email, new CreateAccountCallback(this));
        }
    }
    
    protected CreateAccountActivity self() {
        return this;
    }
    
    final void populateTutorialTasks() {
        // color id of each tutorial task
        int[] task_colors = { 6, 1, 2, 5, 3, 4, 6, 4, 2, 6, 1, 4 };

        String pkg = this.getPackageName();

        TodoDatabase db = TodoDatabase.getInstance();
        TodoSyncManager syncManager = TodoSyncManager.getInstance();
        JsonMap priorities = syncManager.getPriorities();

        // Entry i of task_colors is the colour of tutorial_task_(i+1), so the array length sets
        // the task count.
        for (int i = 0; i < task_colors.length; i++) {
            int resId = this.getResources().getIdentifier("tutorial_task_" + (i + 1), "string", pkg);
            // resId 0 means no such string resource, so the resource name itself becomes the
            // title.
            String summary = resId == 0 ? "tutorial_task_" + (i + 1) : getString(resId);

            db.reset();
            db.put("summary", summary);
            db.put("color", task_colors[i]);
            db.put("sid", 0);
            db.put("state", TaskState.ACTIVE);
            db.put("alarm", 0);
            
            db.put("pid", (i + 1 == 6 || i + 1 == 7) ? 5 : 0); // tasks 6 and 7 get parent id 5
            db.put("createDate", AppSettings.getSecondsSince2010());
            long rid = db.insertRecord(AppSettings.getTodoKey());
            priorities.put(String.valueOf(rid), 12 - i);
        }
    }

    final void showProgress(final boolean show) {
        AppSettings.showProgress(this, R.string.progress_creating_account, show, mFormView, mBottomBannerView);
    }
}
