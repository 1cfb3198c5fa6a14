/*
 * Exercises the main task list under Robolectric against the server that Host runs, signed in as
 * one user with a second login token that acts as another device. setUp starts the host, signs in,
 * takes the second token, builds the activity and waits for its first sync to end, so every test
 * starts idle; tearDown stops the host. Tests push tasks through the second login with
 * addOnOtherLogin, trigger a sync by broadcast, notification intent or the menu icon, and then
 * check the list text, the sync icon, scheduled alarms or push registration.
 */
package com.garrebex.ui;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.receiver.GarrebexBroadcastReceiver;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainListSyncTest {
    /** A second login of the same user, as another device or the web would hold. */
    private String otherToken;
    private ActivityController<MainListActivity> controller;
    private MainListActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("ann", "secret1");
        // The second token comes from a separate login, so tasks posted with it reach the activity
        // only as changes it pulls when it syncs.
        otherToken = post("api/user/login/", "userName=ann&password=secret1").getString("token");
        controller = Robolectric.buildActivity(MainListActivity.class).setup();
        activity = controller.get();
        // The activity syncs as soon as it is set up; without this wait a test's own sync could
        // overlap that one and its checks would race it.
        assertTrue(Host.waitFor(() -> !TodoSyncManager.getInstance().isSyncing()));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The other login adds a task at the root. */
    private void addOnOtherLogin(String summary, int alarm) throws Exception {
        // Builds one root task (pid 0) as JSON; alarm is in minutes since the epoch, as the alarm
        // test computes it.
        String task = new JSONObject().put("id", 1).put("sid", 0).put("summary", summary).put("color", 2)
                .put("state", 0).put("pid", 0).put("alarm", alarm).put("priority", 1).toString();
        // A lastSyncTime of 0 with only an "added" list uploads the task as new, and the JSON is
        // URL-encoded because it travels in a form body.
        post("api/todo/sync/", "un=ann&ut=" + otherToken + "&jsonData="
                + URLEncoder.encode("{\"lastSyncTime\":0,\"added\":[" + task + "]}", "UTF-8"));
    }

    private boolean shows(String text) {
        return Host.screen(activity).contains(text);
    }

    private static int shownIcon(ImageView icon) {
        // The icon swaps drawables, so it is identified by the resource id its drawable was
        // created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void syncIconSpinsWhileSyncingAndAfterAFailureShowsTheErrorOnce() {
        // The sync menu item's action view is the ImageView that acts as the button.
        ImageView icon = (ImageView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_sync).getActionView();

        icon.performClick();
        // The click starts the sync and its spin animation at once, so both are checked before any
        // waiting.
        assertTrue(TodoSyncManager.getInstance().isSyncing());
        assertNotNull(icon.getAnimation());
        assertTrue(Host.waitFor(() -> !TodoSyncManager.getInstance().isSyncing()));
        assertNull(icon.getAnimation());
        assertEquals(R.drawable.sync_icon_thin_aaa, shownIcon(icon));

        // With the server stopped the next sync fails, which must switch the icon to the error
        // drawable and leave a non-empty syncMessage.
        Host.server.stop();
        icon.performClick();
        assertTrue(Host.waitFor(() -> shownIcon(icon) == R.drawable.sync_icon_thin_error));
        assertNull(icon.getAnimation());
        String message = TodoSyncManager.getInstance().syncMessage;
        assertFalse(message.isEmpty());

        // The next tap shows the error instead of syncing and resets the icon.
        icon.performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.sync_icon_thin_aaa, shownIcon(icon));
        assertFalse(TodoSyncManager.getInstance().isSyncing());
    }

    @Test
    public void syncAndRefreshBroadcastsAndTheNotificationTapReloadTheList() throws Exception {
        addOnOtherLogin("From the web", 0);
        activity.sendBroadcast(new Intent("com.garrebex.sync"));
        assertTrue(Host.waitFor(() -> shows("From the web")));

        // A row that reached the database without the list knowing shows after a refresh broadcast.
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        db.put("summary", "Stored meanwhile");
        db.put("color", 1);
        db.put("pid", 0);
        db.put("state", 0);
        db.insertRecord(AppSettings.getTodoKey());
        assertFalse(shows("Stored meanwhile"));
        activity.sendBroadcast(new Intent("com.garrebex.refresh"));
        assertTrue(Host.waitFor(() -> shows("Stored meanwhile")));

        // A tapped notification brings the list back with the sync action.
        addOnOtherLogin("Pushed", 0);
        // newIntent hands the intent to the running activity, as a tapped notification with the
        // sync action would.
        controller.newIntent(new Intent(activity, MainListActivity.class).setAction("com.garrebex.sync"));
        assertTrue(Host.waitFor(() -> shows("Pushed")));
    }

    @Test
    public void tasksFromASyncThatEndsWhileARowIsEditedShowWhenTheEditEnds() throws Exception {
        addOnOtherLogin("Call mom", 0);
        activity.sendBroadcast(new Intent("com.garrebex.sync"));
        assertTrue(Host.waitFor(() -> shows("Call mom")));
        ((GarrebexListView) activity.findViewById(R.id.listview_main)).startEdit(0);
        // Advances the main looper 300 ms so the started edit settles before the next sync
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        addOnOtherLogin("Buy milk", 0);
        activity.sendBroadcast(new Intent("com.garrebex.sync"));
        assertTrue(Host.waitFor(() -> !TodoSyncManager.getInstance().isSyncing()));
        // While a row is being edited the finished sync must not redraw the list; the new task
        // shows only after Done ends the edit.
        assertFalse(shows("Buy milk"));
        ((EditText) activity.findViewById(R.id.editor_summary_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(Host.waitFor(() -> shows("Buy milk")));
    }

    @Test
    public void aNotificationTappedWhileSettingsIsOpenOpensASecondListWithTheTasks() throws Exception {
        assertTrue(Host.waitFor(() -> AppSettings.gReady));
        addOnOtherLogin("Call mom", 0);
        // An explicit broadcast with a text extra to the app's receiver posts a notification;
        // idling lets it run, and the test then takes the intent the notification's contentIntent
        // would fire.
        activity.sendBroadcast(new Intent(activity, GarrebexBroadcastReceiver.class).putExtra("text", "Call mom"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0).contentIntent)
                .getSavedIntent();

        // Settings is on top, so the tap starts a second list above it instead of reaching this one.
        MainListActivity second = Robolectric.buildActivity(MainListActivity.class, tap).setup().get();
        assertTrue(Host.waitFor(() -> Host.screen(second).contains("Call mom")));
    }

    @Test
    public void aSyncedTaskWithAFutureAlarmIsScheduledAndCancelledOnCompletion() throws Exception {
        // Minutes since the epoch plus 60, one hour ahead: at 28,000,000 minutes the task gets
        // 28,000,060, and the alarm must trigger at 28,000,060 × 60000 ms.
        int alarm = (int) (System.currentTimeMillis() / 60000) + 60;
        addOnOtherLogin("Dentist", alarm);
        activity.sendBroadcast(new Intent("com.garrebex.sync"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertTrue(Host.waitFor(() -> alarms.getScheduledAlarms().size() == 1));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getScheduledAlarms().get(0);
        assertEquals(alarm * 60000L, scheduled.triggerAtTime);
        assertEquals("Dentist", shadowOf(scheduled.operation).getSavedIntent().getStringExtra("text"));

        ListView list = activity.findViewById(R.id.listview_main);
        assertTrue(Host.waitFor(() -> list.getChildCount() > 0));
        // The first child after the header views is the first task row; ticking its check
        // completes the task, which must leave no scheduled alarm.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.row_check).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theListRegistersTheDeviceForPushNotices() {
        // The registration flag is stored per user, keyed by the user id plus a suffix, and holds
        // 1 once the device is registered.
        String registered = AppSettings.getUserId() + "_deviceRegistered";
        assertTrue(Host.waitFor(() -> AppSettings.getIntPref(registered, 0) == 1));
        assertFalse(AppSettings.getRegistrationId().isEmpty());
        assertTrue(AppSettings.isPushAvailable());
    }
}
