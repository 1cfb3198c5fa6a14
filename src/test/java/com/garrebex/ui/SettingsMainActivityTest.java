/*
 * Tests the settings screen under Robolectric against a Host server started fresh for each test.
 * open builds a new SettingsMainActivity every time, so a second open shows what the first stored
 * in AppSettings. tap clicks and then runs the main looper because clicks are debounced, and
 * confirm presses the positive button of the latest alert dialog, so it needs a tap that showed
 * one first. The tests cover the calendar spinner, the notification and push bits, the tutorial,
 * the support mail, logout, clearing completed tasks, the up arrow, the version line and the
 * one-time tip.
 */
package com.garrebex.ui;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;
import com.garrebex.util.FeatureFlags;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainActivityTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private static SettingsMainActivity open() {
        // setup runs the activity through create, start and resume, so its views already hold the
        // stored settings when it is returned.
        return Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
    }

    /** Taps a button; the binder debounces, so the main looper runs before the next tap. */
    private static void tap(SettingsMainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void calendarSpinnerListsNoCalendarAndTheDevicesCalendarAndStoresTheChoice() {
        Spinner spinner = open().findViewById(R.id.spinner_calendar);
        // Two entries: the "no calendar" choice first, then the single calendar the test device
        // offers.
        assertEquals(2, spinner.getCount());
        assertEquals("Do not add alarms to a calendar", spinner.getItemAtPosition(0));
        assertEquals("Local calendar", spinner.getItemAtPosition(1));

        spinner.setSelection(1);
        // Idling lets the spinner's selection listener run, which stores the chosen calendar name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local calendar", AppSettings.getCalendarName());
        // The stored choice is shown again the next time.
        assertEquals(1, ((Spinner) open().findViewById(R.id.spinner_calendar)).getSelectedItemPosition());
    }

    @Test
    public void notificationBoxStoresTheBitAndIsRefusedWhenPushIsUnavailable() {
        // With push available the box starts checked, each tap flips the stored notification bit,
        // and no dialog is shown.
        AppSettings.setPushAvailable(true);
        SettingsMainActivity activity = open();
        CheckBox box = activity.findViewById(R.id.checkbox_notification);
        assertTrue(box.isChecked());
        tap(activity, R.id.checkbox_notification);
        assertFalse(AppSettings.isNotificationEnabled());
        tap(activity, R.id.checkbox_notification);
        assertTrue(AppSettings.isNotificationEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With push unavailable the box is unchecked and labelled unavailable, and a tap shows
        // lastError in a dialog while leaving the box unchecked.
        AppSettings.setPushAvailable(false);
        AppSettings.lastError = "Error :SERVICE_NOT_AVAILABLE";
        activity = open();
        box = activity.findViewById(R.id.checkbox_notification);
        assertFalse(box.isChecked());
        assertEquals("Push notifications (unavailable)", box.getText().toString());
        tap(activity, R.id.checkbox_notification);
        assertEquals("Notifications are unavailable. Error :SERVICE_NOT_AVAILABLE",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(box.isChecked());
    }

    @Test
    public void notificationAndPushBitsAreIndependent() {
        // Each setter keeps the other bit of the stored value.
        AppSettings.setPushAvailable(true);
        // Both bits share one stored value, so setting either one must leave the other as it was.
        AppSettings.setNotificationEnabled(false);
        assertTrue(AppSettings.isPushAvailable());
        assertFalse(AppSettings.isNotificationEnabled());
        AppSettings.setNotificationEnabled(true);
        AppSettings.setPushAvailable(false);
        assertTrue(AppSettings.isNotificationEnabled());
        assertFalse(AppSettings.isPushAvailable());
    }

    @Test
    public void tutorialButtonOpensTheTutorialWithEightRows() {
        SettingsMainActivity activity = open();
        tap(activity, R.id.button_tutorial);
        // getNextStartedActivity returns the intent that the tap started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        // The tutorial is built from that intent; each of its eight rows is a RelativeLayout whose
        // second child shows the string resource tutorial_1 through tutorial_8 in order.
        LinearLayout rows = Robolectric.buildActivity(TutorialActivity.class, next).setup().get().findViewById(R.id.main_layout);
        assertEquals(8, rows.getChildCount());
        for (int i = 1; i <= 8; i++) {
            TextView text = (TextView) ((RelativeLayout) rows.getChildAt(i - 1)).getChildAt(1);
            int id = activity.getResources().getIdentifier("tutorial_" + i, "string", "com.garrebex");
            assertEquals(activity.getString(id), text.getText().toString());
        }
    }

    @Test
    public void supportButtonOffersAMailToSupportWithVersionAndUser() {
        AppSettings.setUserName("ann");
        SettingsMainActivity activity = open();
        tap(activity, R.id.button_support);
        // The tap starts a chooser that wraps an ACTION_SEND mail intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@acme-tasks.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Acme Tasks Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with two CRLF blank lines, then the app name and version and the
        // platform, and ends with the user name; only its start and end are fixed here.
        assertTrue(body, body.startsWith("\r\n\r\n- Acme Tasks 1.0, android ") && body.endsWith(", ann"));
    }

    @Test
    public void logoutAfterConfirmSignsOutAtTheServerClearsTheUserAndOpensTheLaunchScreen() throws Exception {
        Host.signIn("ann", "secret1");
        SettingsMainActivity activity = open();
        tap(activity, R.id.button_logout);
        confirm();
        // Logout finishes in the background, so the test waits until the app reports a guest
        // before checking that name and token are empty strings.
        assertTrue(Host.waitFor(AppSettings::isGuest));
        assertEquals("", AppSettings.getUserName());
        assertEquals("", AppSettings.getUserToken());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void clearCompletedAfterConfirmDeletesCompletedTasksFromTheListAndSyncs() throws Exception {
        Host.signIn("ann", "secret1");
        // A second device of ann's adds an open and a completed task.
        String other = post("api/user/login/", "userName", "ann", "password", "secret1").getString("token");
        JSONObject data = new JSONObject().put("added", new JSONArray()
                .put(new JSONObject().put("id", 1).put("summary", "milk").put("state", 0).put("pid", 0))
                .put(new JSONObject().put("id", 2).put("summary", "bread").put("state", 1).put("pid", 0)));
        // The timestamp of that sync is kept so a later sync from the other login asks only for
        // changes made after it.
        int since = post("api/todo/sync/", "un", "ann", "ut", other, "jsonData", data.toString()).getInt("timestamp");
        Robolectric.buildActivity(MainListActivity.class).setup();
        TodoSyncManager tasks = TodoSyncManager.getInstance();
        assertTrue(Host.waitFor(() -> tasks.getChildren(0).size() == 2));

        SettingsMainActivity activity = open();
        tap(activity, R.id.button_clear_completed);
        confirm();
        // Waits both for the removal to show and for the sync that sends it to the server to end.
        assertTrue(Host.waitFor(() -> tasks.getChildren(0).size() == 1 && !tasks.isSyncing()));
        assertEquals("milk", tasks.getChildAt(0, 0).getString("summary"));
        JSONObject reply = post("api/todo/sync/", "un", "ann", "ut", other, "jsonData", "{\"lastSyncTime\":" + since + "}");
        // The other login sees bread's id 2 under deleted, so the removal reached the server, not
        // only the local list.
        assertEquals(2, reply.getJSONArray("deleted").getInt(0));
    }

    @Test
    public void upArrowGoesBackToTheList() {
        SettingsMainActivity activity = open();
        // android.R.id.home is the action bar's up arrow; clickMenuItem returns true when it is
        // handled, and handling it finishes the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionLineShowsUserAndVersionName() {
        AppSettings.setUserName("ann");
        assertEquals("Signed in as ann · version 1.0", ((TextView) open().findViewById(R.id.text_version)).getText().toString());
    }

    @Test
    public void calendarSyncTipShowsOnceAndIsMarkedShown() {
        // Exactly one feature tip is pending before the screen opens; opening shows it and marks
        // it shown, which empties the pending list.
        assertEquals(1, FeatureFlags.getPendingFeatures().size());
        SettingsMainActivity activity = open();
        assertTrue(activity.showcaseView.isShowing());
        assertTrue(FeatureFlags.getPendingFeatures().isEmpty());
        activity.findViewById(R.id.showcase_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showcaseView.isShowing());

        // Once the tip is marked shown, a later open creates no showcase view, so the field stays
        // null.
        assertNull(open().showcaseView);
    }
}
