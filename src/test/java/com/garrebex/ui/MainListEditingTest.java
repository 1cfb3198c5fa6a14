/*
 * Exercises editing on the main list end to end. Each test stores its own tasks, launches the
 * activity, and drives the editor, accessory bar, date-time picker and row check through views and
 * touch events. It then checks the rows shown, the stored rows, scheduled alarms, calendar events,
 * and what the server returns. setUp only starts the host and signs in; tasks are written through
 * store, which saves priorities each time, before launch builds the activity. Helpers read the
 * database with raw selections and read the server the way a second device would, with a fresh
 * login and a full sync.
 */
package com.garrebex.ui;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import device.CalendarProvider;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Editing on the main list: show, add, edit, colour, alarm, calendar event, assign and automatic sync. */
@RunWith(RobolectricTestRunner.class)
public class MainListEditingTest {
    private MainListActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("alice", "pw");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void showsTheSignedInUsersTasksFromTheDatabase() {
        store("Buy milk", 1, TaskState.OPEN);
        store("Call mom", 2, TaskState.OPEN);
        store("Old thing", 3, TaskState.DELETED);
        // Synced before: the sync at the start has nothing to send and nothing to reload.
        TodoDatabase.getInstance().database.execSQL("update " + AppSettings.getTodoKey() + " set sid=id, needSync=0");

        launch();

        // Highest priority first; deleted tasks are not shown.
        assertEquals(2, shownRows());
        assertEquals("Call mom", rowText(0));
        assertEquals("Buy milk", rowText(1));
    }

