/*
 * Tests the create-account form. A valid submission registers the user on the server and stores
 * the name and token, which the server then accepts. It also writes the tutorial tasks with their
 * priorities and opens the list as a new task. Form checks, a name the server refuses and an
 * unreachable server all leave the user a guest. Taps go through `LoginActivityTest.submit`, which
 * idles the main looper after each click, because the form's button ignores a second tap until the
 * looper has run.
 */
package com.garrebex.ui;

import static com.garrebex.Host.post;
import static com.garrebex.ui.LoginActivityTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountActivityTest {
    private CreateAccountActivity activity;
    private EditText name;
    private EditText password;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A fresh activity per test; the fields are the inputs the form checks.
        activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        name = activity.findViewById(R.id.username);
        password = activity.findViewById(R.id.password);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void createAccountStoresTheTutorialTasksAndOpensTheList() throws Exception {
        name.setText("bob");
        password.setText("secret1");
        ((EditText) activity.findViewById(R.id.email)).setText("bob@example.com");
        submit(activity, R.id.btn_create_account);
        // `peek` leaves the started intent in place so `getNextStartedActivity` can read it below.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainListActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags: the list replaces the sign-up screens in a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("bob", AppSettings.getUserName());
        assertFalse(AppSettings.isGuest());
        // `post` takes name and value pairs; both the stored token and the chosen password must be
        // accepted by the server.
        assertFalse(post("api/user/newdevice/", "un", "bob", "ut", AppSettings.getUserToken(), "deviceToken", "d").has("error"));
        assertFalse(post("api/user/login/", "userName", "bob", "password", "secret1").has("error"));

        // Read back as the list will: priorities from the preferences, tasks 6 and 7 under task 5.
        TodoSyncManager tasks = TodoSyncManager.getInstance();
        // Drops what the manager holds in memory and reloads, so the checks read what was written
        // to the database and preferences.
        tasks.clearAll();
        tasks.reloadFromDatabase();
        // Tasks 6 and 7 are absent from the root because they sit under task 5.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 8, 9, 10, 11, 12), ids(tasks.getChildren(0)));
        assertEquals(Arrays.asList(6, 7), ids(tasks.getChildren(5)));
        JsonMap first = tasks.getItemById(1);
        assertEquals(activity.getString(R.string.tutorial_task_1), first.getString("summary"));
        assertEquals(6, first.getInt("color"));
        assertEquals(activity.getString(R.string.tutorial_task_12), tasks.getItemById(12).getString("summary"));
        // Priorities run in reverse of the ids: task 1 has 12 and task 12 has 1, so the first
        // tutorial task is highest.
        assertEquals(12, tasks.getPriority(1));
        assertEquals(1, tasks.getPriority(12));
    }

    @Test
    public void formChecksAndRefusedOrFailedRequestsStaySignedOut() throws Exception {
        View progress = activity.findViewById(R.id.progress_screen_layout);
        // An empty form marks both fields as required.
        submit(activity, R.id.btn_create_account);
        assertEquals(activity.getString(R.string.form_err_user_name_required), name.getError().toString());
        assertEquals(activity.getString(R.string.form_err_password_required), password.getError().toString());
        name.setText("ann");
        // A five-character password is still refused as invalid, and the progress view never
        // appears.
        password.setText("12345");
        submit(activity, R.id.btn_create_account);
        assertEquals(activity.getString(R.string.form_err_password_invalid), password.getError().toString());
        assertEquals(View.GONE, progress.getVisibility());

        // A taken name: the server's message shows on the name field.
        post("api/user/reg/", "userName", "ann", "password", "other12", "email", "");
        // Clears the old error so the wait below sees only the server's reply.
        name.setError(null);
        password.setText("secret1");
        submit(activity, R.id.btn_create_account);
        assertTrue(Host.waitFor(() -> name.getError() != null));
        assertEquals("User name ann is taken", name.getError().toString());

        // No server: progress goes, the failure's message shows as a toast.
        Host.server.stop();
        submit(activity, R.id.btn_create_account);
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // Runs main-looper tasks due within one second before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The toast carries the connection failure's text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.form_view).getVisibility());
        // No activity is started and the user stays a guest.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppSettings.isGuest());
    }

    /**
     * Ids of the records in list order.
     */
    private static List<Integer> ids(JsonArrayList records) {
        List<Integer> ids = new ArrayList<>();
        for (Object record : records) {
            ids.add(((JsonMap) record).getInt("id"));
        }
        return ids;
    }
}
