package com.garrebex.todo;

import static com.garrebex.Host.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrebex.GarrebexApp;
import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.json.JsonMap;
import com.garrebex.ui.MainListActivity;
import com.garrebex.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/** Sync requests built from the database and replies applied to it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodoSyncManagerTest {
    private TodoSyncManager manager;
    /** A second login of the same user, as another device or the web would hold. */
    private String otherToken;
    /**
     * Incremented only by the listener's `onError`; JUnit builds a new test instance per test, so
     * it starts at 0 each time.
     */
    private int errors;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Signs the app in, then logs in again directly to hold a second token for the same user.
        Host.signIn("ann", "secret1");
        otherToken = post("api/user/login/", "userName=ann&password=secret1").getString("token");
        manager = TodoSyncManager.getInstance();
        // Loads the singleton's in-memory tree from the database as it stands after `Host.start`.
        manager.reloadFromDatabase();
        manager.addListener(new Listener() {
            public void onSyncStarted() {
            }

            public void onRecord(JsonMap item, int id, boolean valid) {
            }

            public void onFinish() {
            }

            public void onError() {
                errors++;
            }

            public void onDataChanged() {
            }
        });
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** A sync of the other login: what it sends, and the reply with all tasks it did not make itself. */
    private JSONObject syncOtherLogin(String jsonData) throws Exception {
        // `jsonData` is URL-encoded because it travels as a form field alongside `un` and `ut`.
        return post("api/todo/sync/", "un=ann&ut=" + otherToken + "&jsonData=" + URLEncoder.encode(jsonData, "UTF-8"));
    }

    /** Adds a task as the editor does, without the sync that follows. */
    private int create(int pid, String summary) {
        // Sync is held off so `createItem` stores the task without starting a sync; it is turned
        // back on so later `sync` calls run.
        manager.syncDisabled = true;
        manager.addNewItem(pid, 1);
        // The summary goes to id -1, the item `addNewItem` opened, before `createItem` stores it
        // and returns its real id.
        manager.setSummary(-1, summary);
        int id = manager.createItem(pid);
        manager.syncDisabled = false;
        return id;
    }

    private void syncAndWait() {
        manager.sync();
        // Asserted right after `sync`, so a sync that never started fails here rather than passing
        // the wait at once.
        assertTrue(manager.isSyncing());
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));
    }

    private int stored(int id, String column) {
        TodoDatabase db = TodoDatabase.getInstance();
        // Clears any earlier selection and arguments held by the shared database object before
        // building this query.
        db.reset();
        db.selection = "id=?";
        db.addArg(id);
        // The column is read as an Integer; `sid` is 0 and `needSync` is 1 for a task never sent,
        // as the error tests below rely on.
        return (Integer) db.queryValue(column, AppSettings.getTodoKey());
    }

    private static JSONObject bySid(JSONArray tasks, int sid) throws Exception {
        for (int i = 0; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getInt("sid") == sid) {
                return tasks.getJSONObject(i);
            }
        }
        // Null when no task carries the sid, which makes the caller's `getString` or `getInt` fail
        // the test.
        return null;
    }

    @Test
    public void newTasksTakeTheirSidsAndAChildOfAnUnsyncedParentIsLinkedToIt() throws Exception {
        int parent = create(0, "Trip");
        // Created while the parent still has no sid, so the request must link the child to a
        // parent the server has not numbered yet.
        int child = create(parent, "Pack");

        syncAndWait();

        int parentSid = stored(parent, "sid");
        int childSid = stored(child, "sid");
        // Both rows received server ids, and the two differ.
        assertTrue(parentSid > 0 && childSid > 0 && parentSid != childSid);
        // The in-memory item is updated as well as the row.
        assertEquals(parentSid, manager.getItemById(parent).getInt("sid"));
        assertEquals(0, stored(child, "needSync"));
        JSONArray seen = syncOtherLogin("{\"lastSyncTime\":0}").getJSONArray("added");
        assertEquals("Pack", bySid(seen, childSid).getString("summary"));
        // On the server the child's parent is the parent's sid, not its local id.
        assertEquals(parentSid, bySid(seen, childSid).getInt("pid"));
    }

    @Test
    public void deletionsAndReordersFromAnotherLoginAreApplied() throws Exception {
        int first = create(0, "First");
        int second = create(0, "Second");
        int third = create(0, "Third");
        syncAndWait();
        // Creation order gives priorities 1, 2 and 3 for first, second and third.
        assertEquals(1, manager.getPriority(first));
        assertEquals(2, manager.getPriority(second));

        // The other login marks third with state 2 and swaps the priorities of first and second;
        // the next sync pulls both changes.
        syncOtherLogin("{\"lastSyncTime\":0,\"updated\":[{\"sid\":" + stored(third, "sid") + ",\"state\":2}],"
                + "\"reorderred\":[{\"sid\":" + stored(first, "sid") + ",\"priority\":2},{\"sid\":"
                + stored(second, "sid") + ",\"priority\":1}]}");
        syncAndWait();

        manager.reloadFromDatabase();
        // A task set to state 2 elsewhere is gone locally after the sync, leaving two root tasks.
        assertNull(manager.getItemById(third));
        assertEquals(2, manager.getPriority(first));
        assertEquals(1, manager.getPriority(second));
        assertEquals(2, manager.getChildren(0).size());
    }

    @Test
    public void aChangeMadeWhileASyncIsInFlightIsSentByTheQueuedSync() throws Exception {
        int id = create(0, "Draft");
        syncAndWait();

        // The edit lands while this sync is in flight; its row is marked with `needSync` 2 rather
        // than cleared by the reply.
        manager.sync();
        manager.setSummary(id, "Final");
        manager.updateItem(id);
        assertEquals(2, stored(id, "needSync"));
        // The reply of the first sync starts the queued one; the wait ends after its reply.
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));

        // Cleared only after the queued second sync has sent the edit, which the other login then
        // sees as "Final".
        assertEquals(0, stored(id, "needSync"));
        JSONArray seen = syncOtherLogin("{\"lastSyncTime\":0}").getJSONArray("added");
        assertEquals("Final", bySid(seen, stored(id, "sid")).getString("summary"));
    }

    @Test
    public void aNewTaskDeletedBeforeItsSidArrivesIsDeletedOnTheServerToo() throws Exception {
        create(0, "Oops");

        manager.sync();
        // Deletes the new task at root position 0 while its creation is still in flight, before
        // its sid is known.
        manager.deleteItem(0, 0);
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));

        // No error is reported, and the server ends with no task for this user.
        assertEquals(0, errors);
        assertEquals("[]", syncOtherLogin("{\"lastSyncTime\":0}").getJSONArray("added").toString());
    }

    @Test
    public void aDestroyedListStopsListening() {
        ActivityController<MainListActivity> list = Robolectric.buildActivity(MainListActivity.class).setup();
        // Setting up the list registers it as a sync listener.
        assertTrue(manager.listeners.contains(list.get()));

        list.pause().stop().destroy();

        // Destroy must remove it, so the manager holds no listener for a finished activity.
        assertFalse(manager.listeners.contains(list.get()));
    }

    @Test
    public void anErrorReplyIsReportedAndNothingIsApplied() {
        int id = create(0, "Unsent");
        // A token the server does not accept makes the reply an error.
        AppSettings.setUserToken("stale");

        manager.sync();
        // Asked for while the first sync runs, so it is queued, not started.
        manager.sync();
        assertTrue(Host.waitFor(() -> !manager.isSyncing()));

        // The message is the server's error text.
        assertEquals("Wrong user name or token", manager.syncMessage);
        assertEquals(1, errors);
        // The sync asked for during the failed one is not started by the error reply.
        assertFalse(manager.isSyncing());
        // Nothing from the failed sync is applied: no sid, the task still needs sync, and the last
        // sync time stays 0.
        assertEquals(0, stored(id, "sid"));
        assertEquals(1, stored(id, "needSync"));
        assertEquals(0, AppSettings.getLastSyncTime());
    }

    @Test
    public void aReplyWithoutTimestampIsRolledBack() throws Exception {
        int id = create(0, "Unsent");

        // Fed straight in, this reply would give the task sid 40 but carries no timestamp.
        manager.onSyncResponse(new JSONObject("{\"idsForNew\":[{\"id\":" + id + ",\"sid\":40}]}"));

        // The whole reply is rolled back with a transaction error: the row and the in-memory item
        // both keep sid 0 and `needSync` 1.
        assertEquals(GarrebexApp.getContext().getString(R.string.err_transaction_exception), manager.syncMessage);
        assertEquals(1, errors);
        assertEquals(0, stored(id, "sid"));
        assertEquals(1, stored(id, "needSync"));
        assertEquals(0, manager.getItemById(id).getInt("sid"));
    }
}
