package com.garrebex;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.garrebex.api.ApiClient;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.Listener;
import com.garrebex.todo.TaskState;
import com.loopj.android.http.RequestParams;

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

/**
 * One shared instance is handed out by getInstance; the constructor is protected, so outside code
 * goes through that method.
 */
@SuppressLint("UseSparseArrays")
@SuppressWarnings("unchecked")
public class TodoManager {
	/**
	 * When true, sync() returns at once, so edited rows keep their flags in the table until a
	 * later sync.
	 */
	public boolean syncDisabled=false;
	/**
	 * Emptied when a sync starts, then set from the server's error field or the transaction
	 * failure text, or appended to with per-task result messages in applySyncData.
	 */
	public String syncError;
	
	/**
	 * Maps a parent's local id to the JsonArrayList of its child rows in display order; the root
	 * uses key 0, which collectRecursive treats as having no row of its own.
	 */
	protected Map childrenByParent;
	/**
	 * Filled by reloadTasks and by sync replies; fixParentSids reads it to turn stored parent sids
	 * into local ids.
	 */
	protected Map idBySid;
	/**
	 * Holds the same JsonMap objects as the child lists, so a change through one is seen through
	 * the other; key -1 holds the unsaved draft.
	 */
	protected Map tasksById;
	protected JsonMap draftTask;
	/**
	 * Loaded lazily from preferences; keys are local ids as strings, values are ranks, and a
	 * missing key reads as 0, meaning unranked. Higher ranks sort first within a state.
	 */
	protected JsonMap priorities;
	protected List listeners;
	/**
	 * True from the moment sync() sends a request until applySyncData starts. While it is set,
	 * edits write flag value 2 instead of 1.
	 */
	boolean syncing;
	/**
	 * Set when sync() is called during a running sync; handleSyncResult then starts exactly one
	 * more sync.
	 */
	private boolean syncPending;
	/**
	 * Reused by every collectSubtree call, which clears it first, so a caller must finish with one
	 * result before asking for another.
	 */
	private JsonArrayList tempList;
	protected TodoDbHelper db;
	
	public ApiClient syncClient;

	
	private static TodoManager instance;
	/**
	 * Creates the instance on the first call and returns the same one after that.
	 */
	public static TodoManager getInstance(){
		if(instance==null){
			instance=new TodoManager();
		}
		return instance;
	}
	
	protected TodoManager(){
		this.syncing=false;
		this.syncPending=false;
		this.childrenByParent=new HashMap();
		this.idBySid=new HashMap();
		this.tasksById=new HashMap();
		this.draftTask=null;
		this.priorities=null;
		this.listeners=new ArrayList();
		this.tempList=new JsonArrayList();
		this.syncClient=new ApiClient();
		this.db=TodoDbHelper.getInstance();
	}
	
	public void addListener(Listener listener){
		this.listeners.add(listener);
	}
	
	public void removeListener(Listener listener){
		this.listeners.remove(listener);
	}
	
	/**
	 * The key includes the user id, so each user keeps separate ranks in preferences.
	 */
	public void savePriorities(){
		String s=this.getPriorities().toJsonObject().toString();
		AppUtils.putString("priorities_"+AppUtils.getUserId(), s);
	}
	
	public int getPriority(int todoId){
		JsonMap priorities=this.getPriorities();
		if(priorities.containsKey(String.valueOf(todoId))){
			return priorities.getInt(String.valueOf(todoId));
		}else{
			return 0;
		}
	}
	
	/**
	 * A user with nothing stored gets "{}", an empty map. If parsing fails the trace is printed,
	 * null is returned, and the next call tries to load again.
	 */
	public JsonMap getPriorities(){
		if(this.priorities==null){
			String s=AppUtils.getString("priorities_"+AppUtils.getUserId(), "{}");
			try{
				priorities=JsonMap.parse(s);
			}catch(JSONException e){
				e.printStackTrace();
			};
		}
		return this.priorities;
	}
	
	/**
	 * Rebuilds all three maps from every row that is not DELETED. Each row gets its rank as a
	 * "priority" field and the rows are sorted before grouping, so every child list comes out in
	 * display order. For example, two rows with the same state and ranks 5 and 3 end up with 5
	 * first.
	 */
	protected void reloadTasks(){
		this.db.reset();
		this.db.query=String.format("select id, sid, summary, state, creator, owner, color, pid , alarm, eventid from %s where state<>?",AppUtils.getTodoTableName());
		this.db.addWhereArg(TaskState.DELETED);
		JsonArrayList rows=this.db.queryRows();
		this.assignPriorities(rows);
		Collections.sort(rows,TodoManager::compareByStateAndPriority);
		this.childrenByParent.clear();
		this.idBySid.clear();
		this.tasksById.clear();
		
		for(JsonMap row:(Iterable<JsonMap>)rows){
			this.getOrCreateChildren(row.getInt("pid")).add(row);
			this.tasksById.put(row.getInt("id"), row);
			this.idBySid.put(row.getInt("sid"), row.getInt("id"));
		}
		
	}
	
	/**
	 * Index 0 of a parent's list is the draft right after addNewTask.
	 */
	public JsonMap getTaskAt(int index,int parent){
		return (JsonMap)this.getChildren(parent).get(index);
	}
	
	public JsonMap getTaskById(int todoId){
		return (JsonMap)this.tasksById.get(todoId);
	}
	
