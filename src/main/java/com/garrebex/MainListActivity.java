package com.garrebex;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.garrebex.api.ApiClient;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.todo.Listener;
import com.garrebex.todo.TaskState;
import com.garrebex.ui.GarrebexViewFlipper;
import com.garrebex.util.CalendarEvents;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melnykov.fab.FloatingActionButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;

public class MainListActivity extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, DragSortListView.DragSortListener, TodoViewCallbacks, Listener,
		DateTimePickerListener, OnItemModifiedListener {
	
	/**
	 * Filled by ButterKnife.bind in onCreate; none of these view fields can be used before that
	 * call.
	 */
	@Bind(R.id.flipper) GarrebexViewFlipper mFlipper;
	@Bind(R.id.accessory_bar) ColorPickerLayout accessoryBar;
	@Bind(R.id.datetime_picker) DateTimePicker datetimePicker;
	@Bind(R.id.editor_layout) RelativeLayout editorLayout;
	@Bind(R.id.editor_summary_edit) EditText editorSummary;
	@Bind(R.id.editor_summary_color) ImageView editorColorIndicator;
	@Bind(R.id.editor_alarm_layout) RelativeLayout editorAlarmLayout;
	@Bind(R.id.editor_alarm_text) TextView editorAlarmText;
	@Bind(R.id.editor_alarm_icon) ImageView editorAlarmIcon;
	@Bind(R.id.fab_add) FloatingActionButton fabAdd;
	
	private TodoManager store;
	/**
	 * Id of the task whose children the top page shows; 0 is the root list, and navigateUp walks
	 * back up through each task's pid.
	 */
	private int parentId;

	private CalendarEvents calendarHelper;
	private ArrayList pages = new ArrayList();
	/**
	 * Set when a sync ends with an error; the next tap on the sync item then shows the error
	 * instead of starting a new sync.
	 */
	private boolean syncFailed = false;
	/**
	 * Set by flushPendingRefresh when a data change arrives during a drag or an edit, so the
	 * reload was put off.
	 */
	private boolean refreshPending = false;
	/**
	 * Last measured height, in pixels, of the screen area below the visible window frame;
	 * onKeyboardChanged acts only when this value changes.
	 */
	private int keyboardHeight = 0;

	// Rotation animation
	MenuItem syncMenuItem;
	/**
	 * Action view of the sync menu item; it stays null until onCreateOptionsMenu runs, hence the
	 * null checks before each use.
	 */
	ImageView syncIcon;
	ActionBar actionBar;
	MenuItem settingsMenuItem;

	/**
	 * Static, so it is shared by every instance of this activity; set while an add, remove, move,
	 * edit or page switch runs, and checked so new ones are dropped.
	 */
	private static boolean busy = false;
	// Set by EditListView while a drag runs, so only one drag runs at a time.
	private static boolean dragging = false;
	/**
	 * editMode is 0 when no editor is open, EDIT_MODE while the summary editor shows, and
	 * TIME_PICKER_MODE while the date-time picker covers it.
	 */
	private final int EDIT_MODE = 1;
	private final int TIME_PICKER_MODE = 2;
	private int editMode;
	/**
	 * Armed by the first back press on the root list; a second press while armed leaves the
	 * activity, and onResume disarms it.
	 */
	private boolean exitArmed = false;
	
	/**
	 * Adapter of the page now on screen, found through the index of the current flipper child in
	 * pages.
	 */
	final TodoListAdapter currentAdapter() {
		View v = mFlipper.getCurrentView();
		int index = mFlipper.indexOfChild(v);
		return (TodoListAdapter)pages.get(index);
	}
	
	/**
	 * Adapter of the page one level above the current one; it only resolves while a child page is
	 * shown, since it reads index minus one.
	 */
	private TodoListAdapter previousAdapter() {
		View v = mFlipper.getCurrentView();
		int index = mFlipper.indexOfChild(v);
		return (TodoListAdapter)pages.get(index-1);
	}
	/**
	 * Each page layout holds one list view with id listview_main, so searching the current flipper
	 * child finds that page's list.
	 */
	private EditListView currentListView()
	{
		View v = mFlipper.getCurrentView();
		return (EditListView) v.findViewById(R.id.listview_main);
	}
	
	/**
	 * Refreshes the second-to-last adapter, which belongs to the parent page while the last page
	 * is on screen; with a single page it does nothing.
	 */
	private void refreshPreviousAdapter()
	{
		int count = pages.size();
		if (count > 1)
		{
			TodoListAdapter adapter = (TodoListAdapter)pages.get(count-2);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Listens to update view
	 */
	BroadcastReceiver syncReceiver = new RefreshReceiver(this);
	
	/**
	 * Works only on the last flipper child. If pages has no adapter at that index yet, a new one
	 * is made for parentId, set on the child's list view and appended; otherwise the existing
	 * adapter is told its data changed. A new adapter takes parentId as it is at call time, which
	 * is why openChildList changes parentId before posting this call.
	 */
	final void refreshAdapters() {
		
		View child = mFlipper.getChildAt(mFlipper.getChildCount() - 1);
		ListView listview = (ListView) child.findViewById(R.id.listview_main);
		int index = mFlipper.indexOfChild(child);
		Logger.verbose("Geting children for pid:" + parentId);
		TodoListAdapter adapter = null;
		if (index < pages.size()) {
			adapter = (TodoListAdapter) pages.get(index);
		}
		if (adapter == null) {
			adapter = new TodoListAdapter(this, parentId);
			listview.setAdapter(adapter);
			pages.add(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A single scroll listener is shared by every page's list view; configureDragList attaches it.
	 */
	private AbsListView.OnScrollListener scrollListener = new FabScrollListener(this);
	
	/**
	 * Order matters here: views are bound first, then the store is loaded and the root list is set
	 * up with parentId 0 before refreshAdapters builds its adapter, and only then does a sync
	 * start. For push, the device registers with GCM when no id is stored, registers with the
	 * server when this user's stored flag is 0, and otherwise is marked as push-capable.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("Creating new main activity");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main_list);
		
		ButterKnife.bind(this);
		
		actionBar = getActionBar();

		calendarHelper = new CalendarEvents(this);
		store = TodoManager.getInstance();
		store.addListener(this);

		// ColorPicker
		accessoryBar.setVisibility(View.GONE);
		accessoryBar.addListener(this);
		
		datetimePicker.setVisibility(View.GONE);
		datetimePicker.addListener(this);

		editorSummary.setOnEditorActionListener(this);
		// The root page's list view is part of the activity layout, so it is looked up directly
		// instead of being inflated like child pages.
		EditListView listview = (EditListView) this
				.findViewById(R.id.listview_main);
		store.reloadTasks();
		store.notifyAdded(0);
		configureDragList(listview, true);
		parentId = 0;

		refreshAdapters();
		store.sync();
		DeviceRegisterCallback callback = new DeviceRegisterCallback(this);
		if (AppUtils.checkPlayServices(this, false)) {

			AppUtils.gcm = GoogleCloudMessaging.getInstance(this);
			String registrationId = AppUtils.getStoredRegId();
			if (registrationId.isEmpty()) {
				GcmRegisterTask registerTask = new GcmRegisterTask(this);
				registerTask.execute(callback, null, null);
			} else {
				// Registered already, just check the state of server registration
				if (AppUtils
						.getInt(AppUtils.getUserId() + "_deviceRegistered",
								0) == 0) {
					// A stored 0 under this user's _deviceRegistered key means the server has not
					// recorded the device, so the id is sent again using the same callback.
					ApiClient.getInstance().newDevice(registrationId, callback);
				} else {
					AppUtils.setPushAvailable(true);
				}
				
			}
		} else {
			Logger.warn("No valid Google Play Services APK found.");
			AppUtils.setPushAvailable(false);
			AppUtils.lastError = this
					.getString(R.string.google_service_unavailable);
		}

		AppUtils.initBilling();

		// This listener runs on every global layout pass, which lets onKeyboardChanged notice the
		// soft keyboard opening or closing.
		View rootView = this.findViewById(R.id.activity_root);
		
		ViewTreeObserver observer = rootView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(() -> onKeyboardChanged(rootView));
	}

	/**
	 * Takes the keyboard height as the root view height minus the bottom of the visible window
	 * frame, e.g. 1920 - 1200 = 720 pixels with the keyboard up. On a change, the accessory bar's
	 * bottom margin becomes that height so it sits just above the keyboard, and the new height is
	 * stored.
	 */
	void onKeyboardChanged(View activityRoot) {
		Rect r = new Rect();
	    //r will be populated with the coordinates of your view that area still visible.  
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

	    int screenHeight = activityRoot.getRootView().getHeight();
		int heightDiff = screenHeight - r.bottom;
		Logger.verbose("On keyboard show/hidden:" + heightDiff);
	    if(heightDiff != keyboardHeight) {
	        ViewGroup.LayoutParams p = accessoryBar.getLayoutParams();
	        if (p instanceof ViewGroup.MarginLayoutParams) {
	        	ViewGroup.MarginLayoutParams mp = ((ViewGroup.MarginLayoutParams)p);
	            mp.bottomMargin = heightDiff;
	        }
            accessoryBar.setLayoutParams(p);
	        
	        // Gaps of 100 pixels or less count as no keyboard, so the bar hides.
	        if (heightDiff > 100) {
	    		accessoryBar.setVisibility(View.VISIBLE);
	        } else {
	    		accessoryBar.setVisibility(View.GONE);
	    		// Closing the keyboard ends an open summary edit the same way a touch outside the
	    		// editor does.
	    		if (editMode == EDIT_MODE)
	    		{
	    			this.onTouchOutsideEdit();
	    		}
	        }
	        	
	        keyboardHeight = heightDiff;
	    }
	}

	/**
	 * Undoes the store listener registration and the billing setup made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		store.removeListener(this);
		AppUtils.disposeBilling();
	}

	/**
	 * Only the sync action has an effect here; the refresh action is accepted and ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		Logger.info("New intent: " + action);
		if (action.equals("com.garrebex.refresh")) {
		} else if (action.equals("com.garrebex.sync")) {
			TodoManager.getInstance().sync();
		}
	}

	/**
	 * Pairs with the registration in onResume, so the receiver only runs while the activity is in
	 * the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.unregisterReceiver(syncReceiver);
	}

	/**
	 * Registers the receiver for both refresh and sync actions, refreshes the last page and resets
	 * the back-press exit arm. The settings icon gets a red spot while FeatureTips reports any
	 * unseen feature. The menu item is null before the menu is first created.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrebex.refresh");
		filter.addAction("com.garrebex.sync");
		this.registerReceiver(syncReceiver, filter);
		this.refreshAdapters();
		AppUtils.checkPlayServices(this, false);
		
		AppUtils.refreshBilling();
		
		exitArmed = false;
		if (settingsMenuItem != null)
		{
			settingsMenuItem.setIcon(FeatureTips.getUnseenFeatures().size() == 0?R.drawable.icon_more_thin_aaa:R.drawable.icon_more_thin_aaa_redspot);
		}
	}

	/**
	 * On the root list, the first press only shows a toast and arms exit, and the second press
	 * leaves. On a child list, back goes up one level unless an action is busy, in which case the
	 * press is dropped.
	 */
	@Override
	public void onBackPressed() {
		if (parentId == 0) {
			if (exitArmed)
			{
				super.onBackPressed();
			}
			else
			{
				exitArmed = true;
				Toast.makeText(this, R.string.press_back_twice_to_exit, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isBusy()) {
			} else {
				navigateUp();
			}
		}
	}

	/**
	 * The sync item uses an image as its action view so the image can spin while syncing. Taps on
	 * that view reach onOptionsItemSelected through triggerSync.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main_list, menu);
		syncMenuItem = menu.findItem(R.id.menu_sync);
		syncMenuItem.setActionView(R.layout.actionview_sync);
		syncIcon = (ImageView) syncMenuItem.getActionView();
		syncIcon.setOnClickListener(this::triggerSync);
		
		settingsMenuItem=menu.findItem(R.id.menu_settings);
		settingsMenuItem.setIcon(FeatureTips.getUnseenFeatures().size() == 0?R.drawable.icon_more_thin_aaa:R.drawable.icon_more_thin_aaa_redspot);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Forwards taps on the sync action view to the same menu handler the item itself uses.
	 */
	void triggerSync(View anchor)
	{
		onOptionsItemSelected(syncMenuItem);
		return;
	}
	/**
	 * Home goes up a level only on a child list when nothing is busy. The sync item either shows
	 * the last sync error and restores the normal icon, or starts a sync. Any throwable is logged
	 * to Crashlytics instead of ending the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (parentId > 0 && !isBusy()) {
				navigateUp();
			}
			break;
		case R.id.menu_sync:
			try {
				if (syncFailed) {
					showMessage("Sync Error", store.syncError);
					syncFailed = false;
					if (syncIcon != null) {
						syncIcon.setImageResource(R.drawable.sync_icon_thin_aaa);
					}
				} else {
					TodoManager.getInstance().sync();
				}
			} catch (Throwable e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			break;
		case R.id.menu_settings:
			intent = new Intent(this, SettingsMainActivity.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void createNewItem(String summary) {
		if (MainListActivity.isBusy()) {
			Logger.info("Blocked: busy");
			return;
		} else {
			MainListActivity.setBusy(true);
			int color = 1;
			if (store.getChildren(parentId).size() > 0) {
				int colors = AppUtils.getColorCount(this);
				color = (((JsonMap) store.getChildren(parentId).get(0)).getInt("color") + 1)
						% colors;
				if (color == 0) {
					color = 1;
				}
			}
			store.addNewTask(parentId, color);
			Crashlytics.log(
					Log.DEBUG,
					"garrebex",
					String.format("New item, pid=%d",
							parentId));
			if (!TextUtils.isEmpty(summary)) {
				JsonMap newItem = store.getTaskAt(0, parentId);
				String newSummary = "@" + summary + " ";
				newItem.put("summary", newSummary);
			}

			this.refreshAdapters();
			mFlipper.post(this::scrollToFirst);
		}
	}

	/**
	 * Starts editing the first row after the list's header views, where the new task sits.
	 */
	final void scrollToFirst() {
		this.currentListView().startEdit(
				currentListView().getHeaderViewsCount());
	}
	/**
	 * Adds an empty task to the current list; the descendant count is only logged.
	 */
	public void onItemAdd(View linearLayout) {
		Logger.verbose("count=" + store.countDescendants(0));
		this.createNewItem("");
	}

	// Item dropped at a new position in the list
	@Override
	public void drop(int from, int to) {
		// Both store calls use the same from and to positions under parentId, moveTask first and
		// then swapTaskOrder. The adapters refresh only after both have run.
		store.moveTask(from, to, parentId);
		store.swapTaskOrder(from, to, parentId);
		this.refreshAdapters();
	}

	// Item dragged over another position; nothing to do
	@Override
	public void drag(int from, int dest) {
	}

	// Item removed from the list
	@Override
	public void remove(int position) {
		// busy is set before the delete and cleared by a posted call, so it stays set until the UI
		// work queued ahead of that call has run.
		MainListActivity.setBusy(true);
		store.deleteTask(position, parentId);
		this.refreshAdapters();
		this.currentListView().post(MainListActivity::clearBusyAfterScroll);
	}

	/**
	 * Runs from the queue after a remove and clears busy.
	 */
	static void clearBusyAfterScroll() {
		MainListActivity.setBusy(false);
	}

	/**
	 * Only the child-count view opens a child list. The loop walks up the view's parents to
	 * confirm it belongs to the current page's list, and a view from another page is ignored. The
	 * list position is turned into an adapter position by subtracting the header count, e.g.
	 * position 3 with 1 header opens item 2.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textChildCount:
			if (MainListActivity.isBusy()) {
				Logger.info("Blocked");
				return;
			} else {
				EditListView listView = this.currentListView();
				ViewParent ancestor = v.getParent();
				while (null != ancestor && !ancestor.equals(listView)) {
					ancestor = ancestor.getParent();
				}
				if (ancestor != null) {
					int position = currentListView().getPositionForView(v);
					int headerCount = currentListView().getHeaderViewsCount();
					Logger.info(String.format("position=%d, header=%d pid=%d",
							position, headerCount, parentId));
					this.openChildList(position - headerCount);
				}
			}
			break;
		}
	}

	/**
	 * Pops one level. The parent adapter is refreshed, parentId becomes the current task's pid,
	 * and the flipper slides back. The old page's view and its adapter are then removed at the
	 * same index, so pages stays aligned with the flipper children. The title and up arrow follow
	 * the new parentId.
	 */
	private void navigateUp() {
		refreshPreviousAdapter();
		
		parentId = store.getTaskById(parentId).getInt("pid");
		View currentView = mFlipper.getCurrentView();
		int index = mFlipper.indexOfChild(currentView);

		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out));
		mFlipper.showPrevious();

		mFlipper.removeView(currentView);
		pages.remove(index);

		if (parentId == 0) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(R.string.app_name);
		} else {
			JsonMap item = store.getTaskById(parentId);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(item.getString("summary"));
		}
	}

	/**
	 * The title is not shown; only the message goes into a long toast.
	 */
	private void showMessage(String title, String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Negative positions, such as a tap on a header row, are ignored. A new page is inflated and
	 * added as the last flipper child before parentId becomes the tapped task's id. Its adapter is
	 * made later by the posted refreshAdapters, which by then reads the new parentId.
	 * previousAdapter resolves here because the new page is current. busy is cleared by a later
	 * post.
	 */
	private void openChildList(int position) {
		if (position >= 0) {
			if (MainListActivity.isBusy()) {
				Logger.info("Blocked");
				return;
			} else {
				setBusy(true);
				JsonMap item = currentAdapter().getItem(position);

		        View newView = LayoutInflater.from(this).inflate(R.layout.garrebex_listview, null);
		        EditListView listview = (EditListView) newView.findViewById(R.id.listview_main);
		        
				actionBar.setTitle(item.getString("summary"));
				configureDragList(listview, false);
				Logger.verbose("Switch to children: " + item.getInt("id"));
				
				mFlipper.addView(newView);
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
				mFlipper.showNext();
				
				parentId = item.getInt("id");
				previousAdapter().notifyDataSetChanged();
				mFlipper.post(this::refreshAdapters);
				mFlipper.post(MainListActivity::clearBusyAfterDrag);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Posted after a page switch; it clears busy once the queued adapter refresh ahead of it has
	 * run.
	 */
	static void clearBusyAfterDrag() {
		MainListActivity.setBusy(false);
	}

	/**
	 * Builds a DragSortController for the list with remove enabled and a white drag background. It
	 * makes this activity the list's drag, item-modified and scroll listener. Drag-out is off for
	 * the root list, which has no parent level for dropItem to move a task into.
	 */
	private void configureDragList(EditListView listview,
			boolean isRootList) {
		DragSortController controller = new DragSortController(
				listview, 0, 2, 1);
		controller.setRemoveEnabled(true);
		controller.setBackgroundColor(Color.WHITE);
		controller.setDragOutEnabled(!isRootList);
		listview.setOnItemModifiedListener(this);
		listview.setFloatViewManager(controller);
		listview.setOnTouchListener(controller);
		listview.setDragSortListener(this);
		listview.setOnScrollListener(scrollListener);
	}

	/**
	 * Finds the leading run of OPEN tasks: currentChildPosition ends at the last open task before
	 * the first non-open one, or at -1 if the first child is not open. A task that is not
	 * COMPLETED is marked complete and moved to that index. A completed task is reopened and moved
	 * one past it, to the end of the open run. For example, with children open, open, completed,
	 * completed, the run ends at 1, so a reopened task goes to position 2.
	 */
	@Override
	public void onItemStateToggled(int position) {
		setBusy(true);
		JsonMap item = currentAdapter().getItem(position);
		int moveToPosition = -1;
		int currentChildPosition = -1;
		while (currentChildPosition + 1 < store.childCount(parentId)) {
			JsonMap child = store.getTaskAt(currentChildPosition + 1, parentId);
			if (child.getInt("state") != TaskState.OPEN) {
				break;
			} else {
				currentChildPosition++;
			}
		}
		int id = item.getInt("id");
		int oldState = item.getInt("state");
		if (oldState != TaskState.COMPLETED) {
			store.markComplete(id);
		} else {
			currentChildPosition++;
			store.markPending(id);
		}
		moveToPosition = currentChildPosition;
		store.moveTask(position, moveToPosition, parentId);
		refreshAdapters();
		currentListView().post(MainListActivity::clearBusyAfterMove);
	}

	/**
	 * Posted after the move; it clears busy once the earlier queued UI work has run.
	 */
	static void clearBusyAfterMove() {
		MainListActivity.setBusy(false);
	}

	/**
	 * Handles a task dragged out of a child list. It detaches the floating view, keeps the drag
	 * offsets and takes the task out of the current child list. It then posts dropItem, so the
	 * move to the parent level runs after the current drag handling returns. Nothing happens if no
	 * view is floating.
	 */
	@Override
	public void onDragRemove(int which) {
		DragSortController dragController = currentListView().getFloatViewManager();
		View floatView = currentListView().getFloatView();
		if (floatView == null) {
			return;
		}
		View itemView = dragController.detachFloatView(floatView);
		final int startDragDeltaX = currentListView().getDragDeltaX();
		final int startDragDeltaY = currentListView().getDragDeltaY();
		
		JsonMap task = this.store.getTaskAt(which, parentId);
		store.getOrCreateChildren(parentId).remove(which);
		mFlipper.post(() -> dropItem(task, itemView, startDragDeltaX, startDragDeltaY));
	}
	
	/**
	 * Goes up one level, then inserts the task before the first sibling whose priority is not
	 * above its own. For example, with priorities 9, 7, 5, a task of 6 goes in at index 2, and a
	 * task lower than all of them goes at the end. The new pid is saved while syncDisabled is
	 * true. A synthetic ACTION_DOWN at the flipper's current point and a canceled gesture then let
	 * startDrag continue the drag on the new page with the kept float view and offsets.
	 */
	final void dropItem(JsonMap task, View floatView, int dragDeltaX, int dragDeltaY){
		this.navigateUp();
		JsonArrayList children = store.getOrCreateChildren(parentId);
		
		int index = 0;
		int draggingItemPriority = store.getPriority(task.getInt("id"));
		for (JsonMap item : (Iterable<JsonMap>) children) {
			int priority = store.getPriority(item.getInt("id"));
			if (draggingItemPriority >= priority)
			{
				break;
			}
			index++;
		}
		store.getOrCreateChildren(parentId).add(index, task);
		task.put("pid", parentId);
		store.syncDisabled = true;
		store.updateTask(task.getInt("id"));
		store.syncDisabled = false;
		this.refreshAdapters();

		MainListActivity.setBusy(false);

		EditListView listview = currentListView();
		DragSortController controller = listview.getFloatViewManager();
		MotionEvent event = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN,
				mFlipper.getCurrentX(),
				mFlipper.getCurrentY(), 0);
		mFlipper.dispatchTouchEvent(event);
		listview.setDragMode(0);
		controller.cancelGesture();
		listview.startDrag(index, floatView, 12, dragDeltaX, dragDeltaY);
	}

	/**
	 * Both tasks are read before the removal, since removing the task shifts the positions after
	 * it. The task goes first in the target's children, which are created if needed, and takes the
	 * target's id as pid. It is then saved and has its priority reset while syncDisabled is true.
	 * One sync runs at the end, after the adapters refresh.
	 */
	@Override
	public void onItemMovedToChild(int itemIndex, int targetIndex) {
		JsonMap task = store.getTaskAt(itemIndex, parentId);
		
		JsonMap targetTask = store.getTaskAt(targetIndex, parentId);

		store.getChildren(parentId).remove(task);
		int targetId = targetTask.getInt("id");
		store.getOrCreateChildren(targetId)
				.add(0, task);
		task.put("pid", targetId);
		store.syncDisabled = true;
		store.updateTask(task.getInt("id"));
		store.resetPriority(task.getInt("id"));
		store.syncDisabled = false;
		this.refreshAdapters();
		store.sync();
	}

	/**
	 * Spins the sync icon endlessly until stopRotation clears it; nothing spins while the menu,
	 * and so the icon, does not exist yet.
	 */
	protected void startRotation() {
		Logger.verbose("Starting rotate");
		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		if (null != rotate) {
			if (null != syncIcon) {
				rotate.setRepeatCount(Animation.INFINITE);
				syncIcon.startAnimation(rotate);
			}
		} else {
			Logger.error("anim rotate is null");
		}
	}

	protected void stopRotation() {
		Logger.verbose("End rotate");
		if (null != syncIcon) {
			syncIcon.clearAnimation();
		}
	}

	/**
	 * A new sync clears the failed state and restores the normal icon before the spin starts.
	 */
	@Override
	public void onSyncStarted() {
		syncFailed = false;
		if (null != syncIcon) {
			syncIcon.setImageResource(R.drawable.sync_icon_thin_aaa);
		}
		startRotation();
	}

	/**
	 * A non-empty syncError left on the store marks the sync as failed, so the error icon shows
	 * and the next sync tap shows the message.
	 */
	@Override
	public void onFinish() {
		if (!TextUtils.isEmpty(store.syncError)) {
			if (null != syncIcon) {
				syncIcon.setImageResource(R.drawable.sync_icon_thin_error);
			}
			syncFailed = true;
		}
		stopRotation();
	}

	/**
	 * Ends in the same state as onFinish with an error, whatever syncError holds.
	 */
	@Override
	public void onError() {
		syncFailed = true;
		if (null != syncIcon) {
			syncIcon.setImageResource(R.drawable.sync_icon_thin_error);
		}
		stopRotation();
	}


	@Override
	public void onDataChanged() {
		this.flushPendingRefresh();
	}

	/**
	 * Reloads only while the current list reports drag state 0 and no edit in progress; otherwise
	 * it just sets refreshPending.
	 */
	public void flushPendingRefresh() {
		EditListView listview = this.currentListView();
		if (listview.getDragState() == 0
				&& !listview.isEditing()) {
			this.reloadData();
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Reloads tasks in the store, then refreshes only the last page's adapter.
	 */
	public void reloadData() {
		store.reloadTasks();
		this.refreshAdapters();
	}

	/**
	 * Any editor action without Shift held closes the editor and is consumed; with Shift held,
	 * returning false passes the event on. A null event, which soft keyboard actions send, also
	 * closes the editor.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		//Sink action
		if (event != null) {
			if (!event.isShiftPressed()) {
				this.onTouchOutsideEdit();
			}
			else
			{
				return false;
			}
		} else {
			this.onTouchOutsideEdit();
		}

		return true;
	}

	/**
	 * Sets busy, hides the add button and opens the editor overlay with the task's summary and
	 * color. The summary watcher is taken off while the text is set, so loading the old text does
	 * not fire it. The alarm is stored in minutes since the epoch, e.g. 28000000 minutes gives
	 * 1680000000000 ms. A missing alarm gives 0, which updateAlarmView hides.
	 */
	@Override
	public void onEditStarted(int editPosition) {
		MainListActivity.setBusy(true);
		
		fabAdd.setVisibility(View.INVISIBLE);
		
		editMode = EDIT_MODE;
		Crashlytics.log(
				Log.DEBUG,
				"garrebex",
				String.format("onBeginEdit, pid=%d, pos=%d",
						parentId, editPosition));
		JsonMap item = store.getTaskAt(editPosition, parentId);
		
		accessoryBar.setVisibility(View.VISIBLE);
		accessoryBar.setColor(item.getInt("color"));
		
		editorLayout.setVisibility(View.VISIBLE);
		editorColorIndicator.setBackgroundColor(AppUtils.getColor(getApplicationContext(), item.getInt("color")));
		
		editorSummary.removeTextChangedListener(summaryWatcher);
		editorSummary.setText(item.getString("summary"));
		editorSummary.addTextChangedListener(summaryWatcher);
		
		editorSummary.setFocusableInTouchMode(true);
		if (editorSummary.requestFocus()) {
			Logger.verbose("focus gained");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editorSummary, InputMethodManager.SHOW_IMPLICIT);
			editorSummary.setSelection(editorSummary.getText().length());
		}
		
		Calendar calendar = Calendar.getInstance();
		long minutes = 0;
		if (item.containsKey("alarm"))
		{
			minutes = item.getInt("alarm");
		}
		long timestamp = minutes * 1000 * 60;
		calendar.setTimeInMillis(timestamp);
		updateAlarmView(calendar);
	}

	/**
	 * Reads the text from the shared editor field, not from the list row. Since && binds before
	 * ||, the task is deleted when the text is empty, or when it is new (id -1) and the second
	 * part from splitOwnerSummary is empty. Otherwise, a text change or a color or alarm flag
	 * saves the summary, then creates the task for id -1 or updates it. busy is cleared and the
	 * add button shown in every case.
	 */
	@Override
	public void onEditEnded(int position) {
		EditListView listview = this.currentListView();

		Editable text = editorSummary.getText();
		ListAdapter adapter = listview.getAdapter();
		JsonMap item = (JsonMap) adapter.getItem(position);
		int id = item.getInt("id");
		String oldText = item.getString("summary");
		
		String pureSummary = TodoManager.splitOwnerSummary(text.toString())[1];
		Logger.verbose(String.format("id=%d, new text='%s', summary='%s', pure='%s'", 
        		id, text, oldText, pureSummary));
		if (TextUtils.isEmpty(text) || id == -1 && TextUtils.isEmpty(pureSummary)) {
			this.store.deleteTask(position, this.parentId);
			this.refreshAdapters();
		} else {
			// Saves only when the text changed or a color/alarm flag was set by onColorChanged or
			// applyAlarm. The flags are cleared first.
			if (oldText.compareTo(text.toString()) != 0 || item.containsKey("_colorChanged") || item.containsKey("_alarmChanged")) {
				item.remove("_colorChanged");
				item.remove("_alarmChanged");
				store.setSummary(id, text.toString());
				if (id == -1) {
					store.createTask(parentId);
				} else {
					store.updateTask(id);
				}
				this.refreshAdapters();
			}
		}
		MainListActivity.setBusy(false);
		fabAdd.setVisibility(View.VISIBLE);
	}

	/**
	 * Steps back one level. From EDIT_MODE it hides the bar and keyboard, ends the list's edit,
	 * hides the editor and sets editMode to 0. From TIME_PICKER_MODE it hides the picker, returns
	 * focus and the keyboard to the summary, and sets editMode to EDIT_MODE. With editMode 0 it
	 * does nothing.
	 */
	@Override
	public void onTouchOutsideEdit() {
		switch (editMode)
		{
			case EDIT_MODE:
			editMode = 0;

			accessoryBar.setVisibility(View.GONE);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					editorSummary.getWindowToken(), 0);

			editorSummary.setFocusableInTouchMode(false);

			EditListView listview = this.currentListView();
			listview.endEdit();
			
			editorLayout.setVisibility(View.GONE);
			break;
			
			case TIME_PICKER_MODE:
			editMode = EDIT_MODE;
			datetimePicker.setVisibility(View.GONE);
			
			editorSummary.setFocusableInTouchMode(true);
			if (editorSummary.requestFocus()) {
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.showSoftInput(editorSummary, InputMethodManager.SHOW_IMPLICIT);
				editorSummary.setSelection(editorSummary.getText().length());
			}
		}
	}

	/**
	 * Treats the task at the list's first visible position as the one being edited. It stores the
	 * new color and sets the _colorChanged flag, which makes onEditEnded save even when the text
	 * is unchanged.
	 */
	@Override
	public void onColorChanged() {
		int newColor = accessoryBar.getColor();
		int editPosition = currentListView().getFirstVisiblePosition();
		JsonMap item = store.getTaskAt(editPosition, parentId);
		item.put("color", newColor);
		item.put("_colorChanged", 1);
		editorColorIndicator.setBackgroundColor(AppUtils.getColor(this, newColor));
	}

	/**
	 * Switches to TIME_PICKER_MODE, so the next touch outside returns to the summary editor
	 * instead of closing it.
	 */
	@Override
	public void onTimePickerClicked() {
		editMode = TIME_PICKER_MODE;
		datetimePicker.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
					editorSummary.getWindowToken(), 0);
	}

	/**
	 * Stores the alarm as whole minutes since the epoch, dropping seconds, e.g. 1680000059999 ms
	 * becomes 28000000. An epoch 0 time stores 0, the no-alarm value. As in onColorChanged, the
	 * task is the one at the first visible position, and _alarmChanged makes onEditEnded save it.
	 */
	private void applyAlarm(Calendar value) {
		int editPosition = currentListView().getFirstVisiblePosition();
		JsonMap item = store.getTaskAt(editPosition, parentId);
		long alarm = value.getTimeInMillis() / 1000 / 60;
		item.put("alarm", (int)alarm);
		item.put("_alarmChanged", 1);
		
	    this.updateAlarmView(value);
	}
	
	/**
	 * Hides the alarm row for a time of 0 or earlier. Otherwise it shows the formatted time, in
	 * red when the time is now or later and in grey once it has passed.
	 */
	private void updateAlarmView(Calendar value) {
		long current = value.getTimeInMillis();
		if (current > 0) {
			editorAlarmLayout.setVisibility(View.VISIBLE);
			editorAlarmText.setText(TodoListAdapter.dateFormat.format(value.getTime()));
			int result = value.compareTo(Calendar.getInstance());
			
			if (result >= 0)
			{
				editorAlarmIcon.setImageResource(R.drawable.alarm_red);
				editorAlarmText.setTextColor(Color.RED);
			}
			else
			{
				editorAlarmIcon.setImageResource(R.drawable.alarm_grey);
				editorAlarmText.setTextColor(Color.GRAY);
			}
		} else {
			editorAlarmLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDateSelected(DateTimePicker sender, Calendar value) {
		applyAlarm(value);
	}

	/**
	 * Clears the alarm by applying an epoch 0 calendar, which stores 0 and hides the row, then
	 * steps out of the picker.
	 */
	@Override
	public void onAlarmCleared(DateTimePicker sender) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(0);
		applyAlarm(calendar);
		this.onTouchOutsideEdit();
	}

	@Override
	public void onPickerConfirmed(DateTimePicker sender) {
		this.onTouchOutsideEdit();
	}

	/**
	 * Keeps a task's system alarm and calendar event in line with its state, with id 0 falling
	 * back to the task's own id. When valid, the alarm is in the future and the task is OPEN, the
	 * alarm is set and a one-minute event is added (if none is stored and a calendar name is set)
	 * or updated. Otherwise the alarm is canceled and any stored event deleted. The store is
	 * written only when the event id changes.
	 */
	@Override
	public void onRecord(JsonMap item, int id, boolean valid) {
		if (id == 0)
		{
			id = item.getInt("id");
		}
		int state = item.getInt("state");
		long eventId = 0;
		if (id > 0)
		{
			eventId = store.getEventId(id);
		}
		long newEventId = eventId;
		
		// 60L makes the multiplication long, since e.g. 28000000 minutes is 1680000000000 ms, far
		// past int range.
		long alarm = item.getInt("alarm") * 60L * 1000;
		long current = Calendar.getInstance().getTimeInMillis();
		String summary = item.getString("summary");
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("text", summary);

		// The task id is the request code, so a later call for the same task can cancel this
		// alarm. FLAG_UPDATE_CURRENT puts the current text in place of the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id , intent,
		       PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		if (alarm > 0)
		{
			Logger.verbose(String.format("id=%d, time=%b, text=%s, state=%d, valid=%b", id, alarm>current, summary, state, valid));
		}
		if (valid && alarm > current && state == TaskState.OPEN) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarm, pendingIntent); 			
			
			String name = AppUtils.getCalendarName();
			if (eventId == 0 && !name.isEmpty()) {
				// Add event
				newEventId = calendarHelper.insertEvent(summary, alarm, alarm + 60 * 1000, name);
				Logger.info(String.format("Added event: id=%d, calendar=%s", newEventId, name));
			}
			else if (eventId > 0)
			{
				int rows = calendarHelper.updateEvent(summary, alarm, alarm + 60 * 1000, eventId);
				Logger.info(String.format("Updated event: id=%d, rows=%d", eventId, rows));
			}
		} else {
			alarmManager.cancel(pendingIntent);
			if (eventId > 0)
			{
				int rows = calendarHelper.deleteEvent(eventId);
				Logger.info(String.format("Deleted event: id=%d, rows=%d", eventId, rows));
				newEventId = 0;
			}
		}
		
		if (newEventId != eventId)
		{
			store.setEventId(id, newEventId);
		}
	}

	/**
	 * Attached to the summary field in onEditStarted, and taken off while the field is being
	 * filled.
	 */
	private TextWatcher summaryWatcher = new SummaryWatcher(this);
	
	public static void setBusy(boolean value) {
		busy = value;
	}

	public static boolean isBusy() {
		return busy;
	}

	public static void setDragging(boolean value) {
		dragging = value;
	}

	public static boolean isDragging() {
		return dragging;
	}

	/**
	 * Returns the editor field's own Editable, so later edits show through the same object.
	 */
	public Editable getSummaryText() {
		return editorSummary.getText();
	}
}
