package com.garrebex.todo;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrebex.Host;
import com.garrebex.json.JsonMap;
import com.garrebex.util.AppSettings;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Priorities on add: a task added here goes on top, one added elsewhere where the server puts it; no placeholder stays. */
@RunWith(RobolectricTestRunner.class)
public class TodoSyncManagerRulesTest {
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
    public void addedTasksShiftTheOthersByPriority() throws Exception {
        TodoSyncManager manager = TodoSyncManager.getInstance();
        store(manager, "a", "b");

        // Added here: on top, above the highest priority.
        manager.addNewItem(0, 1);
        manager.setSummary(-1, "c");
        manager.createItem(0);
        assertEquals("[c, b, a]", summaries(manager));
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));

        // Added on another device at priority 1: the tasks at 1 and above move up by one.
        String token = post("api/user/login/", "userName=alice&password=pw").getString("token");
        String added = "{\"lastSyncTime\":0,\"added\":[{\"id\":1,\"summary\":\"d\",\"priority\":1}]}";
        post("api/todo/sync/", "un=alice&ut=" + token + "&jsonData=" + URLEncoder.encode(added, "UTF-8"));
        manager.sync();
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));
        manager.reloadFromDatabase();

        assertEquals("[c, b, a, d]", summaries(manager));
        assertEquals("{a=2, b=3, c=4, d=1}", prioritiesBySummary(manager));
    }

    @Test
    public void aNewTaskDroppedOrStoredLeavesNoPlaceholderThatCompletingSees() {
        TodoSyncManager manager = TodoSyncManager.getInstance();
        manager.syncDisabled = true;
        int[] ids = store(manager, "a", "b", "c");

        // Dropped: its text was left empty. Completing c gives it the lowest open priority.
        manager.addNewItem(0, 1);
        manager.deleteItem(0, 0);
        manager.markCompleted(ids[2]);
        assertEquals(1, manager.getPriority(ids[2]));

        // Stored, then deleted. Completing b gives it the lowest open priority, a's 2.
        manager.addNewItem(0, 1);
        manager.setSummary(-1, "d");
        manager.createItem(0);
        manager.deleteItem(0, 0);
        manager.markCompleted(ids[1]);
        assertEquals(2, manager.getPriority(ids[1]));
    }

    /** Stores the tasks, each above the one before, and loads them. */
    private static int[] store(TodoSyncManager manager, String... summaries) {
        TodoDatabase db = TodoDatabase.getInstance();
        int[] ids = new int[summaries.length];
        for (int i = 0; i < summaries.length; i++) {
            db.reset();
            db.put("summary", summaries[i]);
            ids[i] = db.insertRecord(AppSettings.getTodoKey());
            manager.shiftPriorities(ids[i], manager.getNextPriority());
        }
        manager.savePriorities();
        manager.reloadFromDatabase();
        return ids;
    }

    private static String summaries(TodoSyncManager manager) {
        StringBuilder out = new StringBuilder();
        for (Object item : manager.getChildren(0)) {
            out.append(out.length() == 0 ? "" : ", ").append(((JsonMap) item).getString("summary"));
        }
        return "[" + out + "]";
    }

    private static String prioritiesBySummary(TodoSyncManager manager) {
        java.util.TreeMap<String, Integer> out = new java.util.TreeMap<>();
        for (Object item : manager.getChildren(0)) {
            out.put(((JsonMap) item).getString("summary"), manager.getPriority(((JsonMap) item).getInt("id")));
        }
        return out.toString();
    }
}
