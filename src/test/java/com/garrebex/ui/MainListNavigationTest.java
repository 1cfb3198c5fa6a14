/*
 * Checks navigation on the main list: opening a task's sub-list and returning by Back or Up, the
 * two-press exit at the root, completing and reopening rows with the check area, and the add
 * button hiding during a scroll. setUp inserts three top-level tasks and two children of Beta with
 * descending priorities, saves the priorities, builds the activity and waits for its first sync.
 * Touches go to the view flipper with one down time per gesture, and the main looper is advanced
 * by hand between steps.
 */
package com.garrebex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoDatabase;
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
import java.util.List;

/** Moving between the nested lists, leaving the app, completing rows and the add button while scrolling. */
@RunWith(RobolectricTestRunner.class)
public class MainListNavigationTest {
    private MainListActivity activity;
    private GarrebexViewFlipper flipper;
    private TodoSyncManager store;
    /**
     * Local id of Beta, the parent of Milk and Bread.
     */
    private int beta;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.signIn("ann", "secret1");
        // Priorities 5 down to 1 fix the order: Alpha, Beta, Gamma at the top, and Milk before
        // Bread inside Beta.
        insert("Alpha", 0, 5);
        beta = insert("Beta", 0, 4);
        insert("Gamma", 0, 3);
        insert("Milk", beta, 2);
        insert("Bread", beta, 1);
        store = TodoSyncManager.getInstance();
        store.savePriorities();
        activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        flipper = activity.findViewById(R.id.flipper);
        assertTrue(Host.waitFor(() -> !store.isSyncing()));
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void childCountOrRightSixthOpensTheSubListAndBackOrUpReturns() {
        String appName = activity.getString(R.string.app_name);
        // Clicking Beta's child count opens its sub-list as the flipper's second page.
        list().getChildAt(1).findViewById(R.id.textChildCount).performClick();
        idle(1000);
        assertSubList();

        activity.onBackPressed();
        idle(1000);
        assertEquals(0, flipper.getDisplayedChild());
        // Going back removes the sub-list's page rather than just hiding it.
        assertEquals(1, flipper.getChildCount());
        assertEquals(appName, activity.getActionBar().getTitle().toString());
        assertEquals(List.of("Alpha", "Beta", "Gamma"), shown());
        assertFalse(activity.isFinishing());

        // A tap on the row's right sixth, left of the child count view.
        View row = list().getChildAt(1);
        // Integer arithmetic: a 480-pixel list gives 480 * 5 / 6 + 2 = 402, just inside the right
        // sixth.
        float x = list().getWidth() * 5 / 6 + 2;
        // The tap must miss the child count view, so the row itself has to open the sub-list.
        assertTrue(x < row.findViewById(R.id.textChildCount).getLeft());
        tap(x, (row.getTop() + row.getBottom()) / 2f);
        idle(1000);
        assertSubList();

        // The action bar's home item acts as Up.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle(1000);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(appName, activity.getActionBar().getTitle().toString());
        // The Up arrow is turned off again at the root.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), shown());
    }

    @Test
    public void firstBackAtTheRootWarnsAndTheSecondExits() {
        activity.onBackPressed();
        // The first press only shows the toast.
        assertEquals(activity.getString(R.string.press_back_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press right after the first finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkAreaCompletesTheRowAfterTheOpenOnesAndReopensIt() {
        // Completing Alpha moves it after the open rows.
        list().getChildAt(0).findViewById(R.id.row_check).performClick();
        idle(100);
        assertEquals(List.of("Beta", "Gamma", "Alpha"), shown());
        assertTrue(((TodoRowLayout) list().getChildAt(2)).isCompleted());
        assertEquals(TaskState.COMPLETED, store.getChildAt(2, 0).getInt("state"));
        assertEquals(TaskState.COMPLETED, dbState("Alpha"));

        // Completing Beta, now row 0, puts it after Gamma but before the earlier-completed Alpha.
        list().getChildAt(0).findViewById(R.id.row_check).performClick();
        idle(100);
        assertEquals(List.of("Gamma", "Beta", "Alpha"), shown());

        // Unchecking Alpha reopens it and places it after the open Gamma, ahead of the completed
        // Beta.
        list().getChildAt(2).findViewById(R.id.row_check).performClick();
        idle(100);
        assertEquals(List.of("Gamma", "Alpha", "Beta"), shown());
        assertFalse(((TodoRowLayout) list().getChildAt(1)).isCompleted());
        assertEquals(TaskState.OPEN, dbState("Alpha"));
    }

    @Test
    public void addButtonHidesWhileTheListScrollsAndShowsWhenItStops() {
        long down = SystemClock.uptimeMillis();
        // An upward drag from y 120 to 40 in 20-pixel steps, with no long-press pause, so the list
        // scrolls.
        touch(MotionEvent.ACTION_DOWN, 100, 120, down);
        for (int y = 100; y >= 40; y -= 20) {
            idle(10);
            touch(MotionEvent.ACTION_MOVE, 100, y, down);
        }
        // The button is hidden while the finger is still down and moving.
        assertFalse(activity.fabAdd.isVisible());
        idle(10);
        touch(MotionEvent.ACTION_UP, 100, 40, down);
        // After the second of idling the button shows again.
        idle(1000);
        assertTrue(activity.fabAdd.isVisible());
    }

    private void assertSubList() {
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Beta", activity.getActionBar().getTitle().toString());
        assertEquals(List.of("Milk", "Bread"), shown());
    }

    /**
     * Inserts without saving priorities; setUp saves them once after all five inserts.
     */
    private int insert(String summary, int pid, int priority) {
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        db.put("summary", summary);
        db.put("pid", pid);
        int id = db.insertRecord(AppSettings.getTodoKey());
        TodoSyncManager.getInstance().getPriorities().put(String.valueOf(id), priority);
        return id;
    }

    /**
     * The state of the first task with that summary.
     */
    private static int dbState(String summary) {
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        db.selection = "summary=?";
        db.addArg(summary);
        return (Integer) db.queryValue("state", AppSettings.getTodoKey());
    }

    private ListView list() {
        // The displayed page's list, so the sub-list's list while a sub-list is open.
        return flipper.getCurrentView().findViewById(R.id.listview_main);
    }

    /** The summaries of the rows that the current list shows. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View summary = list().getChildAt(i).findViewById(R.id.row_summary);
            // Children without a summary view are skipped, so only task rows are read.
            if (summary != null) {
                names.add(((TextView) summary).getText().toString());
            }
        }
        return names;
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        // 50 ms between down and up keeps this a tap, not a long press.
        idle(50);
        touch(MotionEvent.ACTION_UP, x, y, down);
    }

    private void touch(int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        // Dispatched at the flipper, so each gesture reaches the views as it would from the
        // screen.
        flipper.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
