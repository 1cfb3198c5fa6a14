package com.garrebex.todo;

import static org.junit.Assert.assertEquals;

import com.garrebex.Host;
import com.garrebex.json.JsonMap;
import com.garrebex.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The stored priorities give the order that the list showed: open tasks first, a task completed or
 * reopened goes right after the open ones, a dropped task sits where it was dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoSyncManagerOrderTest {
    private TodoSyncManager store;
    private int x, y, z;

    @Before
    public void setUp() throws Exception {
        Host.start();
        AppSettings.setUserId(3);
        TodoDatabase.getInstance().createTable(TodoDatabase.getInstance().database);
        store = TodoSyncManager.getInstance();
        store.syncDisabled = true;
        x = insert("X", 3);
        y = insert("Y", 2);
        z = insert("Z", 1);
        store.savePriorities();
        store.reloadFromDatabase();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void completingReopeningAndDroppingKeepTheOrderThatTheListShows() {
        store.markCompleted(z);
        assertOrder("X", "Y", "Z");
        store.reopenItem(z);
        assertOrder("X", "Y", "Z");
        store.markCompleted(y);
        assertOrder("X", "Z", "Y");
        store.reopenItem(y);
        assertOrder("X", "Z", "Y");
        store.markCompleted(x);
        assertOrder("Z", "Y", "X");

        // The completed X dropped on top of the list is open again.
        store.moveItem(2, 0, 0);
        store.reorderItem(2, 0, 0);
        assertOrder("X", "Z", "Y");
        assertEquals(TaskState.OPEN, store.getItemById(x).getInt("state"));
        store.moveItem(0, 2, 0);
        store.reorderItem(0, 2, 0);
        assertOrder("Z", "Y", "X");
        Set<Integer> priorities = new TreeSet<>(List.of(store.getPriority(x), store.getPriority(y), store.getPriority(z)));
        assertEquals(Set.of(1, 2, 3), priorities);
    }

    private int insert(String summary, int priority) {
        TodoDatabase db = TodoDatabase.getInstance();
        db.reset();
        db.put("summary", summary);
        int id = db.insertRecord(AppSettings.getTodoKey());
        store.getPriorities().put(String.valueOf(id), priority);
        return id;
    }

    /** The root list as a reload from the database gives it. */
    private void assertOrder(String... expected) {
        store.reloadFromDatabase();
        List<String> names = new ArrayList<>();
        for (Object item : store.getChildren(0)) {
            names.add(((JsonMap) item).getString("summary"));
        }
        assertEquals(List.of(expected), names);
    }
}