    @Test
    public void addedTaskGoesOnTopIsStoredAndReachesTheServer() throws Exception {
        store("Buy milk", 1, TaskState.OPEN);
        launch();

        // The add button opens an empty editor; the idle runs what the click posted.
        activity.findViewById(R.id.fab_add).performClick();
        idle(300);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_layout).getVisibility());
        editor().setText("Buy bread");
        // A key-down Enter commits the text, just as the Done action does in the other tests.
        editor().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(300);

        assertEquals(View.GONE, activity.findViewById(R.id.editor_layout).getVisibility());
        // The new task goes above the existing one.
        assertEquals("Buy bread", rowText(0));
        assertEquals("Buy milk", rowText(1));
        assertNotNull(row("summary=?", "Buy bread"));
        // Polls until alice's full sync lists the task, since the upload follows the commit.
        assertTrue(Host.waitFor(() -> serverTask("alice", "Buy bread") != null));
    }

    @Test
    public void tappedRowIsEditedAndItsNewTextStored() {
        store("Buy milk", 1, TaskState.OPEN);
        int mom = store("Call mom", 2, TaskState.OPEN);
        launch();

        // Row 0 is Call mom, which has the higher priority.
        tapRow(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_layout).getVisibility());
        assertEquals("Call mom", editor().getText().toString());
        editor().setText("Call mom today");
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);

        assertEquals("Call mom today", rowText(0));
        // Looked up by id, to check that the same row was updated rather than a new one added.
        assertEquals("Call mom today", row("id=?", mom).getString("summary"));
    }

    @Test
    public void colourCellWhileEditingStoresTheEditedTasksColour() {
        int milk = store("Buy milk", 1, TaskState.OPEN);
        int mom = store("Call mom", 2, TaskState.OPEN);
        launch();

        // Edits Buy milk, the lower-priority row.
        tapRow(1);
        AccessoryBar bar = activity.findViewById(R.id.accessory_bar);
        // The bar's fourth child, one of its colour cells.
        bar.getChildAt(3).performClick();
        // The alarm cell opens the picker and leaves the chosen colour checked.
        openPicker();
        assertEquals(4, bar.getColor());
        // A tap below the edited row, which the list has scrolled to the top, closes the picker; the
        // next commits the edit.
        tapRow(1);
        tapRow(1);

        // Only the edited task takes the new colour; Call mom's stays 1.
        assertEquals(4, row("id=?", milk).getInt("color"));
        assertEquals(1, row("id=?", mom).getInt("color"));
    }

    @Test
    public void alarmSetFromThePickerIsStoredAndScheduledAndClearRemovesBoth() {
        int milk = store("Buy milk", 1, TaskState.OPEN);
        launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        // Sets a time one day ahead and commits it; the returned time is floored to the minute.
        long alarm = setAlarmTomorrow();

        // The database holds the alarm in whole minutes, so multiplying by 60000 gives
        // milliseconds comparable with the chosen time.
        assertEquals(alarm, row("id=?", milk).getInt("alarm") * 60000L);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(alarm, scheduled.get(0).getTriggerAtMs());
        // The alarm's PendingIntent carries the task's text as its text extra.
        assertEquals("Buy milk", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("text"));

        tapRow(0);
        openPicker();
        // Clear empties the alarm; the Done commit then stores 0 and cancels the scheduled alarm.
        activity.findViewById(R.id.dtp_clear).performClick();
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);

        assertEquals(0, row("id=?", milk).getInt("alarm"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void renamingATaskWithAnAlarmSetsTheAlarmWithTheNewText() {
        store("Pick up dry cleaning", 1, TaskState.OPEN);
        launch();
        setAlarmTomorrow();

        tapRow(0);
        editor().setText("Pick up dry cleaning and shoes");
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
        // Renaming replaces the scheduled alarm rather than adding a second one.
        assertEquals(1, scheduled.size());
        assertEquals("Pick up dry cleaning and shoes", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("text"));
    }

    @Test
    public void alarmWithACalendarChosenAddsAnEventThatDeletingTheTaskRemoves() {
        // With a calendar name set, an alarm also adds a calendar event.
        AppSettings.setCalendarName("Local calendar");
        int milk = store("Buy milk", 1, TaskState.OPEN);
        launch();

        long alarm = setAlarmTomorrow();

        // The task row keeps its event's id, which must equal the event's _ID.
        long eventId = row("id=?", milk).getInt("eventid");
        try (Cursor events = events()) {
            assertEquals(1, events.getCount());
            events.moveToFirst();
            assertEquals(eventId, events.getLong(0));
            assertEquals("Buy milk", events.getString(1));
            // The event starts at the alarm time.
            assertEquals(alarm, events.getLong(2));
        }

        // Emptying the text deletes the task, and its event with it.
        tapRow(0);
        editor().setText("");
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);

        assertEquals(0, shownRows());
        try (Cursor events = events()) {
            assertEquals(0, events.getCount());
        }
    }

    @Test
    public void alarmIsStoredAndScheduledWhenTheCalendarRefusesTheEvent() {
        // Registers the refusing provider under the calendar authority, so inserts made through
        // CalendarContract URIs reach it.
        Robolectric.setupContentProvider(RefusingCalendar.class, "com.android.calendar");
        AppSettings.setCalendarName("Local calendar");
        int milk = store("Buy milk", 1, TaskState.OPEN);
        launch();

        long alarm = setAlarmTomorrow();

        // Both the alarm and its schedule survive the failed event insert.
        assertEquals(alarm, row("id=?", milk).getInt("alarm") * 60000L);
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    /** A calendar provider whose insert stores nothing and gives no row. */
    public static class RefusingCalendar extends CalendarProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null Uri is what a resolver insert gives back when no row was made.
            return null;
        }
    }

    @Test
    public void atNameAssignsTheTaskToThatUserWhoGetsItOnTheirSync() throws Exception {
        // Registers bob through the API with the same password, so serverTask can later log in as
        // him.
        post("api/user/reg/", "userName=bob&password=pw&email=b%40b.c");
        launch();

        activity.findViewById(R.id.fab_add).performClick();
        idle(300);
        editor().setText("@bob Fix the bike");
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);

        // There is no idle after Done; the wait polls until a local row owned by bob appears.
        assertTrue(Host.waitFor(() -> row("owner=?", "bob") != null));
        // The stored summary has the @bob prefix removed.
        assertEquals("Fix the bike", row("owner=?", "bob").getString("summary"));
        JSONObject bobs = serverTask("bob", "Fix the bike");
        assertEquals("bob", bobs.getString("owner"));
        // Bob's sync sees him as the owner and alice as the creator.
        assertEquals("alice", bobs.getString("creator"));
    }

    @Test
    public void aChangeReachesTheServerWithoutPressingSync() throws Exception {
        store("Buy milk", 1, TaskState.OPEN);
        launch();
        // Waits until the first sync has given the task a server id (sid above 0), so the later
        // change updates a task the server knows.
        assertTrue(Host.waitFor(() -> row("summary=? and sid>0", "Buy milk") != null));

        // Completes the task through the check area; the test itself never calls sync.
        list().getChildAt(0).findViewById(R.id.row_check).performClick();

        assertTrue(Host.waitFor(() -> {
            JSONObject task = serverTask("alice", "Buy milk");
            return task != null && task.optInt("state") == TaskState.COMPLETED;
        }));
    }

    @Test
    public void ownerIsSplitFromTheSummaryAndANewTaskWithOnlyAnOwnerIsDropped() {
        // A leading @name splits off as the owner with the separating space dropped, and an @
        // anywhere else leaves the owner empty and the text whole.
        assertArrayEquals(new String[] {"bob", "call back"}, TodoSyncManager.splitOwnerSummary("@bob call back"));
        assertArrayEquals(new String[] {"bob", ""}, TodoSyncManager.splitOwnerSummary("@bob"));
        assertArrayEquals(new String[] {"", "call @bob"}, TodoSyncManager.splitOwnerSummary("call @bob"));
        launch();

        activity.findViewById(R.id.fab_add).performClick();
        idle(300);
        // Only an owner and no text, so the new task is dropped: no row is shown and nothing is
        // stored.
        editor().setText("@bob ");
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);

        assertEquals(0, shownRows());
        assertNull(row("summary like ?", "%bob%"));
    }

    // --- helpers

    private void launch() {
        // setup takes the activity through create, start, resume and becoming visible; the idle
        // then runs what those steps posted.
        activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ListView list() {
        return (ListView) ((GarrebexViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView()
                .findViewById(R.id.listview_main);
    }

    private int shownRows() {
        int rows = 0;
        for (int i = 0; i < list().getChildCount(); i++) {
            // Counts only row layouts, so other children of the list are not counted as tasks.
            rows += list().getChildAt(i) instanceof TodoRowLayout ? 1 : 0;
        }
        return rows;
    }

    private String rowText(int i) {
        return ((TextView) list().getChildAt(i).findViewById(R.id.row_summary)).getText().toString();
    }

    private EditText editor() {
        return activity.findViewById(R.id.editor_summary_edit);
    }

    /** A tap in the middle of row i, left of the right sixth that opens the sub-list. */
    private void tapRow(int i) {
        View row = list().getChildAt(i);
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100, y, 0);
            // Sent to the list itself, not to the flipper.
            list().dispatchTouchEvent(event);
            event.recycle();
            // 50 ms between down and up keeps this a tap, far short of a long press.
            idle(50);
        }
        idle(300);
    }

    private void openPicker() {
        AccessoryBar bar = activity.findViewById(R.id.accessory_bar);
        // The picker cell is the bar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.datetime_picker).getVisibility());
    }

    /** Edits the top row: the picker's day wheel one day on, confirm, then Enter; returns the chosen time. */
    private long setAlarmTomorrow() {
        tapRow(0);
        openPicker();
        WheelView day = activity.findViewById(R.id.dtp_day);
        // Moves the day wheel one item on; the expected time below is rebuilt from today plus one
        // day and the current items of the hour and minute wheels.
        day.setCurrentItem(day.getCurrentItem() + 1);
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_YEAR, 1);
        // Takes the hour wheel's item index as the hour, and the minute wheel's index as the
        // minute.
        chosen.set(Calendar.HOUR_OF_DAY, ((WheelView) activity.findViewById(R.id.dtp_hour)).getCurrentItem());
        chosen.set(Calendar.MINUTE, ((WheelView) activity.findViewById(R.id.dtp_mins)).getCurrentItem());
        activity.findViewById(R.id.dtp_confirm).performClick();
        idle(50);
        editor().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(300);
        // Floors to the whole minute, dropping Calendar's seconds and milliseconds; for example,
        // 90,500 ms becomes 60,000.
        return chosen.getTimeInMillis() / 60000 * 60000;
    }

    private Cursor events() {
        // Every event in the provider, with columns in the order the test reads them: id, title,
        // start.
        return RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART},
                null, null, null);
    }

    private static int store(String summary, int priority, int state) {
        TodoDatabase db = TodoDatabase.getInstance();
        // Clears values left in the shared builder by earlier calls.
        db.reset();
        db.put("summary", summary);
        db.put("state", state);
        int id = db.insertRecord(AppSettings.getTodoKey());
        TodoSyncManager.getInstance().getPriorities().put(String.valueOf(id), priority);
        // Saved at each insert, so every priority is persisted before launch reads them.
        TodoSyncManager.getInstance().savePriorities();
        return id;
    }

    /** The stored task that the selection finds, or null. */
    private static JsonMap row(String selection, Object arg) {
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        // The selection becomes part of the SQL text, and its single ? takes arg.
        db.sql = "select * from " + AppSettings.getTodoKey() + " where " + selection;
        db.addArg(arg);
        JsonArrayList rows = db.query();
        // Only the first match is returned.
        return rows.isEmpty() ? null : (JsonMap) rows.get(0);
    }

    /** What a second device of that user gets on its first sync: the task with that summary, or null. */
    private static JSONObject serverTask(String user, String summary) {
        try {
            // Every user in these tests has the password pw.
            String token = post("api/user/login/", "userName=" + user + "&password=pw").getString("token");
            JSONArray added = post("api/todo/sync/", "un=" + user + "&ut=" + token + "&jsonData="
                    + URLEncoder.encode("{\"lastSyncTime\":0}", "UTF-8")).getJSONArray("added");
            for (int i = 0; i < added.length(); i++) {
                if (added.getJSONObject(i).getString("summary").equals(summary)) {
                    return added.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Rethrowing as an AssertionError lets callers, including polling lambdas, use this
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
