/*
 * Drives the main list with touch events on the view flipper and checks each gesture's effect in
 * three places: the sync manager's in-memory tree, the local database, and what a fresh sync from
 * the server returns. setUp signs in and writes four tasks straight into the database, with their
 * priorities in the manager's map. It saves those priorities once and only then builds the
 * activity, so the first sync sees them. Gestures are MotionEvents that share one down time, and
 * the main looper is advanced between them so long-press timers and posted work run. Tests wait
 * for the manager to stop syncing before they read the server.
 */
package com.garrebex.ui;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoDatabase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Drags, drops and flings on the main list's rows, read back from the sync manager, the database and the server. */
@RunWith(RobolectricTestRunner.class)
public class MainListDragTest {
    private MainListActivity activity;
    private TodoSyncManager store;
    /**
     * Local ids of the tasks that setUp inserts; Milk is a child of Beta.
     */
    private int alpha, beta, gamma, milk;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("ann", "secret1");
        alpha = insert("Alpha", 0, 0, 4);
        // The alarm is counted in minutes since the epoch, so this is the current minute plus 60,
        // one hour ahead; Beta is the only task with an alarm, which the fling test relies on when
        // it counts scheduled alarms.
        beta = insert("Beta", 0, (int) (System.currentTimeMillis() / 60000) + 60, 3);
        gamma = insert("Gamma", 0, 0, 2);
        milk = insert("Milk", beta, 0, 1);
        store = TodoSyncManager.getInstance();
        // insert only fills the priorities map, so this single save persists all four values
        // before the activity reads them.
        store.savePriorities();
        activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> !store.isSyncing()));
        idle(100);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void longPressDragAndReleaseReordersTheRows() throws Exception {
        View gammaRow = list().getChildAt(2);
        // Long-presses Alpha and releases 3 pixels above Gamma's bottom edge, near the edge rather
        // than the middle, which places Alpha after Gamma instead of nesting it.
        drag(100, row(0), new float[] {100, 60, 100, 120, 100, gammaRow.getBottom() - 3});

        assertEquals(List.of("Beta", "Gamma", "Alpha"), names(0));
        assertTrue(store.getPriority(alpha) < store.getPriority(gamma));
        assertTrue(store.getPriority(gamma) < store.getPriority(beta));
        assertTrue(Host.waitFor(() -> !store.isSyncing()));
        Map<String, JSONObject> server = serverTasks();
        // The server's values must equal the local ones, not just keep the same order.
        assertEquals(List.of(store.getPriority(beta), store.getPriority(gamma), store.getPriority(alpha)), List.of(
                server.get("Beta").getInt("priority"), server.get("Gamma").getInt("priority"), server.get("Alpha").getInt("priority")));
        // Reads the view rather than the manager, to check that the list redrew after the drop.
        assertEquals("Alpha", ((TextView) list().getChildAt(2).findViewById(R.id.row_summary)).getText().toString());
    }

    @Test
    public void flingRemovesTheRowWithItsSubtreeAndCancelsItsAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        long down = SystemClock.uptimeMillis();
        // A horizontal swipe across Beta's row: x goes from 20 through 50 to 170 in 30-pixel steps
        // 10 ms apart, then up at 200, with no long-press pause after the down.
        touch(MotionEvent.ACTION_DOWN, 20, row(1), down);
        for (int x = 50; x <= 170; x += 30) {
            idle(10);
            touch(MotionEvent.ACTION_MOVE, x, row(1), down);
        }
        idle(10);
        touch(MotionEvent.ACTION_UP, 200, row(1), down);

        // Deleting Beta also marks its child Milk deleted and drops Milk from the manager's tree.
        assertEquals(TaskState.DELETED, dbInt("state", beta));
        assertEquals(TaskState.DELETED, dbInt("state", milk));
        assertNull(store.getItemById(milk));
        assertEquals(List.of("Alpha", "Gamma"), names(0));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(Host.waitFor(() -> !store.isSyncing()));
        // Key order follows serverTasks' priority sort (Alpha 4, Gamma 2), so this also checks
        // that Beta and Milk are gone from a full sync.
        assertEquals(List.of("Alpha", "Gamma"), new ArrayList<>(serverTasks().keySet()));
    }

    @Test
    public void rowDraggedPastTheLeftEdgeOfASubListMovesToTheParentList() throws Exception {
        // Opens Beta's sub-list; the idle runs the flipper's posted work before the title is read.
        list().getChildAt(1).findViewById(R.id.textChildCount).performClick();
        idle(1000);
        assertEquals("Beta", activity.getActionBar().getTitle().toString());
        // Long-presses Milk at x 200, moves it left to x 100, then down to y 175 before releasing.
        drag(200, row(0), new float[] {190, 24, 150, 24, 100, 30, 100, 100, 100, 175});

        assertEquals(0, store.getItemById(milk).getInt("pid"));
        assertEquals(0, dbInt("pid", milk));
        assertTrue(names(0).contains("Milk"));
        assertTrue(names(beta).isEmpty());
        // Leaving the sub-list returns to the root, removing the sub-list's page and resetting the
        // title.
        assertEquals(1, ((GarrebexViewFlipper) activity.findViewById(R.id.flipper)).getChildCount());
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());
        assertFalse(MainListActivity.isBusy());
    }

    @Test
    public void dropOnTheMiddleOfARowMakesTheDraggedRowItsChild() throws Exception {
        View gammaRow = list().getChildAt(2);
        // The midpoint of Gamma's row is the drop point that nests rather than reorders.
        float middle = (gammaRow.getTop() + gammaRow.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, row(0), down);
        idle(1000);
        for (float y = 40; y < middle; y += 20) {
            touch(MotionEvent.ACTION_MOVE, 100, y, down);
            idle(20);
        }
        touch(MotionEvent.ACTION_MOVE, 100, middle, down);
        // Checked before release: only the row under the pointer is hovered, not Beta, which the
        // drag passed over.
        assertTrue(((TodoRowLayout) gammaRow).isMoveHovered());
        assertFalse(((TodoRowLayout) list().getChildAt(1)).isMoveHovered());
        touch(MotionEvent.ACTION_UP, 100, middle, down);
        idle(500);

        assertEquals(List.of("Beta", "Gamma"), names(0));
        assertEquals(List.of("Alpha"), names(gamma));
        assertEquals(gamma, dbInt("pid", alpha));
        assertEquals("1", ((TextView) list().getChildAt(1).findViewById(R.id.textChildCount)).getText().toString());
        assertTrue(Host.waitFor(() -> !store.isSyncing()));
        Map<String, JSONObject> server = serverTasks();
        // On the server, the parent link uses Gamma's server id (sid), not its local id.
        assertEquals(server.get("Gamma").getInt("sid"), server.get("Alpha").getInt("pid"));
    }

    @Test
    public void aCompletedRowBeingEditedCanAlsoBeMarkedAsTheDropTarget() {
        TodoRowLayout row = (TodoRowLayout) list().getChildAt(2);
        row.setEditing(true);
        row.setCompleted(true);
        row.setMoveHovered(true);

        // The three custom states must all appear together in the merged drawable state.
        int[] state = row.getDrawableState();
        for (int attr : new int[] {R.attr.state_editing, R.attr.state_completed, R.attr.state_hovered}) {
            assertTrue(Arrays.stream(state).anyMatch(s -> s == attr));
        }
    }

    /**
     * Inserts one task through the shared database builder and returns its local id; the priority
     * goes only into the in-memory map, keyed by the id as a string, and setUp saves it.
     */
    private int insert(String summary, int pid, int alarm, int priority) {
        TodoDatabase db = TodoDatabase.getInstance();
        // Clears values left in the shared builder by earlier calls.
        db.reset();
        db.put("summary", summary);
        db.put("color", 2);
        db.put("pid", pid);
        db.put("alarm", alarm);
        int id = db.insertRecord(AppSettings.getTodoKey());
        TodoSyncManager.getInstance().getPriorities().put(String.valueOf(id), priority);
        return id;
    }

    private static int dbInt(String column, int id) {
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        db.selection = "id=?";
        db.addArg(id);
        return (Integer) db.queryValue(column, AppSettings.getTodoKey());
    }

    private List<String> names(int pid) {
        List<String> names = new ArrayList<>();
        for (Object item : store.getChildren(pid)) {
            names.add(((JsonMap) item).getString("summary"));
        }
        return names;
    }

    private ListView list() {
        // The flipper's displayed page, so after a sub-list opens this is the sub-list's ListView.
        return ((GarrebexViewFlipper) activity.findViewById(R.id.flipper)).getCurrentView().findViewById(R.id.listview_main);
    }

    /** The vertical middle of the row at the position, in the flipper's coordinates. */
    private float row(int position) {
        View row = list().getChildAt(position);
        return (row.getTop() + row.getBottom()) / 2f;
    }

    /** Long-press at (x, y), then moves through the points (x, y pairs), then release at the last. */
    private void drag(float x, float y, float[] moves) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // One second is well past the platform's long-press timeout, so the row is held before the
        // first move.
        idle(1000);
        for (int i = 0; i < moves.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, moves[i], moves[i + 1], down);
            idle(20);
        }
        // Releases at the last point; moves must hold at least one x, y pair.
        touch(MotionEvent.ACTION_UP, moves[moves.length - 2], moves[moves.length - 1], down);
        idle(500);
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched at the flipper, the top of the list's view tree, so every view under it gets
        // the gesture as it would from the screen.
        activity.findViewById(R.id.flipper).dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        // Robolectric's paused main looper runs only what falls due as its clock advances by this
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user's tasks as a second device sees them on the server, by summary, highest priority first. */
    private Map<String, JSONObject> serverTasks() throws Exception {
        String token = post("api/user/login/", "userName=ann&password=secret1").getString("token");
        // A lastSyncTime of 0 asks for a full sync, so the reply lists the user's tasks under
        // added.
        JSONArray added = post("api/todo/sync/", "un=ann&ut=" + token + "&jsonData="
                + URLEncoder.encode("{\"lastSyncTime\":0}", "UTF-8")).getJSONArray("added");
        List<JSONObject> tasks = new ArrayList<>();
        for (int i = 0; i < added.length(); i++) {
            tasks.add(added.getJSONObject(i));
        }
        tasks.sort((a, b) -> b.optInt("priority") - a.optInt("priority"));
        // The LinkedHashMap keeps the sorted order in its keys; a repeated summary keeps its first
        // position but holds the later, lower-priority object.
        Map<String, JSONObject> bySummary = new LinkedHashMap<>();
        for (JSONObject task : tasks) {
            bySummary.put(task.getString("summary"), task);
        }
        return bySummary;
    }
}
