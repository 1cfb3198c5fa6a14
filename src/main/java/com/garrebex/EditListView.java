/*
 * Adds inline editing of one row to a drag-sortable list. startEdit saves the scroll position,
 * brings the row to the top, stretches the footer and dims everything below the row; endEdit
 * restores the saved position and the footer. While editing, touch-downs are intercepted and moves
 * are swallowed, and a touch below the edited row reports onTouchOutsideEdit. The dragging field
 * blocks that outside-touch check during transitions and is cleared by a posted DragResetRunnable.
 * A static flag in MainListActivity allows only one drag at a time.
 */
package com.garrebex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.mobeta.android.dslv.DragSortListView;

public class EditListView extends DragSortListView implements ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener {
	private OnItemModifiedListener listener;
	
	private int editPosition;
	private boolean editing;
	private int restorePosition;
	private int restoreOffset;
	private View footer;
	/**
	 * Coordinates of the latest event seen by onTouchEvent; onItemClick reads downX.
	 */
	private int downX;
	private int downY;
	/**
	 * True from startEdit or endEdit until the posted DragResetRunnable runs; while it is set, a
	 * touch-down is not treated as outside the edit.
	 */
	private boolean dragging;
	
	private GestureDetector gestureDetector;
	
	public void setOnItemModifiedListener(OnItemModifiedListener listener) {
		this.listener = listener;
	}
	
	private TodoListAdapter getGarrebexAdapter() {
		return (TodoListAdapter)getInputAdapter();
	}
	
	public void startEdit(int position) {
		suppressDragging();
		
		editing = true;
		
		editPosition = position;
		restorePosition = getFirstVisiblePosition();
		// Requires at least one visible child, since getChildAt(0) is read without a check.
		restoreOffset = this.getChildAt(0).getTop();

		Crashlytics.log(Log.DEBUG, "garrebex", String.format("Start edit pos at %d", position));
		Logger.verbose("edit position=" + position + ",restore position=" + restorePosition + ", offset=" + restoreOffset);

		getGarrebexAdapter().setSelectedPosition(position);
		// The empty view after the rows is stretched to the list height while editing; endEdit sets
		// it back to 0.
		footer.setMinimumHeight(getHeight());
		
		setSelection(position);
		// The listener hears onEditStarted 50 ms later, through EditStartNotifier, after
		// setSelection has been called.
		postDelayed(EditStartNotifier.create(this), 50);

		scheduleResumeDragging();
	}
	
	final void notifyEditStarted() {
		if (listener != null) {
			listener.onEditStarted(editPosition);
		}
	}
	
	public void endEdit() {
		// Returns without effect when not editing, so repeated calls change nothing.
		if (editing) {
			Logger.verbose("End edit pos=" + editPosition);
			
			suppressDragging();
			
			editing = false;
			
			getGarrebexAdapter().clearSelection();
			if (listener != null) {
				listener.onEditEnded(editPosition);
			}
			footer.setMinimumHeight(0);
			
			setSelection(restorePosition);
			scheduleResumeDragging();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		if (editing) {
			// Assumes the edited row is the first child at the top: everything below its height is
			// clipped and covered with white at alpha 0xd0, about 82 percent.
			int top = getChildAt(0).getHeight();
			RectF rect = new RectF(0, top, getWidth(), getBottom());
			
			canvas.clipRect(rect);
			canvas.drawColor(0xd0ffffff);
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// A tap in the right sixth of a non-header row is forwarded to the row's textChildCount
		// view; with a width of 600, only taps with downX above 500 count.
		if (position >= getHeaderViewsCount() && downX > getWidth() * 5 / 6) {
			if (view instanceof ViewGroup) {
				View text = ((ViewGroup) view).getChildAt(0);
				View textChild = text.findViewById(R.id.textChildCount);
				textChild.performClick();
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret;
		// Taking every touch-down while editing keeps the rows from receiving it, so onTouchEvent
		// can decide whether it fell outside the edit.
		if (editing && ev.getAction() == MotionEvent.ACTION_DOWN) {
			ret = true;
		}
		else {
			ret = super.onInterceptTouchEvent(ev);
		}
		return ret;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret;
		// Moves are swallowed while editing, so the list cannot scroll away from the edited row.
		if (editing && ev.getAction() == MotionEvent.ACTION_MOVE) {
			ret = true;
		}
		else {
			ret = super.dispatchTouchEvent(ev);
		}
		return ret;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		downX = (int)ev.getX();
		downY = (int)ev.getY();
		
		if (action == MotionEvent.ACTION_DOWN) {
			View firstChild = this.getChildAt(0);
			
			// listener must be set while editing, because it is called without a null check.
			// Touches on the first child, the edited row, fall through to normal handling.
			if (editing && !dragging) {
				if (ev.getY() > firstChild.getHeight()) {
					listener.onTouchOutsideEdit();
					return true;
				}
			}
		}
		
		gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	public boolean isEditing() {
		return editing;
	}

	/**
	 * A layout pass while editing (the keyboard opening, say) keeps the edited row at the top.
	 */
	@Override
	public void onGlobalLayout() {
		if (editing) {
			setSelection(editPosition);
		}
	}
	
	private void suppressDragging() {
		dragging = true;
	}
	
	private void scheduleResumeDragging() {
        Runnable r = DragResetRunnable.create(this);
		post(r);
	}
	
	final void resumeDragging() {
		dragging = false;
	}
	
	@Override
	public boolean startDrag(int position, View floatView, int dragFlags, int deltaX, int deltaY) {
		boolean ret = false;
		// A second start is refused and returns false while the shared flag from an earlier drag
		// is still set.
		if (MainListActivity.isDragging()) {
			Logger.info("Blocked");
		}
		else {
			Logger.verbose("dragdrop: start, pos=" + position + ", flag=0x" + Integer.toHexString(dragFlags));
			MainListActivity.setDragging(true);
			ret = super.startDrag(position, floatView, dragFlags, deltaX, deltaY);
		}
		return ret;
	}

	@Override
	public boolean stopDrag(boolean remove, float velocityX) {
		Logger.verbose("dragdrop: stop");
		// Clears the shared flag that startDrag set, so the next drag can begin.
		MainListActivity.setDragging(false);
		return super.stopDrag(remove, velocityX);
	}
	
	public EditListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An empty view after the rows, stretched while editing so that even the last rows can be
		// scrolled to the top.
		footer = new View(context);
		addFooterView(footer);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// D-pad and Home/End keys are consumed so they cannot move the selection or scroll the
		// list.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
			keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
			keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
			keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
			keyCode == KeyEvent.KEYCODE_DPAD_UP ||
			keyCode == KeyEvent.KEYCODE_MOVE_HOME ||
			keyCode == KeyEvent.KEYCODE_MOVE_END) {
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		boolean ret;
		// Scroll-wheel events are dropped while a drag is in progress, as are trackball moves
		// below.
		if (MainListActivity.isDragging() && event.getAction() == MotionEvent.ACTION_SCROLL) {
			ret = true;
		}
		else {
			ret = super.onGenericMotionEvent(event);
		}
		return ret;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean ret;
		if (MainListActivity.isDragging() && event.getAction() == MotionEvent.ACTION_MOVE) {
			ret = true;
		}
		else {
			ret = super.onTrackballEvent(event);
		}
		return ret;
	}	
}
