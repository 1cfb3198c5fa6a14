package com.garrebex.ui;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void formChecksMarkTheFieldsAndSendNothing() {
        EditText name = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        submit(activity, R.id.sign_in_button);
        assertEquals(activity.getString(R.string.form_err_user_name_required), name.getError().toString());
        assertEquals(activity.getString(R.string.form_err_password_required), password.getError().toString());
        // After both fields fail, focus is on the password field.
        assertTrue(password.hasFocus());

        name.setText("ann");
        password.setText("12345");
        submit(activity, R.id.sign_in_button);
        // A five-character password is refused before any request.
        assertEquals(activity.getString(R.string.form_err_password_invalid), password.getError().toString());

        assertEquals(View.GONE, activity.findViewById(R.id.progress_screen_layout).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppSettings.isGuest());
    }

    @Test
    public void wrongPasswordIsMarkedThenSignInStoresTheUserAndOpensTheList() throws Exception {
        int id = post("api/user/reg/", "userName", "ann", "password", "secret1", "email", "ann@example.com").getInt("userId");
        // The database is open already, as after an earlier user: sign-in must add this user's table.
        TodoDatabase.getInstance();
        EditText password = activity.findViewById(R.id.password);
        ((EditText) activity.findViewById(R.id.username)).setText("ann");

        // The keyboard's action key on the password field sends the field's imeActionId (R.id.login).
        password.setText("wrong12");
        EditorInfo info = new EditorInfo();
        // `onCreateInputConnection` fills `info` with the field's action id, and sending that id
        // is what the keyboard's action key does.
        password.onCreateInputConnection(info).performEditorAction(info.actionId);
        assertTrue(Host.waitFor(() -> password.getError() != null));
        assertEquals(activity.getString(R.string.error_incorrect_password), password.getError().toString());
        // A refused password stores nothing.
        assertTrue(AppSettings.isGuest());

        password.setText("secret1");
        submit(activity, R.id.sign_in_button);
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("ann", AppSettings.getUserName());
        assertEquals(id, AppSettings.getUserId());
        // The stored token is the one the server handed out: a signed-in call with it is taken.
        assertFalse(post("api/user/newdevice/", "un", "ann", "ut", AppSettings.getUserToken(), "deviceToken", "d").has("error"));
        // The user's table exists and is empty; a missing table would make the query throw.
        assertEquals(0, TodoDatabase.getInstance().database.rawQuery("select * from todo_" + id, null).getCount());
    }

    @Test
    public void unreachableServerHidesProgressShowsTheMessageAndStaysSignedOut() {
        // Stopped before the tap so the request fails on the connection.
        Host.server.stop();
        ((EditText) activity.findViewById(R.id.username)).setText("ann");
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");

        // A bare click, not `submit`, so the progress view can be checked before the main looper
        // runs the reply.
        activity.findViewById(R.id.sign_in_button).performClick();
        View progress = activity.findViewById(R.id.progress_screen_layout);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(activity.getString(R.string.progress_signing_in),
                ((TextView) progress.findViewById(R.id.progress_screen_message)).getText().toString());
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // Runs main-looper tasks due within one second before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The toast carries the connection failure's text, the progress view is gone and the form
        // is back.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppSettings.isGuest());
    }

    /** Taps the form's button; the binder debounces, so the main looper runs before the next tap. */
    static void submit(BaseActivity activity, int button) {
        // Idling the main looper after the click runs its pending work and lets the button take
        // the next tap.
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
