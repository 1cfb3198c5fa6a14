/*
 * Keeps a to-do tree in three places at once: the local table named by AppSettings.getTodoKey(),
 * in-memory maps of JsonMap records, and a per-user priority map saved as a JSON preference. It
 * sends changes to the server through ApiClient. Editing methods such as markCompleted or
 * deleteItem change the cached records and then update the table inside a transaction. They flag
 * the row with needSync or needReorder (1, or 2 while a sync is in flight), shift priorities, and
 * call sync(). sync() posts the flagged rows, and onSyncResponse applies the reply through
 * applySyncResponse, which lowers the flags and merges server changes. When a step throws,
 * handleException rebuilds memory from the table.
 */
package com.garrebex.todo;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.garrebex.GarrebexApp;
import com.garrebex.R;
import com.garrebex.api.ApiClient;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.util.AppSettings;
import com.loopj.android.http.RequestParams;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class TodoSyncManager {
	/**
	 * Created lazily by getInstance, so every caller shares the same maps, flags and listeners.
	 */
	private static TodoSyncManager instance;

	public static TodoSyncManager getInstance() {
		if (instance == null)
			instance = new TodoSyncManager();
		return instance;
	}

	/**
	 * When set, sync() returns before doing anything, so changes stay flagged in the table until a
	 * later sync.
	 */
	public boolean syncDisabled = false;

	public ApiClient apiClient;
	protected TodoDatabase database;
	/**
	 * Receives onRecord, onDataChanged, onSyncStarted, onError and onFinish calls; it is iterated
	 * directly, so it should not change while a notification loop runs.
	 */
	protected List listeners;
	/**
	 * True from the moment a request is sent until applySyncResponse runs; while it is true, edits
	 * flag rows with 2 instead of 1.
	 */
	boolean syncing = false;
	/**
	 * Set when sync() is called during a running sync; onSyncResponse then starts one more sync
	 * after a successful reply.
	 */
	private boolean syncQueued = false;

	/**
	 * Text for the user after a failed or partly failed sync; applySyncResponse appends to it, so
	 * sync() clears it before each request.
	 */
	public String syncMessage;

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * The whole map is written as one JSON string under a key that includes the user id, so each
	 * user keeps separate priorities.
	 */
	public void savePriorities() {
		JsonMap priorities = this.getPriorities();
		AppSettings.putStringPref("priorities_" + AppSettings.getUserId(), priorities.toJsonObject().toString());
	}

	/**
	 * Ids with no entry rank 0, which the rest of the class treats as having no place in the
	 * ordering.
	 */
	public int getPriority(int id) {
		JsonMap priorities = this.getPriorities();
		return priorities.containsKey(String.valueOf(id)) ? priorities.getInt(String.valueOf(id)) : 0;
	}

	/**
	 * Loaded on first use by getPriorities and changed in place by shiftPriorities; nothing is
	 * persisted until savePriorities runs, and clearAll drops it so the next user's key is read.
	 */
	protected JsonMap priorityCache;

	/**
	 * Reads the preference only once, with "{}" as the default when none is stored, and later
	 * calls return the same cached map.
	 */
	public JsonMap getPriorities() {
		if (priorityCache == null) {
			String strPriorities = AppSettings.getStringPref("priorities_" + AppSettings.getUserId(), "{}");

			try {
				priorityCache = JsonMap.parse(strPriorities);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return priorityCache;
	}

	/**
	 * Maps a parent's local id to the ordered list of its child records; top-level items sit under
	 * 0.
	 */
	protected Map childrenByParent;

	/**
	 * Maps a server id (sid) to the local row id; remapNegativePids and applySyncResponse use it
	 * to translate server references.
	 */
	protected Map sidToId;

	/**
	 * Maps local id to record; while an unsaved new item exists, it is stored under -1.
	 */
	protected Map itemsById;

	// 刷新本地todo
	public void reloadFromDatabase() {
		// Only the selected columns become record fields; "priority" is added afterwards by
		// assignPriorities, because it lives in preferences rather than in the table.
		database.reset();
		database.sql = String
				.format("select id, sid, summary, state, creator, owner, color, pid , alarm, eventid from %s where state<>?",
						AppSettings.getTodoKey());
		// Deleted rows stay in the table until the server confirms them, so they are filtered out
		// here.
		database.addArg(TaskState.DELETED);

		JsonArrayList items = database.query();
		assignPriorities(items);

		// Sorting before grouping means each parent's children list keeps this order: open state
		// first (lower state value), then highest priority first within a state.
		Collections.sort(items, TodoSyncManager::compareByState);

		childrenByParent.clear();
		sidToId.clear();
		itemsById.clear();

		// All three maps are rebuilt from the same records, so a record reached through itemsById
		// is the same object as the one in its parent's list.
		for (JsonMap record : (Iterable<JsonMap>) items) {
			int pid = record.getInt("pid");
			this.getOrCreateChildren(pid).add(record);
			itemsById.put(record.getInt("id"), record);
			sidToId.put(record.getInt("sid"), record.getInt("id"));
		}

	}

	/**
	 * The unsaved placeholder from addNewItem; createItem and clearAll set it back to null.
	 */
	protected JsonMap newItem = null;

	// 获取指定位置子项
	public JsonMap getChildAt(int location, int pid) {
		return (JsonMap) getChildren(pid).get(location);
	}

	public JsonMap getItemById(int localId) {
		return (JsonMap) itemsById.get(localId);
	}

	protected TodoSyncManager() {
		this.apiClient = new ApiClient();
		this.database = TodoDatabase.getInstance();
		childrenByParent = new HashMap();
		this.sidToId = new HashMap();
		this.itemsById = new HashMap();
		listeners = new ArrayList();
	}

	// 添加记录
	public void addNewItem(int pid, int color) {
		// A placeholder with id and sid -1 that exists only in memory until createItem inserts it.
		JsonMap record = new JsonMap();
		record.put("summary", "");
		record.put("creator", "");
		record.put("owner", "");
		record.put("pid", pid);
		record.put("dbId", -1);
		record.put("sid", -1);
		record.put("color", color);
		record.put("id", -1);
		record.put("state", TaskState.OPEN);
		record.put("alarm", 0);
		record.put("eventid", 0);

		newItem = record;

		// It goes in at position 0 because createItem reads the record at getChildAt(0, pid).
		this.getChildren(pid).add(0, record);
		itemsById.put(-1, record);
	}

	public JsonArrayList getChildren(int pid) {
		return this.getOrCreateChildren(pid);
	}

	/**
	 * Missing lists are created and stored, so callers never get null, and asking about a leaf
	 * adds an empty entry to childrenByParent.
	 */
	public JsonArrayList getOrCreateChildren(int pid) {
		JsonArrayList children = (JsonArrayList) childrenByParent.get(pid);
		if (children == null) {
			children = new JsonArrayList();
			childrenByParent.put(pid, children);
		}
		return children;
	}

	/**
	 * Only the in-memory order changes; reorderItem is what persists the move and adjusts
	 * priorities.
	 */
	public void moveItem(final int fromPosition, final int toPosition,
			final int pid) {
		JsonMap fromItem = getChildAt(fromPosition, pid);
		JsonArrayList children = this.getChildren(pid);
		children.remove(fromPosition);
		children.add(toPosition, fromItem);
	}

	/**
	 * 将记录priority设置为同级记录中的最高优先级
	 * 
	 * @param localId
	 *            记录的本地id
	 */
	public void markNeedReorder(final int localId) {
		// Flags the row for reordering, then raises its priority to the highest among its
		// siblings. For example, with siblings at 2, 5 and 3 and the item at 3, the target is 5:
		// shiftPriorities lowers the 5 to 4 and gives the item 5.
		database.database.beginTransaction();
		try {
			database.reset();
			database.selection = "id=?";
			database.addArg(localId);
			// A flag of 2 survives the decrement done when the in-flight sync returns, so the row
			// is still sent by the next sync.
			database.put("needReorder", isSyncing() ? 2 : 1);
			database.updateRecord(AppSettings.getTodoKey());

			JsonArrayList childItems = this.getOrCreateChildren(this
					.getItemById(localId).getInt("pid"));
			// Starts from the item's own priority, so the result is never lower than where it
			// already is.
			int maxPriority = this.getPriority(localId);
            for (JsonMap childItem : (Iterable<JsonMap>) childItems) {
				int id = childItem.getInt("id");
				maxPriority = Math.max(this.getPriority(id), maxPriority);
			}
			shiftPriorities(localId, maxPriority);
			savePriorities();
			database.database.setTransactionSuccessful();
		} catch (Exception e) {
			handleException(e);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	/**
	 * Returns Integer.MAX_VALUE when no item is open; markCompleted then leaves the priority alone
	 * because nothing is smaller.
	 */
	public int getMinActivePriority() {
		int minPriority = Integer.MAX_VALUE;
        Collection<JsonMap> items = itemsById.values();
        for (JsonMap item:items) {
			int id = item.getInt("id");
			minPriority = item.getInt("state") == TaskState.OPEN ? Math.min(
					this.getPriority(id), minPriority) : minPriority;
		}
		return minPriority;
	}

	/**
	 * Returns 0 when nothing is completed.
	 */
	public int getMaxCompletedPriority() {
		int maxPriority = 0;

        for (JsonMap item:(Collection<JsonMap>)itemsById.values()){
			int id  = item.getInt("id");
			maxPriority = item.getInt("state") == TaskState.COMPLETED ? Math.max(this.getPriority(id), maxPriority) : maxPriority;
		}

		return maxPriority;
	}


	// 响应用户拖拽事件
	public void reorderItem(final int fromPosition, final int toPosition,
			final int pid) {

		// Treats the record now at toPosition as the moved item, so the children list must already
		// be in its new order, as moveItem leaves it. The neighbour used as the target is the one
		// just before it when moving down and just after it when moving up.
		if (fromPosition == toPosition)
			return;

		database.database.beginTransaction();

		try {

			JsonArrayList children = this.getOrCreateChildren(pid);
			JsonMap fromItem = (JsonMap) children.get(toPosition);
			JsonMap toItem = (JsonMap) children
					.get(toPosition + (fromPosition < toPosition ? -1 : 1));
			int fromId = fromItem.getInt("id");
			int toId = toItem.getInt("id");
			int fromState = fromItem.getInt("state");
			int toState = toItem.getInt("state");
			database.reset();
			database.selection = "id=?";
			database.addArg(fromId);
			// Reads the pid stored in the table before any update; it does not change what
			// follows.
			int fromPid = (Integer) (database.queryValue("pid",
					AppSettings.getTodoKey()));

			// Dropping an item beside one of a different state gives it that state, for example
			// when it is dragged into the completed group. The row also takes the given pid and is
			// flagged for sync.
			if (fromState != toState) {
				fromItem.put("state", toState);
				database.reset();
				database.selection = "id=?";
				database.addArg(fromId);
				database.put("state", toState);
				database.put("pid", pid);
				database.put("needSync", isSyncing() ? 2 : 1);
				database.updateRecord(AppSettings.getTodoKey());

			}

			// Always flagged for reorder, even when the state is unchanged, because the priority
			// changes below.
			database.reset();
			database.selection = "id=?";
			database.addArg(fromId);

			database.put("needReorder", isSyncing() ? 2 : 1);
			database.updateRecord(AppSettings.getTodoKey());

			// The moved item takes the neighbour's priority, and shiftPriorities moves the items
			// in between by one place.
			this.shiftPriorities(fromId, this.getPriority(toId));
			this.savePriorities();

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	/**
	 * Keeps the ranks dense by moving everything between the old and new rank by one. Example:
	 * with a=1, b=2, c=3, moving c to 1 raises the values in [1,3) to give a=2, b=3, then sets
	 * c=1. Rank 0 means unranked: moving to 0 closes the gap above, and moving from 0 opens one at
	 * the target. The moved id's own value never matches its range test, so only the final put
	 * changes it.
	 */
	public void shiftPriorities(int fromId, int toPriority) {
		JsonMap priorities = this.getPriorities();
		int fromPriority = priorities.optInt(String.valueOf(fromId), 0);
		if (toPriority == fromPriority)
			return;
		// This branch must come before the toPriority < fromPriority case, which would otherwise
		// also match when toPriority is 0.
		if (toPriority == 0 && fromPriority > 0) {
            for (Object oKey: priorities.keySet()) {
				String key = (String) oKey;
				int value = priorities.getInt(key);
				if (value > fromPriority) {
					priorities.put(key, --value);
				}
			}
		} else if (toPriority > 0 && fromPriority == 0) {
            // The item is entering the ordering. Everything at or above the target moves up to
            // make room.
            for (Object oKey:priorities.keySet()) {
				String key = (String) oKey;
				int value = priorities.getInt(key);
				if (value >= toPriority) {
					priorities.put(key, ++value);
				}
			}
		} else if (toPriority < fromPriority) {
            // The item is moving to a lower number. Items from the target up to just below its old
            // rank move up by one.
            for (Object oKey:priorities.keySet()) {
				String key = (String) oKey;
				int value = priorities.getInt(key);
				if (value >= toPriority && value < fromPriority) {
					priorities.put(key, ++value);
				}
			}

		} else if (toPriority > fromPriority) {
            // The item is moving to a higher number. Items just above its old rank up to the
            // target move down by one.
            for (Object oKey:priorities.keySet()) {
				String key = (String) oKey;
				int value = priorities.getInt(key);
				if (value > fromPriority && value <= toPriority) {
					priorities.put(key, --value);
				}
			}

		}

		// The entry stays in the map even when set to 0.
		priorities.put(String.valueOf(fromId), toPriority);
	}

	/**
	 * Resolves the server id through the table rather than sidToId, so it also finds rows inserted
	 * earlier in the same response. It only changes the cached map; the caller must call
	 * savePriorities.
	 */
	public void setPriorityBySid(int sid, int toPriority) {
		database.reset();
		database.selection = "sid=?";
		database.addArg(sid);
		Object oId = database.queryValue("id", AppSettings.getTodoKey());
		if (oId == null) {
			Timber.w("Cannot find sid=" + sid);
		} else {
			int id = (Integer) oId;
			shiftPriorities(id, toPriority);
		}
	}

	public void setSummary(int id, String summary) {
		JsonMap record = this.getItemById(id);
		record.put("summary", summary);
	}

	/**
	 * Sends onRecord with false for pid and every descendant; despite its name, it does not remove
	 * anything.
	 */
	public void notifyChildrenRemoved(int pid) {
		JsonArrayList children = collectSubtree(pid);
		for (Object oListener : listeners) {
			Listener listener = (Listener) oListener;

            for (Object oChild:children){
				JsonMap record = (JsonMap)oChild;
				int id = record.getInt("id");
				listener.onRecord(record,0, false);
			}
		}
	}

	public void deleteItem(int position, int pid) {
		JsonMap record = getChildAt(position, pid);
		int id = record.getInt("id");
		// A negative id can only be the unsaved placeholder from addNewItem, so it is only dropped
		// from memory and nothing reaches the table or server.
		if (id < 0) {
			this.getOrCreateChildren(record.getInt("pid")).remove(record);
			// Also discards any children list created under -1 while the placeholder existed.
			childrenByParent.remove(-1);
			itemsById.remove(-1);
		} else {
			JsonArrayList children = collectSubtree(id);

			database.database.beginTransaction();

			try {
				// The rows are not deleted here: they get state DELETED and a needSync flag, and
				// applySyncResponse removes them once a sync has carried the deletion.
				if (children.size() > 0) {
					database.reset();

					List<String> sqlSids = new ArrayList();

                    for (Object oChild:children){
						JsonMap child = (JsonMap)oChild;
						int childId = child.getInt("id");

						// Builds one placeholder per id, so three ids give "id in (?,?,?) " with
						// the ids bound in the same order.
						sqlSids.add("?");
						database.addArg(childId);
						Timber.d("id=" + childId + ",text="
								+ child.getString("summary"));
					}
					String sqlSid = "id in (" + TextUtils.join(",", sqlSids)
							+ ") ";
					database.selection = sqlSid;
					database.put("deleteDate",
							AppSettings.getSecondsSince2010());
					database.put("state", TaskState.DELETED);
					database.put("needSync", isSyncing() ? 2 : 1);
					database.updateRecord(AppSettings.getTodoKey());
                    for (Object oChild:children){
						JsonMap child = (JsonMap)oChild;
						int childId = child.getInt("id");
						// Taking each deleted item out of the ranking closes its gap, so the
						// remaining priorities stay dense.
						this.shiftPriorities(childId, 0);
						for (Object oListener : listeners) {
							Listener listener = (Listener) oListener;
							listener.onRecord(child, 0, false);
						}
						this.getOrCreateChildren(child.getInt("pid")).remove(
								child);
						itemsById.remove(childId);
					}

					this.savePriorities();
				}

				database.database.setTransactionSuccessful();
			} catch (Exception ex) {
				Crashlytics.logException(ex);
				handleException(ex);
			} finally {
				database.database.endTransaction();
			}

			this.sync();
		}

	}

	/**
	 * Shared result buffer for collectSubtree. Each call clears it, so a returned list is only
	 * valid until the next collect.
	 */
	private JsonArrayList tempList = new JsonArrayList();

	/**
	 * Returns the item and all its descendants in depth-first pre-order, parent before children.
	 */
	private JsonArrayList collectSubtree(int id) {
		tempList.clear();
		this.collectSubtreeInto(id);

		return tempList;
	}

	private void collectSubtreeInto(int id) {
		JsonArrayList children = this.getOrCreateChildren(id);

		// Id 0 is the root of the tree and has no record, so only its descendants are added.
		if (id != 0)
			tempList.add(itemsById.get(id));

        for (Object oChild:children){
			JsonMap child = (JsonMap)oChild;
			this.collectSubtreeInto(child.getInt("id"));
		}
	}

	public int createItem(int pid) {
		int id = 0;
		database.database.beginTransaction();
		try {
			// Saves the placeholder that addNewItem put first in this parent's list, using the
			// summary and fields edited on it.
			JsonMap record = getChildAt(0,pid);
			
			database.reset();
			database.put("summary", record.getString("summary"));
			database.put("color", record.optInt("color", 0));
			database.put("alarm", record.optInt("alarm", 0));
			database.put("createDate", AppSettings.getSecondsSince2010());
			database.put("state", TaskState.OPEN);
			// A sid of 0 marks a row the server has not seen yet; sync() sends such rows as
			// "added", and the reply's idsForNew gives them their real sid.
			database.put("sid", 0);
			database.put("pid", pid);
			database.put("needSync", isSyncing() ? 2 : 1);
			database.put("needReorder", 0);
			id = database.insertRecord(AppSettings.getTodoKey());
			
			record.put("id",id);
			itemsById.put(id, record);
			itemsById.remove(-1);
			
			JsonMap priorities = this.getPriorities();
			// The new item gets one more than the highest stored priority, which puts it at the
			// top of its state group.
			priorities.put(String.valueOf(id),this.getNextPriority());
			this.savePriorities();

			for (Object oListener : listeners) {
				Listener listener = (Listener) oListener;
				listener.onRecord(record,id, true);
			}

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		newItem = null;

		this.sync();

		return id;
	}

	// 将缓存中的记录写回数据库
	public void updateItem(int id) {
		// Writes the editable fields of the cached record back to the row and flags it for sync;
		// the record must already be in itemsById.
		database.database.beginTransaction();
		try {
			JsonMap record = (JsonMap) itemsById.get(id);

			database.reset();
			database.selection = "id=?";
			database.addArg(id);
			database.put("summary", record.getString("summary"));
			database.put("color", record.getInt("color"));
			database.put("alarm", record.getInt("alarm"));
			database.put("state", record.getInt("state"));
			database.put("pid", record.getInt("pid"));
			database.put("needSync", isSyncing() ? 2 : 1);
			database.updateRecord(AppSettings.getTodoKey());

			for (Object oListener : listeners) {
				Listener listener = (Listener) oListener;
				listener.onRecord(record, 0, true);
			}

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	public void setEventId(int id, long eventId) {
		database.database.beginTransaction();
		try {
			database.reset();
			database.selection = "id=?";
			database.addArg(id);
			database.put("eventid", eventId);
			database.updateRecord(AppSettings.getTodoKey());

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}
	}

	public long getEventId(int id) {
		database.reset();
		database.selection = "id=?";
		database.addArg(id);
		return ((Integer) database.queryValue("eventid",
				AppSettings.getTodoKey())).intValue();
	}

	// 获取下一个可用的优先级
	protected int getNextPriority() {
		// Returns max + 1 over all stored priorities, or 1 when the map is empty.
		JsonMap priorities = this.getPriorities();

		int maxPriority = 0;
		for (Object o : priorities.keySet()) {
			String key = (String) o;
			int priority = priorities.getInt(key);
			maxPriority = maxPriority >= priority ? maxPriority : priority;
		}

		return maxPriority + 1;
	}

    // 获取直接子节点数目
	public int countChildren(int pid) {
		JsonArrayList children = this.getChildren(pid);
		return children.size();
	}

	public int countDirectChildren(int pid) {
		JsonArrayList children = this.getOrCreateChildren(pid);
		return children.size();
	}

	// 计算所有后代节点数目（including 孙子之类的v)
	public int countDescendants(int id) {
		// Counts children, grandchildren and so on recursively, without counting the item itself.
		int n = 0;

		JsonArrayList children = this.getOrCreateChildren(id);

		n += children.size();
        for (Object oChild:children){
			JsonMap child = (JsonMap) oChild;
			n += this.countDescendants(child.getInt("id"));
		}

		return n;
	}

	// 返回当前条目下子节点中，所有状态为正在进行中的计划
	public int countActiveChildren(int id) {
		int n = 0;

		JsonArrayList children = this.getOrCreateChildren(id);

        for (Object oChild: children) {
			JsonMap child = (JsonMap) oChild;
			n = child.getInt("state") == TaskState.OPEN ? n + 1 : n;
		}

		return n;
	}

	// GET A NEW START
	public void clearAll() {
		// Resets only the memory and sync-queue state; the table, stored preferences and the
		// syncing flag are kept.
		newItem = null;
		syncQueued = false;

		childrenByParent.clear();
		sidToId.clear();
		itemsById.clear();
		if (priorityCache != null) {
			priorityCache.clear();
			priorityCache = null;
		}

	}

    // 标记已完成
	public void markCompleted(final int id) {
		database.database.beginTransaction();

		try {
			JsonMap record = this.getItemById(id);
			record.put("state", TaskState.COMPLETED);

			database.reset();
			database.selection = "id=?";
			database.addArg(id);
			database.put("state", TaskState.COMPLETED);
			database.put("needSync", isSyncing() ? 2 : 1);
			database.put("needReorder", isSyncing() ? 2 : 1);
			database.put("completeDate",
					AppSettings.getSecondsSince2010());

			database.updateRecord(AppSettings.getTodoKey());

			// Listeners hear about the completed item and all its descendants, in depth-first
			// order.
			notifyChildrenRemoved(id);

			// A completed item moves to the lowest priority held by an open item; the lowest open
			// item already sits there.
			int minPriority = this.getMinActivePriority();

			if (minPriority < this.getPriority(id))
				this.shiftPriorities(id, minPriority);
			this.savePriorities();

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	public void reopenItem(final int id) {
		database.database.beginTransaction();

		try {
			JsonMap record = this.getItemById(id);

			record.put("state", TaskState.OPEN);
			database.reset();
			database.selection = "id=?";
			database.addArg(id);
			database.put("state", TaskState.OPEN);
			database.put("needSync", isSyncing() ? 2 : 1);
			database.put("needReorder", isSyncing() ? 2 : 1);
			database.updateRecord(AppSettings.getTodoKey());

			this.notifyChildrenUpdated(id);

			// A reopened item moves up to the highest priority among completed items, if that is
			// above its own; with nothing completed, the value is 0 and nothing moves.
			int maxPriority = this.getMaxCompletedPriority();

			if (maxPriority > this.getPriority(id))
				this.shiftPriorities(id, maxPriority);
			this.savePriorities();

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	public void notifyChildrenUpdated(int pid) {
		JsonArrayList children = collectSubtree(pid);

		for (Object oListener : listeners) {
			Listener listener = (Listener) oListener;

            for (Object oChild:children){
				JsonMap record = (JsonMap)oChild;
				int id = record.getInt("id");
				listener.onRecord(record,0, true);
			}
		}
	}

	public void archiveCompleted() {
		database.database.beginTransaction();

		try {
			database.reset();
			database.selection = "state=?";
			database.addArg(TaskState.COMPLETED);
			database.put("state", TaskState.DELETED);
			database.put("needSync", isSyncing() ? 2 : 1);
			database.updateRecord(AppSettings.getTodoKey());

            // The table rows are already marked DELETED, but the cached records still say
            // COMPLETED, which is how the loop finds the items to unrank.
            Collection<JsonMap> items = this.itemsById.values();
            for (JsonMap item: items){
				int id = item.getInt("id");
				if (item.getInt("state") == TaskState.COMPLETED) {
					this.shiftPriorities(id, 0);
				}
			}
			this.savePriorities();

			for (Object oListener : listeners) {
				Listener listener = (Listener) oListener;
				listener.onDataChanged();
			}

			database.database.setTransactionSuccessful();
		} catch (Exception ex) {
			handleException(ex);
		} finally {
			database.database.endTransaction();
		}

		this.sync();
	}

	/**
	 * Rows that came from the server store their parent as the negative of the parent's sid. Once
	 * that sid is known locally, the pid is rewritten to the local id; for example pid -42 with
	 * sidToId 42→7 becomes 7. Parents not yet known stay negative until a later sync.
	 */
	protected void remapNegativePids() {
		database.reset();
		database.sql = String.format(
				"select distinct pid from %s where pid < 0",
				AppSettings.getTodoKey());

		JsonArrayList pidsToMap = database.query();

		String tableName = AppSettings.getTodoKey();
		for (Object oPid : pidsToMap) {
			JsonMap row = (JsonMap) oPid;
			// The stored negative value is still used as the selection argument below, so every
			// row with that pid is rewritten together.
			int logicalPid = Math.abs(row.optInt("pid", 0));
			if (sidToId.containsKey(logicalPid)) {
				int newPid = (Integer) sidToId.get(logicalPid);
				database.reset();
				database.selection = "pid=?";
				database.addArg(row.getInt("pid"));
				database.put("pid", newPid);
				database.updateRecord(tableName);
			}
		}
	}

	public void assignPriorities(JsonArrayList items) {
        for (Object oItem: items) {
			JsonMap item = (JsonMap) oItem;
			int id = item.getInt("id");
			item.put("priority", this.getPriority(id));
		}
	}

	/**
	 * The checks run in order: disabled, then no network (listeners get onError), then guest, then
	 * already running (the call is only queued). Only after all of them is a request built.
	 */
	public void sync() {
		if (this.syncDisabled)
			return;

		if (!AppSettings.isNetworkAvailable()) {
			syncMessage = GarrebexApp.getContext().getString(
					R.string.sync_network_not_connected);
			Timber.i("Network not connected, sync aborted");

			for (Object oListener : listeners) {
				Listener listener = (Listener) oListener;
				listener.onError();
			}
			return;
		}

		Timber.i("Starting syncing: " + syncing);
		if (AppSettings.isGuest()) {
			Timber.i("Guest tries to sync: do nothing");
			return;
		}

		if (syncing) {
			syncQueued = true;

			return;
		}

		this.syncMessage = "";

		for (Object oListener : listeners) {
			Listener listener = (Listener) oListener;
			listener.onSyncStarted();
		}

		Timber.i("started syncing");
		// Set before the request goes out, so edits made while waiting flag rows with 2 and are
		// left for the next sync.
		syncing = true;
		RequestParams params = new RequestParams();

		JsonMap jsonParam = new JsonMap();

		jsonParam.put("lastSyncTime", AppSettings.getLastSyncTime());

		JsonArrayList added = new JsonArrayList();
		JsonArrayList updated = new JsonArrayList();
		JsonArrayList reordered = new JsonArrayList();

		// Only rows flagged 1 are sent; rows flagged 2 during the previous request drop to 1 when
		// its reply arrives and are picked up then.
		database.reset();
		database.sql = String
				.format("select id, sid, summary, color, state, needSync, needReorder, pid, alarm  from %s where needSync=1 or needReorder = 1",
						AppSettings.getTodoKey());

		JsonArrayList items = database.query();
		this.assignPriorities(items);
		// Sent in ascending priority order.
		Collections.sort(items, TodoSyncManager::compareByPriority);

        for (Object oItem:items){
			JsonMap record = (JsonMap)oItem;
			int state = record.getInt("state");
			int sid = record.getInt("sid");

			int priority = record.getInt("priority");
			int needSync = record.getInt("needSync");
			int needReorder = record.getInt("needReorder");
			int pid = record.getInt("pid");

			record.remove("needSync");
			record.remove("needReorder");

			// a parent already known to the server is posted by its sid,
			// a local-only parent by its negative local id so the server
			// can link them up
			if (pid > 0) {
				JsonMap pidRecord = this.getItemById(pid);
				if (pidRecord != null)
					pid = pidRecord.getInt("sid");
				if (pid <= 0)
					pid = -record.getInt("pid");
			}
			record.put("pid", pid);

			// Rows never seen by the server go only into "added", whatever their flags. Known rows
			// can appear in both "updated" and "reordered".
			if (sid == 0) {
				added.add(record);
			} else {

				if (needSync > 0) {
					// For deleted rows, summary and priority are left out of the update entry.
					if (state == TaskState.DELETED) {
						record.remove("summary");
						record.remove("priority");

					}
					updated.add(record);
				}

				if (needReorder > 0) {
					JsonMap itemOrder = new JsonMap();
					itemOrder.put("sid", sid);
					itemOrder.put("priority", priority);

					reordered.add(itemOrder);
				}
			}
		}

		if (added.size() > 0)
			jsonParam.put("added", added);

		if (updated.size() > 0)
			jsonParam.put("updated", updated);

		// The key is spelled as it stands here; applySyncResponse reads the reply's list under the
		// same key.
		if (reordered.size() > 0)
			jsonParam.put("reorderred", reordered);

		params.put("un", AppSettings.getUserName());
		params.put("ut", AppSettings.getUserToken());
		params.put("jsonData", jsonParam.toJsonObject().toString());

		Timber.i("Syncing to server: " + jsonParam.toJsonObject().toString());

		apiClient.sync(params, new RequestCallback(this));

	}

	/**
	 * Ascending by priority; subtraction is used as the comparison result.
	 */
	static int compareByPriority(Object objLeft, Object objRight) {
		JsonMap record1 = (JsonMap) objLeft;
		JsonMap record2 = (JsonMap) objRight;

		return record1.getInt("priority") - record2.getInt("priority");
	}

	static int compareByState(Object objLeft, Object objRight) {
		JsonMap record1 = (JsonMap) objLeft;
		JsonMap record2 = (JsonMap) objRight;

		int state1 = record1.getInt("state");
		int state2 = record2.getInt("state");

		int p1 = record1.getInt("priority");
		int p2 = record2.getInt("priority");

		// Different states sort by ascending state value; within one state, the higher priority
		// comes first.
		return state1 == state2 ? p2 - p1 : state1 - state2;
	}

	static int compareByPriorityOrder(Object objLeft, Object objRight) {

		JsonMap record1 = (JsonMap) objLeft;
		JsonMap record2 = (JsonMap) objRight;

		return record1.getInt("priority") - record2.getInt("priority");
	}

	/**
	 * Called by onSyncResponse inside a database transaction. The steps run in a fixed order:
	 * purge confirmed deletions, lower the flags, store new sids, insert and update server rows,
	 * remap parents, apply the server order, then delete rows and handle per-item results.
	 */
	protected void applySyncResponse(JsonMap responseJson) {
		String tableName = AppSettings.getTodoKey();
		TodoDatabase db = TodoDatabase.getInstance();

		// Cleared first, so anything flagged from here on uses 1 and a queued sync can start once
		// this returns.
		syncing = false;

		JsonArrayList added = responseJson.optArray("added",
				new JsonArrayList());

		JsonArrayList updated = responseJson.optArray("updated",
				new JsonArrayList());

		JsonArrayList reordered = responseJson.optArray("reorderred",
				new JsonArrayList());

		JsonArrayList deleted = responseJson.optArray("deleted",
				new JsonArrayList());

		// Deleted rows flagged 0 or 1 were carried by this sync and are removed. A row deleted
		// during the request has 2 and stays for the next sync.
		db.reset();
		db.selection = "state=? and needSync<=1";
		db.addArg(TaskState.DELETED);
		db.deleteRecord(tableName);

		// A flag of 1 (sent) becomes 0; a flag of 2 (set during the request) becomes 1, so the
		// next sync sends it.
		db.reset();
		db.sql = String.format("update %s set needSync=needSync-1 "
				+ "where needSync > 0", tableName);
		db.execute();

		db.reset();
		db.sql = String.format("update %s set needReorder=needReorder-1 "
				+ "where needReorder > 0", tableName);
		db.execute();

		// Pairs each local id sent as "added" with the sid the server assigned.
		JsonArrayList idsForNew = responseJson.optArray("idsForNew", null);

		if (idsForNew != null) {
            for (Object oResult:idsForNew){
				JsonMap result = (JsonMap)oResult;
				int localId = result.getInt("id");
				int sid = result.getInt("sid");

				JsonMap record = this.getItemById(localId);
				// The server's sid for a row created here. Without the sidToId entry, later
				// updates and remapping for this row would not find it. A row deleted meanwhile is
				// no longer in memory, but its stored deletion is sent with this sid.
				if (record != null)
					record.put("sid", sid);

				db.reset();
				db.selection = "id=?";
				db.addArg(localId);

				db.put("sid", sid);
				db.updateRecord(tableName);

				sidToId.put(sid, localId);
			}
		}

		boolean shouldReload = false;

		// Server rows whose sid is not already in the table are inserted with clear flags and
		// ranked after all existing items, one number apart.
		if (added != null && added.size() > 0) {
			int nextPriority = this.getNextPriority();
			Timber.v("next priority is: " + nextPriority);
			// 加载本地已有的sid
			db.reset();
			db.sql = String.format("select sid from %s", tableName);
			JsonArrayList oldSids = db.query();
			Set knownSids = new HashSet();
			for (Object oRow : oldSids) {
				JsonMap row = (JsonMap) oRow;
				knownSids.add(row.getInt("sid"));
			}

			for (int i = 0, addedCount = added.size(); i < addedCount; ++i) {
				JsonMap addedItem = (JsonMap) added.get(i);
				int sid = addedItem.getInt("sid");
				if (!knownSids.contains(sid)) {
					db.reset();
					db.put("sid", sid);
					db.put("summary", addedItem.getString("summary"));
					db.put("color", addedItem.getInt("color"));
                    db.put("alarm", addedItem.getInt("alarm"));
					db.put("state", addedItem.getInt("state"));
					db.put("creator", addedItem.optString("creator", ""));
					db.put("owner", addedItem.optString("owner", ""));
					db.put("needSync", 0);
					db.put("needReorder", 0);
					// Stored as the negative of the server parent id until remapNegativePids can
					// translate it.
					db.put("pid", -addedItem.getInt("pid"));
					db.put("creator", addedItem.optString("creator", ""));
					int localId = db.insertRecord(AppSettings.getTodoKey());

					// Starts from rank 0, so this puts the row at nextPriority and then increments
					// it for the next insert.
					this.shiftPriorities(localId, nextPriority++);

					sidToId.put(sid, localId);

					// The server's priority is queued with the reorder list, so the reorder pass
					// below moves the row from its temporary rank to the server's position.
					JsonMap itemOrder = new JsonMap();
					itemOrder.put("sid", sid);
					itemOrder.put("priority", addedItem.getInt("priority"));

					reordered.add(itemOrder);

					for (Object oListener : listeners) {
						Listener listener = (Listener) oListener;
						listener.onRecord(addedItem, localId, true);
					}
				}
			}

			shouldReload = true;

		}

		if (updated != null && updated.size() > 0) {

			JsonArrayList toReloads = new JsonArrayList();
            for (Object oUpdate:updated){
				JsonMap updatedItem = (JsonMap)oUpdate;

				db.reset();
				db.selection = "sid=?";
				db.addArg(updatedItem.getInt("sid"));

				db.put("summary", updatedItem.getString("summary"));
				db.put("color", updatedItem.getInt("color"));
				db.put("alarm", updatedItem.getInt("alarm"));
				db.put("state", updatedItem.getInt("state"));
				db.put("creator", updatedItem.optString("creator", ""));
				db.put("owner", updatedItem.optString("owner", ""));
				db.put("pid", -updatedItem.getInt("pid"));

				// The row count tells whether this sid exists locally. Only then is the local id
				// put on the server record before it is passed to listeners.
				if (db.updateRecord(tableName) != 0) {
					// if update exists in client, refresh cached record
					int localId = (Integer) sidToId
							.get(updatedItem.getInt("sid"));
					if (localId > 0) {
						updatedItem.put("id", localId);

	                    for (Object oListener: listeners) {
							Listener listener = (Listener) oListener;
							listener.onRecord(updatedItem, 0,true);
						}
					}
				}

			}

			shouldReload = true;
		}

		if ((added != null && added.size() > 0)
				|| (updated != null && updated.size() > 0)) {
			// Runs after new rows and sids are stored, so parents that arrived in this same
			// response can be resolved.
			this.remapNegativePids();
		}

		if (reordered != null && reordered.size() > 0) {

			// If rows still wait to send their own order, or new rows are unsent, the server order
			// is applied but the affected rows are flagged again so the next sync posts the local
			// order back.
			db.reset();
			db.sql = String.format(
					"select id from %s where needReorder=1 or (needSync=1 and sid=0)",
					tableName);
			JsonArrayList needReorders = db.query();

			boolean reapply = needReorders.size() > 0;

			// Ascending order matters: each insert at priority p pushes items at p and above up by
			// one, and going low to high keeps earlier placements in place.
			Collections.sort(reordered, TodoSyncManager::compareByPriorityOrder);

            // Clearing every listed item first removes them from the ranking and closes the gaps,
            // so the second pass inserts into a dense sequence.
            for (Object oReorder:reordered){
				JsonMap itemOrder = (JsonMap)oReorder;
				this.setPriorityBySid(itemOrder.getInt("sid"), 0);
			}

            for (Object oReorder:reordered){
				JsonMap itemOrder = (JsonMap)oReorder;
				this.setPriorityBySid(itemOrder.getInt("sid"),
						itemOrder.getInt("priority"));

				if (reapply) {
					db.reset();
					db.selection = "sid=?";
					db.addArg(itemOrder.getInt("sid"));
					db.put("needReorder", 1);
					db.updateRecord(tableName);
				}
			}

			shouldReload = true;
		}

		// Saves the priority changes from the new rows and the reorder passes together.
		this.savePriorities();

		// The server sends these as plain sids, and their rows are removed from the table at once.
		if (deleted != null && deleted.size() > 0) {
            for (Object oSid: deleted) {
				int sid = (Integer)oSid;
				db.reset();
				db.selection = "sid=?";
				db.addArg(sid);
				db.deleteRecord(tableName);
			}

			shouldReload = true;
		}

		// Per-item results for assignments; each summary is read back from the table and split
		// into owner and text.
		JsonArrayList results = responseJson.optArray("results", null);
		if (results != null)
            for (Object oResults:results){
				JsonMap result = (JsonMap)oResults;
				String resultType = result.getString("result");
				int sid = result.getInt("sid");

				// get pure summary
				db.reset();
				db.selection = "sid=?";
				db.addArg(sid);
				String originSummary = db
						.queryValue("summary", AppSettings.getTodoKey())
						.toString();

				// For a summary like "@x1 buy milk", the owner is "x1" and the text is "buy milk".
				String[] ownerAndSummary = TodoSyncManager
						.splitOwnerSummary(originSummary);
				String owner = ownerAndSummary[0];
				String summary = ownerAndSummary[1];
				Timber.d(String.format(
						"%s pure summary='%s', owner='%s'", resultType,
						summary, owner));

				// A successful assignment stores the stripped text and the owner. assign_to_self
				// only strips the text. Failures and server errors add a message to syncMessage
				// without touching the row.
				if (resultType.equals("assign_success")) {
					db.reset();
					db.selection = "sid=?";
					db.addArg(sid);
					db.put("summary", summary);
					db.put("owner", owner);
					db.updateRecord(tableName);
					shouldReload = true;
				} else if (resultType.equals("assign_failed")) {
					syncMessage += GarrebexApp.getContext().getString(
							R.string.sync_user_not_exists, owner);
					Timber.e("Assgin failed: " + owner + " not exists");
				} else if (resultType.equals("assign_to_self")) {
					db.reset();
					db.selection = "sid=?";
					db.addArg(sid);
					db.put("summary", summary);
					db.updateRecord(tableName);
					shouldReload = true;
				} else if (resultType.equals("garrebex_error")) {
					syncMessage += GarrebexApp.getContext().getString(
							R.string.sync_server_error,
							result.getString("content"));
					Timber.e("Server error: " + result.getString("content"));
				}
			}

		// The server timestamp is stored after all changes, and the next request sends it as
		// lastSyncTime.
		AppSettings.setLastSyncTime(responseJson.getInt("timestamp"));

		// onFinish always fires; onDataChanged only fires if something that affects the displayed
		// tree was applied.
		for (Object oListener : listeners) {
			Listener listener = (Listener) oListener;
			listener.onFinish();
			if (shouldReload)
				listener.onDataChanged();
		}
	}

	public boolean isSyncing() {
		return this.syncing;
	}

	/**
	 * Called with the server's JSON reply. A non-empty "error" field is passed to listeners as an
	 * error and nothing is applied; otherwise the reply is applied in one transaction.
	 */
	protected void onSyncResponse(JSONObject json) {
		Timber.d("Sync result:" + json.toString());

		JsonMap responseJson = new JsonMap(json);

		// syncMessage becomes the error text, or "" when the reply has no error.
		this.syncMessage = responseJson.optString("error", "");

		if (!TextUtils.isEmpty(this.syncMessage)) {
			for (Object oListener : listeners) {
				Listener listener = (Listener) oListener;
				listener.onError();
			}

		} else {
			database.database.beginTransaction();
			try {
				this.applySyncResponse(responseJson);
				database.database.setTransactionSuccessful();
			} catch (Exception ex) {
				handleException(ex);
				this.syncMessage = GarrebexApp.getContext().getString(
						R.string.err_transaction_exception);

				for (Object oListener : listeners) {
					Listener listener = (Listener) oListener;
					listener.onError();
				}
			} finally {
				database.database.endTransaction();
			}

			// The queued sync starts only after the transaction has ended, and syncing is already
			// false, so it runs at once instead of queueing again.
			if (syncQueued) {
				Timber.d("Lazy sync needed");
				sync();
				syncQueued = false;
			}
		}
	}

	/**
	 * 分割owner与summary
	 * */
	public static String[] splitOwnerSummary(String origin) {
		// Returns {owner, text}. A summary of "@x1" alone gives owner "x1" and empty text; a
		// summary without a leading "@" gives an empty owner and the text unchanged.
		String summary = origin;
		String owner = "";
		if (summary.startsWith("@")) {
			String[] ownerAndRest = summary.substring(1).split(" ", 2);
			owner = ownerAndRest[0];
			summary = ownerAndRest.length == 2 ? ownerAndRest[1] : "";
		}
		return new String[] { owner, summary };
	}

	// 错误回滚
	private void handleException(Exception ex) {

		// Logs each stack frame on its own line before the exception text.
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement element : ex.getStackTrace())
			builder.append(element.toString() + "\n");

		Timber.i("\nStack:\n" + builder.toString());

		Timber.i("\nException:\n" + ex.toString());
		// Rebuilds the in-memory state from the database, because the cache was changed before the
		// transaction rolled back. The caller's transaction is rolled back first, so the reload reads
		// the restored rows; an empty one is begun for the caller's endTransaction to close.
		database.database.endTransaction();
		reloadFromDatabase();
		this.notifyChildrenUpdated(0);
		database.database.beginTransaction();

	}

}
