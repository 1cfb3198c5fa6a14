package com.garrebex.ui;

import android.app.ActionBar;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.garrebex.R;
import com.garrebex.api.ApiClient;
import com.garrebex.json.JsonArrayList;
import com.garrebex.json.JsonMap;
import com.garrebex.receiver.GarrebexBroadcastReceiver;
import com.garrebex.todo.Listener;
import com.garrebex.todo.TaskState;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.util.AppSettings;
import com.garrebex.util.CalendarEvents;
import com.garrebex.util.FeatureFlags;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melnykov.fab.FloatingActionButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

public class MainListActivity extends BaseActivity implements View.OnClickListener,
		TextView.OnEditorActionListener, DragSortListView.DragSortListener, Listener, AccessoryBarListener,
		DateTimePickerListener, GarrebexListListener {

	// The main view which fills vertical space
	@Bind(R.id.flipper)
	GarrebexViewFlipper mFlipper;

	// Toolbar shown above the keyboard while editing
	@Bind(R.id.accessory_bar)
	AccessoryBar accessoryBar;

	/**
	 * Shown in picker mode and hidden again by closeEditor; this activity listens to its date,
	 * clear and confirm events.
	 */
	@Bind(R.id.datetime_picker)
	DateTimePicker datetimePicker;

	@Bind(R.id.editor_layout)
	RelativeLayout editorLayout;

	@Bind(R.id.editor_summary_edit)
	EditText editorSummary;

	@Bind(R.id.editor_summary_color)
	ImageView editorColorIndicator;

	@Bind(R.id.editor_alarm_layout)
	RelativeLayout editorAlarmLayout;

	@Bind(R.id.editor_alarm_text)
	TextView editorAlarmText;

	@Bind(R.id.editor_alarm_icon)
	ImageView editorAlarmIcon;

	@Bind(R.id.fab_add)
	FloatingActionButton fabAdd;

	private TodoSyncManager dataStore;
	MenuItem syncMenuItem, settingsMenuItem;
	/**
	 * syncIcon is the sync item's action view. It stays null until onCreateOptionsMenu runs, which
	 * is why every use checks for null.
	 */
	ImageView syncIcon;
	/**
	 * Id of the item whose children the top level shows, with 0 for the root. It must be correct
	 * before syncAdapterForTopView builds a new adapter, because the adapter is created for the
	 * current value.
	 */
	private int parentId;
	ActionBar actionBar;
	private CalendarEvents calendarHelper;
	/**
	 * Entry i belongs to flipper child i. Pushing a level appends an entry, and popping a level
	 * removes the entry at the same index.
	 */
	private ArrayList adapters;
	/**
	 * Set when a sync ends with an error or a message. The next press on the sync button then
	 * shows the message instead of syncing.
	 */
	private boolean syncFailed;
	private boolean pendingRefresh;

	// Last measured keyboard height
	private int keyboardHeight;

	// -----
	// Editor modes
	private final int editingState = 1;
	private final int pickerState = 2;
	/**
	 * Holds 0 when no editor is open. closeEditor steps picker mode back to editing mode, and
	 * editing mode back to 0.
	 */
	private int editMode;

	// -----
	// Used for exit confirmation during 1st screen
	private boolean backPressedOnce;

	// -----
	// Static flag. Prevents false clicks during animation
	private static boolean busy = false;

	/**
	 * adapters must exist before onCreate's syncAdapterForTopView appends the root adapter to it.
	 */
	public MainListActivity() {
		adapters = new ArrayList();
		syncFailed = false;
		pendingRefresh = false;
		keyboardHeight = 0;
		backPressedOnce = false;
	}

	/**
	 * Looks up the adapter by the current flipper child's index. Right after showNext, this is the
	 * newly pushed level.
	 */
	final TodoListAdapter currentAdapter() {
		final View currentView = mFlipper.getCurrentView();
		final int i = mFlipper.indexOfChild(currentView);
		return (TodoListAdapter) adapters.get(i);
	}

	/**
	 * Returns the adapter one level below the current view. It must not be called on the root
	 * level, where the index would be -1.
	 */
	private TodoListAdapter previousAdapter() {
		final View view = mFlipper.getCurrentView();
		final int i = mFlipper.indexOfChild(view);
		return (TodoListAdapter) adapters.get(i - 1);
	}

	private GarrebexListView currentListView() {
		final View flipper = mFlipper.getCurrentView();
		return (GarrebexListView) flipper.findViewById(R.id.listview_main);
	}

	/**
	 * Uses adapters.size() rather than the current view, so it refreshes the second-to-last
	 * adapter. With only the root adapter present, it does nothing.
	 */
	private void refreshPreviousAdapter() {
		final int i = adapters.size();
		if (i > 1)
			((TodoListAdapter) adapters.get(i - 2)).notifyDataSetChanged();
	}

	/**
	 * Works on the last flipper child, which is the top level even while an animation still shows
	 * another view. If no adapter exists at that index, one is created for the current parentId,
	 * attached and appended, which keeps entry i matched to child i. Otherwise the existing
	 * adapter is told to re-read its data.
	 */
	final void syncAdapterForTopView() {
		final View v = mFlipper.getChildAt(mFlipper.getChildCount() - 1);
		final ListView listView = (ListView) v.findViewById(R.id.listview_main);
		final int i = mFlipper.indexOfChild(v);
		TodoListAdapter todoListAdapter = null;
		Timber.d("Geting children for pid:" + parentId);
		if (i < adapters.size()) {
			todoListAdapter = (TodoListAdapter) adapters.get(i);
		}
		if (todoListAdapter == null) {
			todoListAdapter = new TodoListAdapter(this, parentId);
			listView.setAdapter(todoListAdapter);
			adapters.add(todoListAdapter);
		} else {
			todoListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default view is parentId = 0
		setContentView(R.layout.activity_main_list);
		// The views must be bound before any of the setup below touches them.
		ButterKnife.bind(this);
		actionBar = getActionBar();

		// Get syncManager
		calendarHelper = new CalendarEvents(this);
		dataStore = TodoSyncManager.getInstance();
		dataStore.addListener(this);

		// Accessory bar
		accessoryBar.setVisibility(View.GONE);
		accessoryBar.addListener(this);

		datetimePicker.setVisibility(View.GONE);
		datetimePicker.addListener(this);

		editorSummary.setOnEditorActionListener(this);

		// For initial load, load data and refresh UI with cached data
		dataStore.reloadFromDatabase();
		dataStore.notifyChildrenUpdated(0);
		// The root list comes from the layout itself, and only nested lists are inflated later.
		// The root is the only list that disables drag-out.
		setupListView((GarrebexListView) findViewById(R.id.listview_main), true);

		// parentId must be 0 before syncAdapterForTopView so the root adapter is built for the
		// root's children. The remote sync starts only after the cached data is on screen.
		parentId = 0;
		syncAdapterForTopView();
		dataStore.sync();

		// -----
		// GCM
		DeviceRegisterCallback callback = new DeviceRegisterCallback(this);
		if (AppSettings.checkPlayServices(this, false)) {
			AppSettings.gcm = GoogleCloudMessaging.getInstance(this);
			String regId = AppSettings.getRegistrationId();

			// If there is no registration ID, trigger background registration
			if (regId.isEmpty()) {
				// An empty registration id starts background registration. Otherwise the device is
				// sent to the server only while the per-user _deviceRegistered preference is still
				// 0. When that preference is already set, push is marked available.
				new GcmRegisterTask(this).execute(callback, null, null);
			} else {
				int registered = AppSettings.getIntPref(
						AppSettings.getUserId() + "_deviceRegistered", 0);
				if (registered == 0) {
					ApiClient.getInstance().newDevice(regId, callback);
				} else {
					AppSettings.setPushAvailable(true);
				}
			}
		} else {
			Timber.w("No valid Google Play Services APK found.");
			AppSettings.setPushAvailable(false);
			AppSettings.lastError = getString(R.string.google_service_unavailable);
		}

		// -----
		AppSettings.initBilling();

		// -----
		// Track keyboard visibility from layout changes of the root view
		View activityRootView = findViewById(R.id.activity_root);
		// The listener fires on every global layout. onKeyboardVisibilityChanged therefore acts
		// only when the measured gap differs from keyboardHeight.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				() -> onKeyboardVisibilityChanged(activityRootView));

	}

	/**
	 * Treats the gap between the root view's height and the bottom of the visible frame as the
	 * keyboard height. For example, a 1920 px root with a visible frame ending at 1100 gives 820,
	 * so the accessory bar gets an 820 px bottom margin and sits just above the keyboard. A gap of
	 * 100 px or less counts as a hidden keyboard. Nothing happens unless the gap has changed since
	 * the last call.
	 */
	private void onKeyboardVisibilityChanged(View rootView) {
		Rect r = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

		int heightDiff = rootView.getRootView().getHeight() - r.bottom;

		Timber.d("On keyboard show/hidden:" + heightDiff);

		if (heightDiff != keyboardHeight) {

			// Relocate accessory bar
			ViewGroup.LayoutParams layoutParams = accessoryBar.getLayoutParams();
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
				marginParams.bottomMargin = heightDiff;
			}
			accessoryBar.setLayoutParams(layoutParams);

			if (heightDiff > 100) {
				accessoryBar.setVisibility(View.VISIBLE);
			} else {
				accessoryBar.setVisibility(View.GONE);

				// A hidden keyboard closes the editor only in editing mode. In picker mode,
				// onTimePickerClicked hides the keyboard itself and the editor must stay open.
				if (editMode == editingState) {
					closeEditor();
				}
			}

			keyboardHeight = heightDiff;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with addListener in onCreate.
		dataStore.removeListener(this);
		AppSettings.disposeBilling();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final String action = intent.getAction();
		Timber.i("New intent: " + action);
		// Only the sync action starts a sync here; the refresh action does nothing in this method.
		if (!action.equals("com.garrebex.refresh") && action.equals("com.garrebex.sync")) {
			TodoSyncManager.getInstance().sync();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume, so the receiver gets broadcasts only while the
		// activity is resumed.
		this.unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Activate the receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrebex.refresh");
		filter.addAction("com.garrebex.sync");
		this.registerReceiver(refreshReceiver, filter);

		// Refresh adapter
		syncAdapterForTopView();

		// Ensure Google Services is installed properly
		AppSettings.checkPlayServices(this, false);

		// Check purchased items
		AppSettings.refreshInventory();

		// Triggers exit of app with second back press
		backPressedOnce = false;

		// The settings icon shows a red spot while any pending feature remains. The menu may not
		// exist yet on the first resume, hence the null check.
		if (settingsMenuItem != null) {
			settingsMenuItem
					.setIcon(FeatureFlags.getPendingFeatures().size() == 0 ? R.drawable.icon_more_thin_aaa
							: R.drawable.icon_more_thin_aaa_redspot);
		}
	}

	@Override
	public void onBackPressed() {
		// If there are nested tasks, actions for back will be going to parent.
		if (parentId == 0) {
			// The flag is reset only in onResume, so any second press at the root level after the
			// first one exits.
			if (backPressedOnce) {
				super.onBackPressed();
			} else {
				backPressedOnce = true;
				Toast.makeText(MainListActivity.this,
						R.string.press_back_twice_to_exit, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			// Back is ignored while busy, so a pop cannot start during an animation or an edit.
			if (!isBusy()) {
				switchToParent();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add items to action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_list, menu);

		// Sync item
		syncMenuItem = menu.findItem(R.id.menu_sync);
		// With an action view, taps reach the ImageView rather than the menu item, so the click is
		// forwarded to onOptionsItemSelected by hand.
		syncMenuItem.setActionView(R.layout.actionview_sync);
		syncIcon = (ImageView) syncMenuItem.getActionView();
		syncIcon.setOnClickListener(this::onSyncClicked);

		settingsMenuItem = menu.findItem(R.id.menu_settings);
		settingsMenuItem
				.setIcon(FeatureFlags.getPendingFeatures().size() == 0 ? R.drawable.icon_more_thin_aaa
						: R.drawable.icon_more_thin_aaa_redspot);

		return super.onCreateOptionsMenu(menu);
	}

	private void onSyncClicked(View v) {
		onOptionsItemSelected(syncMenuItem);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Navigate up from child items
		case android.R.id.home:
			// Up is acted on only for nested levels and only when not busy, matching
			// onBackPressed.
			if (parentId > 0 && !isBusy()) {
				switchToParent();
			}
			break;

		// Synchronize to server on demand
		case R.id.menu_sync:
			try {
				// After a failed sync, a press only shows the stored message and resets the icon.
				// The press after that syncs again.
				if (syncFailed) {
					showToast("Sync Error", dataStore.syncMessage);
					syncFailed = false;
					if (syncIcon != null) {
						syncIcon.setImageResource(R.drawable.sync_icon_thin_aaa);
					}
				} else {
					TodoSyncManager.getInstance().sync();
				}
			} catch (Throwable ex) {
				// Any failure on the sync path is reported to Crashlytics and printed instead of
				// propagating.
				Crashlytics.logException(ex);
				ex.printStackTrace();
			}
			break;

		case R.id.menu_settings:
			Intent intent = new Intent(this, SettingsMainActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaves busy set when it returns. scrollToFirstItem starts an edit, and onEditEnded clears
	 * the flag.
	 */
	public void addItem(String name) {
		if (isBusy()) {
			Timber.i("Add item blocked");
			return;
		}

		setBusy(true);

		int color;
		// The new color is one past the first child's color, wrapping to 1 instead of 0. With 5
		// colors, a first color of 2 gives 3, and a first color of 4 gives 5 % 5 = 0, which
		// becomes 1. An empty parent starts at 1.
		if (dataStore.getChildren(parentId).size() > 0) {
			int colorCount = AppSettings.getColorCount(this);
			JsonMap firstItem = (JsonMap) dataStore.getChildren(parentId).get(0);

			color = (firstItem.getInt("color") + 1) % colorCount;
			if (color == 0)
				color = 1;
		} else {
			color = 1;
		}

		dataStore.addNewItem(parentId, color);
		Timber.i("New item, pid=%d", parentId);
		// A non-empty name is written as an "@name " prefix into whichever child sits at index 0
		// after addNewItem.
		if (!TextUtils.isEmpty(name)) {
			JsonMap item = dataStore.getChildAt(0, parentId);
			item.put("summary", "@" + name + " ");
		}
		syncAdapterForTopView();
		// Posted so the edit starts on a later pass of the UI thread, after this method and the
		// adapter update have finished.
		mFlipper.post(this::scrollToFirstItem);
	}

	final void scrollToFirstItem() {
		// The header count equals the list position of the first data row.
		currentListView().startEdit(currentListView().getHeaderViewsCount());
	}

	public void onItemAdd(View v) {
		Timber.d("count=" + dataStore.countDescendants(0));
		addItem("");
	}

	// ------
	// Event handlers from child view components

	// Item dropped at a new position
	@Override
	public void drop(int from, int to) {
		Timber.i("Move item from %d to %d", from, to);
		// moveItem and reorderItem both get the same from and to indices. A reload that was
		// skipped during the drag runs after the drop.
		dataStore.moveItem(from, to, parentId);
		dataStore.reorderItem(from, to, parentId);
		syncAdapterForTopView();
		if (pendingRefresh)
			refreshIfIdle();
	}

	// Item dragged over another position
	@Override
	public void drag(int from, int to) {
	}

	// Item removed from the list
	@Override
	public void remove(int position) {
		// Busy is cleared by a posted runnable, so it stays set until work already queued on the
		// list view has run.
		setBusy(true);
		Timber.i("Remove item index=%s", position);
		dataStore.deleteItem(position, parentId);
		syncAdapterForTopView();
		currentListView().post(MainListActivity::unlockAfterRemove);
	}

	/**
	 * Static so it can be posted as a method reference; it only clears the shared busy flag.
	 */
	static void unlockAfterRemove() {
		setBusy(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.textChildCount:
			if (isBusy()) {
				Timber.i("Switch to children blocked - 1");
				return;
			}

			// Calculate position
			GarrebexListView listView = currentListView();
			ViewParent viewParent = v.getParent();
			// Walks up the parent chain from the clicked view. The click is ignored unless the
			// view lies inside the current list, so a label in a list that is not on top cannot
			// open a level.
			while (viewParent != null && !viewParent.equals(listView)) {
				viewParent = viewParent.getParent();
			}

			if (viewParent != null) {
				int position = currentListView().getPositionForView(v);
				int headerCount = currentListView().getHeaderViewsCount();
				Timber.d("position=%d, header=%d pid=%d", position, headerCount,
						parentId);
				// Subtracting the headers turns the list position into an adapter index. A header
				// click gives a negative value, which switchToChildren rejects.
				switchToChildren(position - headerCount);
			}
			break;
		}
	}

	// -----
	// Navigation

	private void switchToParent() {
		// Runs while the level being popped still owns the last adapter, so this refreshes the
		// level being returned to.
		refreshPreviousAdapter();

		// Set new parent id
		final JsonMap item = dataStore.getItemById(parentId);
		// The current parent's own pid becomes the new parentId, one level up.
		parentId = item.getInt("pid");
		Timber.i("Switch to parent: " + parentId);

		// Destroy adapter of current visible view because its data might have
		// changed
		final View view = mFlipper.getCurrentView();
		final int i = mFlipper.indexOfChild(view);

		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out));
		mFlipper.showPrevious();
		// The popped view is removed right after showPrevious, and its adapter is removed at the
		// same index, so the adapters still match the flipper children.
		mFlipper.removeView(view);

		// Remove on-screen adapter
		adapters.remove(i);

		// The root level shows the app name without an up arrow. Any other level shows its
		// parent's summary.
		if (parentId == 0) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(R.string.app_name);
		} else {
			final JsonMap parentItem = dataStore.getItemById(parentId);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(parentItem.getString("summary"));
		}
	}

	private void showToast(String title, String txt) {
		Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
	}

	/**
	 * Pushes a list level for the child at adapter index position, ignoring negative positions and
	 * the busy state. Order matters here. The new view is added and shown before parentId changes,
	 * so previousAdapter resolves to the parent level. The posted syncAdapterForTopView then finds
	 * no adapter at the new index and builds one for the new parentId. Busy is cleared by a second
	 * post queued after that one.
	 */
	private void switchToChildren(int position) {
		if (position < 0) {
			return;
		}

		if (isBusy()) {
			Timber.i("Switch to children blocked - 2");
			return;
		}

		setBusy(true);
		JsonMap item = currentAdapter().getItem(position);
		Timber.i("Switch to children: " + item.getInt("id"));

		// Configure list view for secondary screens
		View childView = LayoutInflater.from(this).inflate(
				R.layout.garrebex_listview, null);
		GarrebexListView listView = (GarrebexListView) childView
				.findViewById(R.id.listview_main);

		// Update action bar for secondary screen
		actionBar.setTitle(item.getString("summary"));

		// Passing false lets items in nested lists be dragged out to the parent level.
		setupListView(listView, false);

		mFlipper.addView(childView);

		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out));
		mFlipper.showNext();

		parentId = item.getInt("id");
		previousAdapter().notifyDataSetChanged();
		mFlipper.post(this::syncAdapterForTopView);
		mFlipper.post(MainListActivity::unlockAfterChildSwitch);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	static void unlockAfterChildSwitch() {
		setBusy(false);
	}

	/**
	 * The drag setup receives the inverse of isRootList.
	 */
	private void setupListView(GarrebexListView listView, boolean isRootList) {
		// Float view manager
		DragSortController dragSortFloatViewManager = new DragSortController(
				listView, 0, 2, 1);

		// Every list allows removal. The same controller serves as both the float view manager and
		// the touch listener.
		dragSortFloatViewManager.setRemoveEnabled(true);
		dragSortFloatViewManager.setBackgroundColor(Color.WHITE);
		dragSortFloatViewManager.setDragOutEnabled(!isRootList);

		listView.setOnItemModifiedListener(this);
		listView.setFloatViewManager(dragSortFloatViewManager);

		// Let float view manager listen to touch events
		listView.setOnTouchListener(dragSortFloatViewManager);

		// Provides callbacks when items moved, removed or dragged.
		listView.setDragSortListener(this);

		// Scroll listener
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * A single FabScrollListener instance is shared by every list that setupListView configures.
	 */
	private AbsListView.OnScrollListener scrollListener = new FabScrollListener(
			this);

	@Override
	public void onItemCompleted(int position) {
		setBusy(true);
		JsonMap item = currentAdapter().getItem(position);
		Timber.i("Complete item index=%s", position);

		// Goal: The completed item is moved right after the last active item in
		// the parent.
		int index = -1;

		// Finds index, the last position of the leading run of active children, before the item's
		// state changes. For states [A, A, C, C], index is 1. Completing the item at position 0
		// moves it to 1, right after the other active item. Reopening the item at position 3 bumps
		// index to 2 and moves it there, right after the active items.
		while (index + 1 < dataStore.countChildren(parentId)) {
			JsonMap nextItem = dataStore.getChildAt(index + 1, parentId);
			if (nextItem.getInt("state") == TaskState.ACTIVE) {
				index++;
			} else {
				break;
			}
		}

		int id = item.getInt("id");
		int state = item.getInt("state");
		if (state != TaskState.COMPLETED) {
			dataStore.markCompleted(id);
		} else {
			index++;
			dataStore.reopenItem(id);
		}

		dataStore.moveItem(position, index, parentId);
		syncAdapterForTopView();

		// Busy is cleared by a posted runnable, after the rebinding above.
		currentListView().post(MainListActivity::unlockAfterComplete);
	}

	static void unlockAfterComplete() {
		setBusy(false);
	}

	@Override
	public void onItemDragStarted(int position) {
		// Lifts the dragged row out of the nested list. The float view is detached and kept, the
		// item is removed from the current parent's children, and onItemDropped is posted to move
		// the item up one level and resume the drag there. Nothing happens when there is no float
		// view.
		DragSortController floatViewManager = currentListView().getFloatViewManager();
		View floatView = currentListView().getFloatView();
		if (floatView == null) {
			return;
		}

		View draggedView = floatViewManager.detachFloatView(floatView);
		int dragDeltaX = currentListView().getDragDeltaX();
		int dragDeltaY = currentListView().getDragDeltaY();

		// The item is read before the remove call so it can still be passed to onItemDropped.
		JsonMap item = dataStore.getChildAt(position, parentId);
		dataStore.getOrCreateChildren(parentId).remove(position);
		mFlipper.post(() -> onItemDropped(item, draggedView, dragDeltaX, dragDeltaY));
	}

	/**
	 * switchToParent pops a level first, so the item is inserted into the new parentId's children.
	 */
	final void onItemDropped(JsonMap item, View draggedView, int dragDeltaX, int dragDeltaY) {
		switchToParent();

		int insertIndex = 0;
		// Compare and insert by priority
		JsonArrayList children = dataStore.getOrCreateChildren(parentId);
		int priority = dataStore.getPriority(item.getInt("id"));
		// Skips children until the first one whose priority is not above the item's, keeping
		// higher priorities first. Priorities [5, 3, 1] and an item priority of 3 give insertIndex
		// 1. An empty list gives 0.
		for (JsonMap child : (Iterable<JsonMap>) children) {
			if (priority >= dataStore.getPriority(child.getInt("id"))) {
				break;
			}

			insertIndex++;
		}

		dataStore.getOrCreateChildren(parentId).add(insertIndex, item);
		item.put("pid", parentId);
		// syncDisabled is raised only around the updateItem call and lowered right after it.
		dataStore.syncDisabled = true;
		dataStore.updateItem(item.getInt("id"));
		dataStore.syncDisabled = false;

		syncAdapterForTopView();

		setBusy(false);

		// Restart dragging
		GarrebexListView listView = currentListView();
		DragSortController floatViewManager = listView.getFloatViewManager();

		// A synthetic ACTION_DOWN at the flipper's current point, followed by a cancelled gesture,
		// prepares the list so startDrag can continue with the detached view at insertIndex and
		// the original touch offsets.
		MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, mFlipper.getCurrentX(),
				mFlipper.getCurrentY(), 0);
		mFlipper.dispatchTouchEvent(motionEvent);

		listView.setDragMode(0);
		floatViewManager.cancelGesture();
		listView.startDrag(insertIndex, draggedView, 12, dragDeltaX,
				dragDeltaY);
	}

	@Override
	public void onItemReparented(int position, int position2) {
		// Both items are read before the removal, because removing the first item shifts the
		// indices after it.
		JsonMap item = dataStore.getChildAt(position, parentId);
		JsonMap item2 = dataStore.getChildAt(position2, parentId);
		dataStore.getChildren(parentId).remove(item);
		int id2 = item2.getInt("id");
		// The item becomes the first child of the item at position2, and its pid is changed to
		// match.
		dataStore.getOrCreateChildren(id2).add(0, item);
		item.put("pid", id2);
		dataStore.syncDisabled = true;
		dataStore.updateItem(item.getInt("id"));
		dataStore.markNeedReorder(item.getInt("id"));
		dataStore.syncDisabled = false;

		syncAdapterForTopView();
		// Unlike onItemDropped, this path starts a sync after the local update is stored.
		dataStore.sync();
	}

	/**
	 * Loops the rotate animation on the sync icon until stopSyncAnimation clears it. It does
	 * nothing before the menu exists.
	 */
	protected void startSyncAnimation() {
		Animation myRotateAnim = AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		if (myRotateAnim != null) {
			if (syncIcon != null) {
				myRotateAnim.setRepeatCount(Animation.INFINITE);
				syncIcon.startAnimation(myRotateAnim);
			}
		} else {
			Timber.e("anim rotate is null");
		}
	}

	protected void stopSyncAnimation() {
		if (syncIcon != null)
			syncIcon.clearAnimation();
	}

	@Override
	public void onSyncStarted() {
		syncFailed = false;
		if (syncIcon != null) {
			syncIcon.setImageResource(R.drawable.sync_icon_thin_aaa);
		}
		startSyncAnimation();
	}

	@Override
	public void onFinish() {
		// A non-empty syncMessage counts as a failure even though the sync finished, so the next
		// sync press shows that message.
		if (!TextUtils.isEmpty(dataStore.syncMessage)) {
			if (syncIcon != null) {
				syncIcon.setImageResource(R.drawable.sync_icon_thin_error);
			}
			syncFailed = true;
		}
		stopSyncAnimation();
	}

	@Override
	public void onError() {
		syncFailed = true;
		if (syncIcon != null) {
			syncIcon.setImageResource(R.drawable.sync_icon_thin_error);
		}
		stopSyncAnimation();
	}

	@Override
	public void onDataChanged() {
		refreshIfIdle();
	}

	public void refreshIfIdle() {
		GarrebexListView listView = currentListView();
		// Reloading is deferred while a row is dragged or edited. pendingRefresh records that a
		// reload was skipped, and the drop or the end of the edit runs it.
		if (listView.getDragState() == 0 && !listView.isEditing()) {
			reloadData();
			pendingRefresh = false;
		} else {
			pendingRefresh = true;
		}
	}

	/**
	 * Reloads the database into the store, then rebinds only the top level.
	 */
	public void reloadData() {
		dataStore.reloadFromDatabase();
		syncAdapterForTopView();
	}

	BroadcastReceiver refreshReceiver = new RefreshReceiver(this);

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME actions arrive with a null event and close the editor. A key event also closes it
		// unless Shift is held. In that case false is returned and the EditText handles the key
		// itself.
		if (event != null) {
			if (!event.isShiftPressed()) {
				closeEditor();
				return true;
			}
		} else {
			closeEditor();
			return true;
		}

		return false;
	}

	/**
	 * Sets the busy flag, which onEditEnded clears when the edit is committed.
	 */
	@Override
	public void onEditStarted(int position) {
		setBusy(true);
		fabAdd.setVisibility(View.INVISIBLE);

		// editingState tells onKeyboardVisibilityChanged and closeEditor that the text editor is
		// open.
		editMode = editingState;

		Timber.i("onBeginEdit, pid=%d, pos=%d", parentId, position);

		JsonMap item = dataStore.getChildAt(position, parentId);
		accessoryBar.setVisibility(View.VISIBLE);
		accessoryBar.setColor(item.getInt("color"));
		editorLayout.setVisibility(View.VISIBLE);
		editorColorIndicator.setBackgroundColor(AppSettings.getColor(
				getApplicationContext(), item.getInt("color")));

		// Set edit area
		// -- prevent double assignment
		editorSummary.removeTextChangedListener(summaryWatcher);
		// The watcher is removed before setText so filling the field does not reach it. Removing
		// it first also keeps it from being added twice.
		editorSummary.setText(item.getString("summary"));
		editorSummary.addTextChangedListener(summaryWatcher);

		// Set keyboard
		editorSummary.setFocusableInTouchMode(true);
		// The keyboard is shown and the caret moved to the end only if focus was granted.
		if (editorSummary.requestFocus()) {
			// Set focus and caret position
			Timber.d("focus gained");
			InputMethodManager mgr = (InputMethodManager) MainListActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(editorSummary, InputMethodManager.SHOW_IMPLICIT);
			editorSummary.setSelection(editorSummary.getText().length());
		}

		// Alarm is stored in minutes
		long alarmMinutes = 0;
		if (item.containsKey("alarm")) {
			alarmMinutes = item.getInt("alarm");
		}

		Calendar cal = Calendar.getInstance();
		// Stored minutes become milliseconds in long arithmetic, so 30 gives 1,800,000 ms. A
		// missing alarm stays 0, which updateAlarmLabel hides.
		cal.setTimeInMillis(alarmMinutes * 1000 * 60);
		updateAlarmLabel(cal);
	}

	// -------
	// Events from Editor

	private TextWatcher summaryWatcher = new SummaryTextWatcher(this);

	@Override
	public void onEditEnded(int position) {
		final Editable editable = editorSummary.getText();

		GarrebexListView listView = currentListView();
		ListAdapter adapter = listView.getAdapter();
		JsonMap currentItem = (JsonMap) adapter.getItem(position);
		// Get position object
		int id = currentItem.getInt("id");

		String oldStr = currentItem.getString("summary");
		// parts[1] is the part of the new text that decides whether an unsaved item counts as
		// empty.
		String[] parts = TodoSyncManager.splitOwnerSummary(editable.toString());
		String shortStr = parts[1];

		Timber.d("id=%d, new text='%s', summary='%s', pure='%s'", id, editable,
				oldStr, shortStr);

		// An empty text deletes the item, and so does an unsaved item (id -1) whose parts[1] is
		// empty. Otherwise the item is saved only if the text changed or a color or alarm marker
		// is set. The markers are removed first, so a later edit with no change does not save
		// again.
		if (TextUtils.isEmpty(editable)
				|| (id == -1 && TextUtils.isEmpty(shortStr))) {
			dataStore.deleteItem(position, parentId);
			syncAdapterForTopView();
		} else if (oldStr.compareTo(editable.toString()) != 0
				|| currentItem.containsKey("_colorChanged")
				|| currentItem.containsKey("_alarmChanged")) {
			currentItem.remove("_colorChanged");
			currentItem.remove("_alarmChanged");
			dataStore.setSummary(id, editable.toString());
			// id -1 marks an item that has not been created yet, so it is created under parentId.
			// Existing items are updated.
			if (id == -1) {
				dataStore.createItem(parentId);
			} else {
				dataStore.updateItem(id);
			}
			syncAdapterForTopView();
		}
		// Clears the busy flag set by onEditStarted and addItem, then runs any refresh that was
		// skipped during the edit.
		setBusy(false);
		fabAdd.setVisibility(View.VISIBLE);
		if (pendingRefresh)
			refreshIfIdle();
	}

	// Escape key in editor view
	@Override
	public void closeEditor() {
		// With editMode 0, neither case matches and nothing happens.
		switch (editMode) {
			case editingState:
				// In editing mode, the keyboard and accessory bar are hidden, the field becomes
				// non-focusable, the list's edit is ended and the editor is hidden.
				editMode = 0;
				accessoryBar.setVisibility(View.GONE);

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(editorSummary.getWindowToken(), 0);
				editorSummary.setFocusableInTouchMode(false);

				currentListView().endEdit();
				editorLayout.setVisibility(View.GONE);
				break;

			case pickerState:
				// Picker mode steps back to editing mode: the picker is hidden and the keyboard
				// returns with the caret at the end.
				editMode = editingState;
				datetimePicker.setVisibility(View.GONE);

				editorSummary.setFocusableInTouchMode(true);
				if (editorSummary.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) MainListActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editorSummary,
							InputMethodManager.SHOW_IMPLICIT);
					editorSummary.setSelection(editorSummary.getText().length());
				}
				break;
		}
	}

	@Override
	public void onColorChanged() {
		int color = accessoryBar.getColor();

		// Configure background
		int topPos = currentListView().getFirstVisiblePosition();
		// The color is written to the item at the list's first visible position. The _colorChanged
		// marker makes onEditEnded save the item even if its text is unchanged.
		JsonMap item = dataStore.getChildAt(topPos, parentId);
		item.put("color", color);
		item.put("_colorChanged", 1);
		editorColorIndicator.setBackgroundColor(AppSettings.getColor(this,
				color));
	}

	@Override
	public void onTimePickerClicked() {
		// In picker mode, the keyboard can hide below without onKeyboardVisibilityChanged closing
		// the editor.
		editMode = pickerState;
		datetimePicker.setVisibility(View.VISIBLE);

		InputMethodManager mgr = (InputMethodManager) MainListActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editorSummary.getWindowToken(), 0);
	}

	/**
	 * Writes to the item at the first visible position, like onColorChanged. The _alarmChanged
	 * marker makes onEditEnded save the item.
	 */
	private void setAlarm(Calendar date) {
		int topPos = currentListView().getFirstVisiblePosition();
		JsonMap item = dataStore.getChildAt(topPos, parentId);

		// Milliseconds become whole minutes before the int cast, so 1,800,000 ms gives 30.
		long minuteValue = date.getTimeInMillis() / 1000 / 60;
		item.put("alarm", (int) minuteValue);
		item.put("_alarmChanged", 1);

		updateAlarmLabel(date);
	}

	private void updateAlarmLabel(Calendar date) {
		// A time of 0 or less means no alarm and hides the label. A time not before now is shown
		// in red, and a past time in grey.
		if (date.getTimeInMillis() > 0) {
			editorAlarmLayout.setVisibility(View.VISIBLE);
			editorAlarmText.setText(TodoListAdapter.dateFormat.format(date
					.getTime()));
			if (date.compareTo(Calendar.getInstance()) >= 0) {
				editorAlarmIcon.setImageResource(R.drawable.alarm_red);
				editorAlarmText.setTextColor(Color.RED);
			} else {
				editorAlarmIcon.setImageResource(R.drawable.alarm_grey);
				editorAlarmText.setTextColor(Color.GRAY);
			}
		} else {
			editorAlarmLayout.setVisibility(View.GONE);
		}
	}

	// ------
	// DateTime picker events
	@Override
	public void onDateSet(DateTimePicker picker, Calendar date) {
		setAlarm(date);
	}

	@Override
	public void onAlarmCleared(DateTimePicker picker) {
		// Clear the alarm
		Calendar cal = Calendar.getInstance();
		// Epoch 0 is stored as alarm 0, so the label hides. The editor then steps back from picker
		// mode to editing mode.
		cal.setTimeInMillis(0);
		setAlarm(cal);

		closeEditor();
	}

	@Override
	public void onPickerConfirmed(DateTimePicker picker) {
		closeEditor();
	}

	// Create, update or cancel the alarm and calendar event of an item
	@Override
	public void onRecord(JsonMap item, int id, boolean valid) {
		// An id of 0 means the item's own id is used. The alarm is set only when valid is true,
		// the time is still ahead and the item is active. Otherwise any pending alarm is cancelled
		// and a linked calendar event is deleted.
		if (id == 0) {
			id = item.getInt("id");
		}
		int state = item.getInt("state");

		long eventId = 0;
		// Check if there is already a calendar event under this id
		if (id > 0) {
			// Only positive ids are looked up; any other id starts with no linked event.
			eventId = dataStore.getEventId(id);
		}

		// Converts alarm minutes to milliseconds. The 60L and 1000L keep the product in long
		// arithmetic, so 30 gives 1,800,000 without int overflow.
		long time = 1000L * (item.getInt("alarm") * 60L);
		long now = Calendar.getInstance().getTimeInMillis();
		String summary = item.getString("summary");

		Intent intent = new Intent(this, GarrebexBroadcastReceiver.class);
		intent.putExtra("text", summary);
		// The item id is the request code, so each item has its own alarm and cancel matches the
		// same one. Extras do not make PendingIntents distinct, so FLAG_UPDATE_CURRENT replaces the
		// old text with the current one.
		PendingIntent basicPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager basicAlarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);

		if (time > 0) {
			Timber.d(String.format(
					"id=%d, time=%b, text=%s, state=%d, valid=%b", id,
					time > now, summary, state, valid));
		}

		long newEventId;
		if (valid && time > now && state == TaskState.ACTIVE) {
			basicAlarmManager.set(AlarmManager.RTC_WAKEUP, time,
					basicPendingIntent);

			// Add calendar event
			String calendarName = AppSettings.getCalendarName();
			// A new one-minute event is inserted only when no event is linked and a calendar name
			// is set. An already linked event is updated in place.
			if (eventId == 0 && !calendarName.isEmpty()) {
				newEventId = calendarHelper.insertEvent(summary, time, time
						+ 60 * 1000, calendarName);
				Timber.d("Added event: id=%d, calendar=%s", newEventId, calendarName);
			} else {
				if (eventId > 0) {
					int n = calendarHelper.updateEvent(summary, time, time + 60
							* 1000, eventId);
					Timber.d("Updated event: id=%d, rows=%d", eventId, n);
				}
				newEventId = eventId;
			}
		} else {
			basicAlarmManager.cancel(basicPendingIntent);

			if (eventId > 0) {
				int n = calendarHelper.deleteEvent(eventId);
				Timber.d("Deleted event: id=%d, rows=%d", eventId, n);
				newEventId = 0;
			} else {
				newEventId = eventId;
			}
		}

		// Save mapping between garrebex id to calendar event id
		if (newEventId != eventId) {
			// The store is written only when the link changed.
			dataStore.setEventId(id, newEventId);
		}
	}

	/**
	 * busy is static, so every instance of this activity shares it, and it outlives any single
	 * instance.
	 */
	public static void setBusy(boolean busy) {
		MainListActivity.busy = busy;
	}

	public static boolean isBusy() {
		return busy;
	}

	// A drag holds the busy flag, and nothing starts a drag while it is set.
	public static boolean isDragBlocked() {
		return busy;
	}

	/**
	 * Dragging uses the same busy flag, so a drag also blocks the adds, navigation and edits that
	 * check isBusy.
	 */
	public static void setDragging(boolean dragging) {
		setBusy(dragging);
	}

	/**
	 * Returns the field's live Editable, so changes made to it show in the editor.
	 */
	public Editable getEditorText() {
		return editorSummary.getText();
	}
}