	/**
	 * Builds a placeholder with id -1 and sid -1, puts it first in the parent's list and under key
	 * -1. Nothing reaches the table until createTask.
	 */
	public void addNewTask(int parent,int color){
		JsonMap todo=new JsonMap();
		todo.put("summary", "");
		todo.put("creator","");
		todo.put("owner","");
		todo.put("pid", parent);
		todo.put("dbId",-1);
		todo.put("sid",-1);
		todo.put("color",color);
		todo.put("id",-1);
		todo.put("state",TaskState.ACTIVE);
		todo.put("alarm",0);
		todo.put("eventid",0);
		
		this.draftTask=todo;
		this.getChildren(parent).add(0,todo);
		this.tasksById.put(-1, todo);
		
		
	}
	
	/**
	 * One more than the highest stored rank, so a new task sorts above all others. Ranks {3, 7}
	 * give 8; an empty map gives 1.
	 */
	protected int nextPriority(){
		JsonMap priorities=this.getPriorities();
		int max=0;
		for(String key:(Set<String>)priorities.keySet()){
			int priority=priorities.getInt(key);
			max=max < priority ? priority : max;
		}
		return max+1;
	}
	
	/**
	 * Expects the draft at index 0 of the parent's list, where addNewTask put it. The row is
	 * inserted with sid 0, which sync() reads as not yet known to the server. The draft's key -1
	 * is then replaced by the new id and the task gets the highest rank.
	 */
	public int createTask(int parent){
		int dbId=0;
		this.db.db.beginTransaction();
		try{
			JsonMap todo=this.getTaskAt(0, parent);
			this.db.reset();
			this.db.putValue("summary", todo.getString("summary")); 
			this.db.putValue("color", todo.optInt("color", 0));
			this.db.putValue("alarm", todo.optInt("alarm",0));
			this.db.putValue("createDate",AppUtils.getSecondsSince2010());
			this.db.putValue("state", TaskState.ACTIVE);
			this.db.putValue("sid",0);
			this.db.putValue("pid",parent);
			// applySyncData lowers every positive flag by one after a reply. A 2 written during a
			// running sync therefore becomes 1 and is sent in the next round, while a 1 becomes 0.
			this.db.putValue("needSync",this.isSyncing()?2:1);
			this.db.putValue("needReorder",0);
			
			
			dbId=this.db.insertRecord(AppUtils.getTodoTableName());
			todo.put("id", dbId);
			this.tasksById.put(dbId, todo);
			this.tasksById.remove(-1);
			JsonMap priorities=this.getPriorities();
			int priority=this.nextPriority();
			priorities.put(String.valueOf(dbId), priority);
			this.savePriorities();
			
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onRecord(todo,dbId,true);
			}

			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		// Runs after the finally block, so the draft reference is dropped even when the insert
		// failed.
		this.draftTask=null;
        this.sync();
		return dbId;
	}
	
	
	/**
	 * Copies the in-memory fields of the task to its row, so the caller changes the JsonMap first,
	 * for example through setSummary. An unknown id throws inside the try and ends in
	 * handleException.
	 */
	public void updateTask(int todoId){
		this.db.db.beginTransaction();
		try{
			JsonMap todo=(JsonMap)this.tasksById.get(todoId);
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(todoId);
			this.db.putValue("summary", todo.getString("summary"));
			this.db.putValue("color", todo.getInt("color"));
			this.db.putValue("alarm", todo.getInt("alarm"));
			this.db.putValue("state",todo.getInt("state"));
			this.db.putValue("pid",todo.getInt("pid"));
			
			this.db.putValue("needSync",this.isSyncing()?2:1);
			
			this.db.updateRecord(AppUtils.getTodoTableName());
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onRecord(todo,0,true);
			}
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		this.sync();
	}
	
	
	/**
	 * Writes only the eventid column in its own transaction. No sync flag is set, so this change
	 * alone is not sent to the server.
	 */
	public void setEventId(int dbid,long eventid){
		this.db.db.beginTransaction();
		try{
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(dbid);
			this.db.putValue("eventid", eventid);
			this.db.updateRecord(AppUtils.getTodoTableName());
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
	}
	/**
	 * Reads the value from the table rather than from the in-memory row, which does not load
	 * eventid after a local create.
	 */
	public long getEventId(int dbid){
		this.db.reset();
		this.db.whereClause="id=?";
		this.db.addWhereArg(dbid);
		Object v=this.db.selectValue("eventid",AppUtils.getTodoTableName());
		return (Integer)v;
	}
	
	
	
	/**
	 * A draft, with a negative id, is only taken out of memory. Otherwise the task and its whole
	 * subtree are marked DELETED in one UPDATE, lose their ranks and leave the in-memory maps.
	 */
	public void deleteTask(int index,int parent){
		JsonMap todo=this.getTaskAt(index, parent);
		int todoId=todo.getInt("id");
		if(todoId<0){
			this.getOrCreateChildren(todo.getInt("pid")).remove(todo);
			this.childrenByParent.remove(-1);
			this.tasksById.remove(-1);
			return;
		}
		JsonArrayList doomedTasks=this.collectSubtree(todoId);
		this.db.db.beginTransaction();
		try{
			if(doomedTasks.size()>0){
				this.db.reset();
				ArrayList ids=new ArrayList();
				for(JsonMap doomedTask:(Iterable<JsonMap>)doomedTasks){
					int doomedTaskId=doomedTask.getInt("id");
					// One placeholder per id, so three tasks give the clause "id in (?,?,?) ".
					ids.add("?");
					this.db.addWhereArg(doomedTaskId);
					Logger.verbose("id="+doomedTaskId+",text="+doomedTask.getString("summary"));
				}
				this.db.whereClause="id in ("+TextUtils.join(",",ids)+") ";
				this.db.putValue("deleteDate",AppUtils.getSecondsSince2010());
				this.db.putValue("state",TaskState.DELETED);
				this.db.putValue("needSync",this.isSyncing()?2:1);
				this.db.updateRecord(AppUtils.getTodoTableName());
				for(JsonMap doomedTask:(Iterable<JsonMap>)doomedTasks){
					int doomedId=doomedTask.getInt("id");
					// Passing 0 takes the task out of the ranking; every rank above its old one
					// drops by one, which keeps the remaining ranks without gaps.
					this.shiftPriorities(doomedId,0);
					for(Listener listener:(List<Listener>)this.listeners){
						listener.onRecord(doomedTask,0,false);
					}
					this.getOrCreateChildren(doomedTask.getInt("pid")).remove(doomedTask);
					this.tasksById.remove(doomedId);
				}
				this.savePriorities();
			}
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			Crashlytics.logException(e);
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		this.sync();
	}
	
	/**
	 * An unknown parent gets an empty list that is created and stored, so this never returns null.
	 */
	public JsonArrayList getChildren(int parent){
		return this.getOrCreateChildren(parent);
	}
	public JsonArrayList getOrCreateChildren(int parent){
		JsonArrayList result=(JsonArrayList)this.childrenByParent.get(parent);
		if(result==null){
			result=new JsonArrayList();
			this.childrenByParent.put(parent, result);
		}
		return result;
	}
	
	
	/**
	 * Changes only the in-memory list; ranks and the table stay as they were. With [A,B,C], moving
	 * 0 to 2 removes A to give [B,C] and inserts it at 2, giving [B,C,A].
	 */
	public void moveTask(int fromIndex,int toIndex,int parent){
		JsonMap todo=this.getTaskAt(fromIndex, parent);
		JsonArrayList children=this.getChildren(parent);
		children.remove(fromIndex);
		children.add(toIndex, todo);
		
	}
	
	
	/**
	 * Gives the task the highest rank among its siblings, itself included, and flags it for
	 * reorder. With sibling ranks 2, 5 and 9 and the task at 2, shiftPriorities(task, 9) drops 5
	 * to 4 and 9 to 8, and the task takes 9.
	 */
	public void resetPriority(int todoId){
		this.db.db.beginTransaction();
		try{
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(todoId);
			this.db.putValue("needReorder",this.isSyncing()?2:1);
			this.db.updateRecord(AppUtils.getTodoTableName());
			JsonMap task=this.getTaskById(todoId);
			JsonArrayList siblings=this.getOrCreateChildren(task.getInt("pid"));
			int maxPriority=this.getPriority(todoId);
			for(JsonMap sibling:(Iterable<JsonMap>)siblings){
				int priority=this.getPriority(sibling.getInt("id"));
				maxPriority=priority>maxPriority?priority:maxPriority;
			}
			this.shiftPriorities(todoId,maxPriority);
			this.savePriorities();
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		this.sync();
	}
	
	
	
	/**
	 * Lower state values come first; within a state, higher priority comes first. The ints are
	 * subtracted directly.
	 */
	static int compareByStateAndPriority(Object _left,Object _right){
		JsonMap left=(JsonMap)_left;
		JsonMap right=(JsonMap)_right;
		int state1=left.getInt("state");
		int state2=right.getInt("state");
		int priority1=left.getInt("priority");
		int priority2=right.getInt("priority");
		return (state1!=state2)?(state1-state2):(priority2-priority1);
	}
	
	/**
	 * Returns Integer.MAX_VALUE when no task is ACTIVE; an unranked active task pulls the result
	 * down to 0.
	 */
	public int getMinActivePriority(){
		int minPriority=Integer.MAX_VALUE;
		for(JsonMap task:(Collection<JsonMap>)this.tasksById.values()){
			int id=task.getInt("id");
			minPriority=task.getInt("state")==TaskState.ACTIVE?Math.min(this.getPriority(id),minPriority):minPriority;
		}
		return minPriority;
	}
	
	/**
	 * Returns 0 when no task is COMPLETED.
	 */
	public int getMaxDonePriority(){
		int maxPriority=0;
		for(JsonMap task:(Collection<JsonMap>)this.tasksById.values()){
			int id=task.getInt("id");
			maxPriority=task.getInt("state")==TaskState.COMPLETED?Math.max(this.getPriority(id),maxPriority):maxPriority;
		}
		return maxPriority;
	}
	
	/**
	 * The task at toIndex is the one re-ranked. Its neighbour on the side it came from gives the
	 * target rank: moving down from 1 to 3 uses index 2, and moving up from 3 to 1 uses index 2 as
	 * well.
	 */
	public void swapTaskOrder(int fromIndex,int toIndex,int parent){
		if(fromIndex==toIndex){return;}
		this.db.db.beginTransaction();
		try{
			JsonArrayList tasks=this.getOrCreateChildren(parent);
			JsonMap task1=(JsonMap)tasks.get(toIndex);
			int swapPosition=(fromIndex<toIndex)?toIndex-1:toIndex+1;
			JsonMap task2=(JsonMap)tasks.get(swapPosition);
			int id1=task1.getInt("id");
			int id2=task2.getInt("id");
			int state1=task1.getInt("state");
			int state2=task2.getInt("state");
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(id1);
			int oldPid=(Integer)this.db.selectValue("pid",AppUtils.getTodoTableName());
			// When the two tasks differ in state, the re-ranked task takes its neighbour's state
			// and the given parent, in memory and in the table.
			if(state1!=state2){
				task1.put("state",state2);
				this.db.reset();
				this.db.whereClause="id=?";
				this.db.addWhereArg(id1);
				this.db.putValue("state",state2);
				this.db.putValue("pid",parent);
				this.db.putValue("needSync",this.isSyncing()?2:1);
				
				this.db.updateRecord(AppUtils.getTodoTableName());
			}

			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(id1);
			
			this.db.putValue("needReorder",this.isSyncing()?2:1);
			this.db.updateRecord(AppUtils.getTodoTableName());
			// If the task has rank 2 and the neighbour 5, ranks 3 to 5 drop by one and the task
			// takes 5, landing just past the neighbour in rank.
			this.shiftPriorities(id1,this.getPriority(id2));
			
			this.savePriorities();
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		this.sync();
	}
	
	/**
	 * Moves one task to a new rank and shifts the others so ranks stay a dense run, with 0 meaning
	 * unranked. The pivot's own old value never matches a shifted range, and unranked keys are
	 * never shifted. Only the map changes; callers save it.
	 */
	public void shiftPriorities(int pivotId,int newPriority){
		JsonMap priorities=this.getPriorities();
		int oldPriority=priorities.optInt(String.valueOf(pivotId), 0);
		if(newPriority==oldPriority){
			return;
		}
		// Leaving the ranking: with old rank 3 and others at 1 to 5, rank 4 becomes 3 and rank 5
		// becomes 4.
		if(newPriority==0 && oldPriority>0){
			for(String key:(Set<String>)priorities.keySet()){
				int priority=priorities.getInt(key);
				if(priority>oldPriority){
					priority-=1;
					priorities.put(key, priority);
				}
			}
		}else if(newPriority>0 && oldPriority==0){
			// Entering the ranking at newPriority: every rank at or above it moves up by one to
			// make room.
			for(String key:(Set<String>)priorities.keySet()){
				int priority=priorities.getInt(key);
				if(priority>=newPriority){
					priority+=1;
					priorities.put(key,priority);
				}
			}
		}else if(newPriority<oldPriority){
			// Moving down: with old rank 6 and new rank 2, ranks 2 to 5 become 3 to 6.
			for(String key:(Set<String>)priorities.keySet()){
				int priority=priorities.getInt(key);
				if(priority>=newPriority && priority<oldPriority){
					priority+=1;
					priorities.put(key,priority);
				}
			}
		}else if(newPriority>oldPriority){
			// Moving up: ranks above the old one, up to and including the new one, drop by one.
			for(String key:(Set<String>)priorities.keySet()){
				int priority=priorities.getInt(key);
				if(priority>oldPriority && priority<=newPriority){
					priority-=1;
					priorities.put(key,priority);
				}
			}
		}
		
		priorities.put(String.valueOf(pivotId), newPriority);
	}
	
	/**
	 * Finds the local id through the table, not idBySid, so rows inserted earlier in the same
	 * reply are found. An unknown sid is logged and skipped. The map is not saved here.
	 */
	public void setPriorityBySid(int sid,int priority){
		this.db.reset();
		this.db.whereClause="sid=?";
		this.db.addWhereArg(sid);
		Object id=this.db.selectValue("id", AppUtils.getTodoTableName());
		
		if(id==null){
			Logger.warn("Cannot find sid="+sid);
			return;
		}
		
		this.shiftPriorities(((Integer)id),priority);
	}

	/**
	 * Changes only the in-memory row; updateTask writes it to the table.
	 */
	public void setSummary(int id,String summary){
		this.getTaskById(id).put("summary", summary);
	}
	
	public int childCount(int parent){
		return this.getChildren(parent).size();
	}
	
	/**
	 * Drops all in-memory state and the cached ranks, so the next getPriorities reads preferences
	 * again under the current user id. The table and the syncing flag are left as they are.
	 */
	public void clear(){
		this.draftTask=null;
		this.syncPending=false;
		this.childrenByParent.clear();
		this.idBySid.clear();
		this.tasksById.clear();
		if(this.priorities!=null){
			this.priorities.clear();
			this.priorities=null;
		}
	}
	
	public void markComplete(int todoId){
		this.db.db.beginTransaction();
		try{
			JsonMap task=this.getTaskById(todoId);
			task.put("state", TaskState.COMPLETED);
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(todoId);
			this.db.putValue("state", TaskState.COMPLETED);
			this.db.putValue("needSync",this.isSyncing()?2:1);
			this.db.putValue("needReorder",this.isSyncing()?2:1);
			this.db.putValue("completeDate",AppUtils.getSecondsSince2010());
			this.db.updateRecord(AppUtils.getTodoTableName());
			// Reports the task and all its descendants to listeners as removed, though only this
			// row's state changes.
			this.notifyDeleted(todoId);
			// The state was set to DONE above, so the task itself is not counted. The task moves
			// to the lowest active rank; the lowest active task, or the last one, keeps its own.
			int newPriority=this.getMinActivePriority();
			if(newPriority<this.getPriority(todoId))
				this.shiftPriorities(todoId, newPriority);
			this.savePriorities();
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		
		this.sync();
	}
	
	public void markPending(int todoId){
		this.db.db.beginTransaction();
		try{
			JsonMap task=this.getTaskById(todoId);
			task.put("state",TaskState.ACTIVE);
			this.db.reset();
			this.db.whereClause="id=?";
			this.db.addWhereArg(todoId);
			this.db.putValue("state",TaskState.ACTIVE);
			this.db.putValue("needSync",this.isSyncing()?2:1);
			this.db.putValue("needReorder",this.isSyncing()?2:1);
			this.db.updateRecord(AppUtils.getTodoTableName());
			// Reports the task and all its descendants to listeners as added again.
			this.notifyAdded(todoId);
			// The task is already ACTIVE here, so it is not counted. It moves to the highest done
			// rank; with no done task above it, it keeps its own.
			int newPriority=this.getMaxDonePriority();
			if(newPriority>this.getPriority(todoId))
				this.shiftPriorities(todoId, newPriority);
			this.savePriorities();
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		
		this.sync();
	}
	
	
	/**
	 * Every COMPLETED row becomes DELETED in one UPDATE. The matching in-memory tasks lose their
	 * ranks but stay in the maps with state COMPLETED, and listeners get onDataChanged instead of
	 * per-task calls.
	 */
	public void archiveCompleted(){
		this.db.db.beginTransaction();
		try{
			this.db.reset();
			this.db.whereClause="state=?";
			this.db.addWhereArg(TaskState.COMPLETED);
			this.db.putValue("state",TaskState.DELETED);
			this.db.putValue("needSync",this.isSyncing()?2:1);
			this.db.updateRecord(AppUtils.getTodoTableName());
			for(JsonMap task:(Collection<JsonMap>)this.tasksById.values()){
				int taskId=task.getInt("id");
				int state=task.getInt("state");
				if(state==TaskState.COMPLETED){
					this.shiftPriorities(taskId,0);
				}
			}
			this.savePriorities();
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onDataChanged();
			}
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
		}finally{
			this.db.db.endTransaction();
		}
		
		this.sync();
	}
	
	public int childCountDirect(int parent){
		return this.getOrCreateChildren(parent).size();
	}
	
	/**
	 * Counts direct children, then each child's descendants in turn. A root with A, where A has B
	 * and C, gives 1 + 2 = 3. Each leaf visited gets an empty list stored.
	 */
	public int countDescendants(int parent){
		JsonArrayList children=this.getOrCreateChildren(parent);
		int count=0;
		count+=children.size();
		for(JsonMap child:(Iterable<JsonMap>)children){
			count+=this.countDescendants(child.getInt("id"));
		}
		return count;
	}
	
	/**
	 * Counts only direct children whose state is ACTIVE.
	 */
	public int countPendingChildren(int parent){
		JsonArrayList children=this.getOrCreateChildren(parent);
		int count=0;
		
		for(JsonMap child:(Iterable<JsonMap>)children){
			if(child.getInt("state")==TaskState.ACTIVE){
				count++;
			}
		}
		return count;
	}
	
	
	// Negative pids hold a parent's server sid; replace them with the local id of that parent.
	protected void fixParentSids(){
		// All rows sharing a negative pid are updated in one statement: with pid -42 and idBySid
		// mapping 42 to 7, they get pid 7. A sid not yet in idBySid stays negative until a later
		// call.
		this.db.reset();
		this.db.query=String.format("select distinct pid from %s where pid < 0",AppUtils.getTodoTableName());
		JsonArrayList rows=this.db.queryRows();
		String tableName=AppUtils.getTodoTableName();
		for(JsonMap row:(Iterable<JsonMap>)rows){
			int sid=Math.abs(row.optInt("pid",0));
			if(this.idBySid.containsKey(sid)){
				int did=(Integer)this.idBySid.get(sid);
				this.db.reset();
				this.db.whereClause="pid=?";
				this.db.addWhereArg(row.getInt("pid"));
				this.db.putValue("pid",did);
				this.db.updateRecord(tableName);
			}
		}
	}
	
	/**
	 * Adds a "priority" field to each row from the ranks map, 0 when unranked, for sorting and
	 * sending.
	 */
	public void assignPriorities(JsonArrayList rows){
		for(JsonMap row:(Iterable<JsonMap>)rows){
			int idx=row.getInt("id");
			row.put("priority",this.getPriority(idx));
		}
	}
	
	/**
	 * Checks run in order: sync disabled, no network (listeners get onError), guest user, then a
	 * running sync, which only sets syncPending. Otherwise listeners get onSyncStarted and the
	 * flagged rows are sent.
	 */
	public void sync(){
		if(this.syncDisabled){
			return;
		}
		if(!AppUtils.isNetworkAvailable()){
			this.syncError=GarrebexApp.getContext().getString(R.string.sync_network_not_connected);
			Logger.info("Network not connected, sync aborted");
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onError();
			}
			return;
		}
		
		Logger.info("Starting syncing: "+this.syncing);
		if(AppUtils.isGuest()){
			Logger.info("Guest tries to sync: do nothing");
			return;
		}else if(this.syncing){
			this.syncPending=true;
			return;
		}
		this.syncError="";
		for(Listener listener:(List<Listener>)this.listeners){
			listener.onSyncStarted();
		}
		Logger.info("started syncing");
		this.syncing=true;
		RequestParams params=new RequestParams();
		JsonMap todoData=new JsonMap();
		todoData.put("lastSyncTime",AppUtils.getLastSyncTime());
		JsonArrayList added=new JsonArrayList();
		JsonArrayList updated=new JsonArrayList();
		JsonArrayList reorderred=new JsonArrayList();
		this.db.reset();
		// Only flag value 1 is picked up; rows flagged 2 during the previous request wait for the
		// next round.
		this.db.query=String.format("select id, sid, summary, color, state, needSync, needReorder, pid, alarm  from %s where needSync=1 or needReorder = 1",AppUtils.getTodoTableName());
		JsonArrayList tempRows=this.db.queryRows();
		assignPriorities(tempRows);
		// Rows go to the server in ascending rank order.
		Collections.sort(tempRows,TodoManager::compareByPriorityForSync);
		
		for(JsonMap task:(Iterable<JsonMap>)tempRows){
			int state=task.getInt("state");
			int sid=task.getInt("sid");
			int priority=task.getInt("priority");
			int isModifiedOrNew=task.getInt("needSync");
			int isReorder=task.getInt("needReorder");
			int pid=task.getInt("pid");
			task.remove("needSync");
			task.remove("needReorder");
			//remap id of parent_id
			if(pid>0){
				JsonMap ptask=getTaskById(pid);
				if(ptask!=null){
					pid=ptask.getInt("sid");
				}
				if(pid<=0){
					pid=-task.getInt("pid");
				}
			}
			task.put("pid",pid);
			// A row with sid 0 is new to the server and goes whole into added. Known rows go to
			// updated when needSync is set, with summary and priority removed if deleted, and to
			// reorderred as sid and priority when needReorder is set.
			if(sid==0){
				added.add(task);
			}else{
				if(isModifiedOrNew>0){
					if(state==TaskState.DELETED){
						task.remove("summary");
						task.remove("priority");
					}
					updated.add(task);
				}
				if(isReorder>0){
					JsonMap itemOrder=new JsonMap();
					itemOrder.put("sid",sid);
					itemOrder.put("priority",priority);
					reorderred.add(itemOrder);
				}
			}
		}
		if(added.size()>0){
			todoData.put("added",added);
		}
		if(updated.size()>0){
			todoData.put("updated",updated);
		}
		if(reorderred.size()>0){
			todoData.put("reorderred",reorderred);
		}
	
		// The payload holds lastSyncTime plus only the lists that are not empty, sent as one JSON
		// string next to the user name and token.
		params.put("un",AppUtils.getUserName());
		params.put("ut",AppUtils.getUserToken());
		String jsonData=todoData.toJsonObject().toString();
		params.put("jsonData",jsonData);
		Logger.info("Syncing to server: "+jsonData);
		this.syncClient.sync(params,new StoreLoadHandler(this));
	}
	
	/**
	 * Sorts ascending by the "priority" field.
	 */
	private static int compareByPriorityForSync(Object _left,Object _right){
		JsonMap left=(JsonMap)_left;
		JsonMap right=(JsonMap)_right;
		return left.getInt("priority")-right.getInt("priority");
	}
	
	/**
	 * Runs inside handleSyncResult's transaction. The order matters: purge acknowledged deletions,
	 * lower flags, store new sids, insert and update server rows, map parent sids, apply ranks,
	 * delete, then record per-task results and the sync time.
	 */
	protected void applySyncData(JsonMap data){
		String tableName=AppUtils.getTodoTableName();
		TodoDbHelper db=TodoDbHelper.getInstance();
		
		// Cleared first, so any flags written while this reply is applied use 1.
		this.syncing=false;
		
		JsonArrayList added=data.optArray("added",new JsonArrayList());
		JsonArrayList updated=data.optArray("updated",new JsonArrayList());
		JsonArrayList reorderred=data.optArray("reorderred",new JsonArrayList());
		JsonArrayList deleted=data.optArray("deleted",new JsonArrayList());
		
		// Deleted rows with flag 0 or 1 have had their deletion sent and are removed for good. A
		// row deleted during the request, flagged 2, stays so its deletion goes out next time.
		db.reset();
		db.whereClause="state=? and needSync<=1";
		db.addWhereArg(TaskState.DELETED);
		db.deleteRecord(tableName);
		
		db.reset();
		db.query=String.format("update %s set needSync=needSync-1 where needSync > 0",tableName);
		db.executeSql();
		
		db.reset();
		db.query=String.format("update %s set needReorder=needReorder-1 where needReorder > 0",tableName);
		db.executeSql();
		
		// Pairs each local id sent in added with the sid the server gave it.
		JsonArrayList idsForNew=data.optArray("idsForNew",null);
		if(idsForNew!=null){
			for(JsonMap map:(Iterable<JsonMap>)idsForNew){
				int did=map.getInt("id");
				int sid=map.getInt("sid");
				// A task deleted meanwhile is no longer in memory; its stored deletion is sent with this sid.
				JsonMap task=this.getTaskById(did);
				if(task!=null)
					task.put("sid",sid);
				db.reset();
				db.whereClause="id=?";
				db.addWhereArg(did);
				db.putValue("sid",sid);
				db.updateRecord(tableName);
				this.idBySid.put(sid, did);
			}
		}

		boolean updatedList=false;
		// Rows with a sid already in the table are skipped. Each new row is stored with both flags
		// 0 and takes the next rank above all others. Its server rank is queued in reorderred, so
		// the rank pass below puts it in place.
		if(added!=null && added.size()>0){
			updatedList=true;
			int nextPriority=this.nextPriority();
			Logger.debug("next priority is: "+nextPriority);
			
			db.reset();
			db.query=String.format("select sid from %s",tableName);
			JsonArrayList existResults=db.queryRows();
			HashSet existSids=new HashSet();
			for(JsonMap exist:(Iterable<JsonMap>)existResults){
				int existSid=exist.getInt("sid");
				existSids.add(existSid);
			}
			int len=added.size();
			for(int i=0;i<len;i++){
				JsonMap task=(JsonMap)added.get(i);
				int sid=task.getInt("sid");
				if(existSids.contains(sid)){
					continue;
				}
				db.reset();
				db.putValue("sid",sid);
				db.putValue("summary",task.getString("summary"));
				db.putValue("color",task.getInt("color"));
				db.putValue("alarm",task.getInt("alarm"));
				db.putValue("state",task.getInt("state"));
				db.putValue("creator",task.optString("creator",""));
				db.putValue("owner",task.optString("owner",""));
				db.putValue("needSync",0);
				db.putValue("needReorder",0);
				// The server parent sid is stored negated, so 42 becomes -42 and fixParentSids
				// later swaps it for the local id; 0 stays 0.
				db.putValue("pid",-task.getInt("pid"));
				db.putValue("creator",task.optString("creator",""));
				int newId=db.insertRecord(AppUtils.getTodoTableName());
				// nextPriority exceeds every rank and grows by one per insert, so no other rank
				// shifts and each new row gets its own rank.
				this.shiftPriorities(newId,nextPriority);
				nextPriority+=1;
				this.idBySid.put(sid, newId);
				JsonMap itemOrder=new JsonMap();
				itemOrder.put("sid", sid);
				itemOrder.put("priority", task.getInt("priority"));
				reorderred.add(itemOrder);
				for(Listener listener:(List<Listener>)this.listeners){
					listener.onRecord(task,newId,true);
				}
			}
		}
		// Rows are matched by sid. Listeners hear of an update only when a row changed and idBySid
		// gives a positive local id.
		if(updated!=null && updated.size()>0){
			updatedList=true;
			JsonArrayList modifiedTasks=new JsonArrayList();
			for(JsonMap task:(Iterable<JsonMap>)updated){
				db.reset();
				db.whereClause="sid=?";
				db.addWhereArg(task.getInt("sid"));
				db.putValue("summary",task.getString("summary"));
				db.putValue("color",task.getInt("color"));
				db.putValue("alarm",task.getInt("alarm"));
				db.putValue("state",task.getInt("state"));
				db.putValue("creator",task.optString("creator",""));
				db.putValue("owner",task.optString("owner",""));
				db.putValue("pid",-task.getInt("pid"));
				int rc=db.updateRecord(tableName);
				if(rc!=0){
					int did=(Integer)this.idBySid.get(task.getInt("sid"));
					if(did>0){
						task.put("id",did);
						for(Listener listener:(List<Listener>)this.listeners){
							listener.onRecord(task,0,true);
						}
					}
				}
			}
		}
		
		// Inserts and updates both store negative parent sids, so they are mapped to local ids
		// here.
		if((added !=null && added.size() >0) || (updated !=null && updated.size() >0 )){
			this.fixParentSids();
		}
		
		// Every listed task is first unranked, then re-entered in ascending server rank; each
		// entry pushes ranks at or above its own up by one. If any local row still waits to send a
		// rank or is new and unsent, each listed row is flagged for reorder so the merged ranks go
		// back to the server.
		if(reorderred!=null && reorderred.size()>0){
			updatedList=true;
			boolean isInTemp;
			db.reset();
			db.query=String.format("select id from %s where needReorder=1 or (needSync=1 and sid=0)",tableName);
			JsonArrayList temps=db.queryRows();
			isInTemp=temps.size()>0;
			Collections.sort(reorderred,TodoManager::compareByPriority);
			for(JsonMap itemOrder:(Iterable<JsonMap>)reorderred){
				this.setPriorityBySid(itemOrder.getInt("sid"),0);
			}
			for(JsonMap itemOrder:(Iterable<JsonMap>)reorderred){
				this.setPriorityBySid(itemOrder.getInt("sid"),itemOrder.getInt("priority"));
				if(isInTemp){
					db.reset();
					db.whereClause="sid=?";
					db.addWhereArg(itemOrder.getInt("sid"));
					db.putValue("needReorder",1);
					db.updateRecord(tableName);
				}
			}
		}
		// Saves the rank changes from inserted rows and from the reorder pass.
		this.savePriorities();
		// Here the server sends plain sids; those rows are removed from the table outright.
		if(deleted!=null && deleted.size()>0){
			updatedList=true;
			for(Object deleteId:deleted){
				int sid=(Integer)deleteId;
				db.reset();
				db.whereClause="sid=?";
				db.addWhereArg(sid);
				db.deleteRecord(tableName);
			}
		}
		String errorInfo;
		
		// The stored summary may start with "@owner ". On assign_success the text and owner are
		// stored apart; assign_to_self keeps only the text. A failed assignment or a server error
		// adds a message to syncError.
		JsonArrayList results=data.optArray("results", null);
		if(results!=null){
			for(JsonMap result:(Iterable<JsonMap>)results){
				String statusCode=result.getString("result");
				int sid=result.getInt("sid");
				db.reset();
				db.whereClause="sid=?";
				db.addWhereArg(sid);
				String[] ownerAndSummary=TodoManager.splitOwnerSummary(db.selectValue("summary",AppUtils.getTodoTableName()).toString());
				String owner=ownerAndSummary[0];
				String text=ownerAndSummary[1];
				Logger.verbose(String.format("%s pure summary='%s', owner='%s'",statusCode,text,owner));
				
				if(statusCode.equals("assign_success")){
					db.reset();
					db.whereClause="sid=?";
					db.addWhereArg(sid);
					db.putValue("summary",text);
					db.putValue("owner",owner);
					db.updateRecord(tableName);
					updatedList=true;
				}else if(statusCode.equals("assign_failed")){
					errorInfo=GarrebexApp.getContext().getString(R.string.sync_user_not_exists,owner);
					this.syncError+=errorInfo;
					Logger.error("Assgin failed: "+owner+" not exists");
				}else if(statusCode.equals("assign_to_self")){
					db.reset();
					db.whereClause="sid=?";
					db.addWhereArg(sid);
					db.putValue("summary",text);
					db.updateRecord(tableName);
					updatedList=true;
				}else if(statusCode.equals("garrebex_error")){
					this.syncError+=GarrebexApp.getContext().getString(R.string.sync_server_error,result.getString("content"));
					Logger.error("Server error: "+result.getString("content"));
				}
			}
		}
		
		
		// The server's timestamp becomes lastSyncTime for the next request. Every listener gets
		// onFinish, then onDataChanged if any list changed.
		AppUtils.setLastSyncTime(data.getInt("timestamp"));
		for(Listener listener:(List<Listener>)this.listeners){
			listener.onFinish();
			if(updatedList){
				listener.onDataChanged();
			}
		}
	}
	
	/**
	 * Sorts reorder entries ascending by priority.
	 */
	private static int compareByPriority(Object _left,Object _right){
		JsonMap left=(JsonMap)_left;
		JsonMap right=(JsonMap)_right;
		return left.getInt("priority")-right.getInt("priority");
	}
	
	/**
	 * A non-empty error field stops the reply before anything is applied and listeners get
	 * onError. A failure while applying rolls the transaction back, replaces syncError and also
	 * calls onError.
	 */
	protected void handleSyncResult(JSONObject json){
		Logger.info("Sync result:"+json.toString());
		JsonMap data=new JsonMap(json);
		this.syncError=data.optString("error","");
		if(!TextUtils.isEmpty(this.syncError)){
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onError();
			}
			return;
		}
		this.db.db.beginTransaction();
		try{
			this.applySyncData(data);
			this.db.db.setTransactionSuccessful();
		}catch(Exception e){
			this.handleException(e);
			this.syncError=GarrebexApp.getContext().getString(R.string.err_transaction_exception);
			for(Listener listener:(List<Listener>)this.listeners){
				listener.onError();
			}
		}finally{
			this.db.db.endTransaction();
		}
		// The deferred sync starts only after the reply's transaction has ended.
		if(this.syncPending){
			Logger.info("Lazy sync needed");
			this.sync();
			this.syncPending=false;
		}
	}
	
	public boolean isSyncing(){return this.syncing;}
	
	public static String[] splitOwnerSummary(String rawSummary){
		String[] result=new String[]{"",rawSummary};
		if(rawSummary.startsWith("@")){
			String[] ownerSummaryParts=rawSummary.substring(1).split(" ",2);
			result[0]=ownerSummaryParts[0];
			if(ownerSummaryParts.length==2){
				result[1]=ownerSummaryParts[1];
			}else{
				result[1]="";
			}
		}
		return result;
	}
	
	/**
	 * Each listener gets one onRecord call per task in the subtree, the task itself first.
	 */
	public void notifyDeleted(int todoId){
		JsonArrayList doomedTasks=this.collectSubtree(todoId);
		for(Listener listener:(List<Listener>)this.listeners){
			for(JsonMap doomedTask:(Iterable<JsonMap>)doomedTasks){
				int doomedId=doomedTask.getInt("id");
				listener.onRecord(doomedTask,0,false);
			}
		}
	}
	
	public void notifyAdded(int todoId){
		JsonArrayList newTasks=this.collectSubtree(todoId);
		for(Listener listener:(List<Listener>)this.listeners){
			for(JsonMap newTask:(Iterable<JsonMap>)newTasks){
				int newId=newTask.getInt("id");
				listener.onRecord(newTask,0,true);
			}
		}
	}
	
	//collect subtree to tempList
	private JsonArrayList collectSubtree(int todoId){
		// The returned list is the shared tempList, so the next collectSubtree call overwrites it.
		this.tempList.clear();
		this.collectRecursive(todoId);
		return this.tempList;
	}
	/**
	 * Walks depth first, each task before its children: A with children B and C, where C has child
	 * D, gives A, B, C, D. Id 0 adds only its descendants.
	 */
	private void collectRecursive(int todoId){
		JsonArrayList children=this.getOrCreateChildren(todoId);
		if(todoId!=0){
			this.tempList.add(this.tasksById.get(todoId));
		}
		for(JsonMap child:(Iterable<JsonMap>)children){
			this.collectRecursive(child.getInt("id"));
		}
	}
	
	private void handleException(Exception e){
		// Logs the stack trace one frame per line, then the exception text.
		StringBuilder sb=new StringBuilder();
		 for (StackTraceElement elem : e.getStackTrace() ) {
	          sb.append( elem.toString() + "\n" );
	      }
		Logger.info("\nStack:\n"+sb.toString());
		Logger.info("\nException:\n"+e.toString());

		// After any failed operation the in-memory tree is rebuilt from the table. The caller's
		// transaction is rolled back first, so the reload reads the restored rows; an empty one is
		// begun for the caller's endTransaction. notifyAdded(0) then reports every task to the
		// listeners, starting from the root.
		this.db.db.endTransaction();
		this.reloadTasks();
		this.notifyAdded(0);
		this.db.db.beginTransaction();
	}
	
	
}
