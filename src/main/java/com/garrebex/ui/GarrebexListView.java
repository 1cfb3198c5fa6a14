/*
 * Adds an edit mode and reparenting to a drag-sort list. startEdit scrolls the chosen row to the
 * top, dims the rows below and blocks scrolling, and endEdit restores the earlier first visible
 * row; both set layoutLocked and post a relayout runnable. While editing with the layout unlocked,
 * a tap below the edited row asks the listener to close the editor. During a drag, hovering the
 * middle third of another row marks it, and a drop there is reported as a reparent instead of a
 * move.
 */
package com.garrebex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.garrebex.R;

import timber.log.Timber;

public class GarrebexListView extends DragSortListView implements ViewTreeObserver.OnGlobalLayoutListener,
        AdapterView.OnItemClickListener {
    boolean editing = false;
    private int editPosition = -1;
    /**
     * First visible position, and its child's top offset, taken when editing starts; endEdit
     * scrolls back to that position.
     */
    private int restorePosition = -1;
    private int restoreOffset = -1;
    /**
     * Adapter position currently marked as a reparent target, or -1 when there is none.
     */
    private int hoveredPosition = -1;
    boolean layoutLocked = false;
    private View footer;
    private GarrebexListListener listener = null;
    private GestureDetector gestureDetector = new GestureDetector(this.getContext(), new GarrebexListGestureListener(this));
    
    // motion events
    int touchX, touchY;

    public GarrebexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setOnItemModifiedListener(GarrebexListListener listener) {
        this.listener = listener;
    }

    private void initView() {
        footer = new View(this.getContext());
        addFooterView(footer);
        setItemsCanFocus(true);
        setOnItemClickListener(this);
    }

    private TodoListAdapter getGarrebexAdapter() {
        return (TodoListAdapter) this.getInputAdapter();
    }

    public void startEdit(int position) {
        lockLayout();
        
        editing = true;
        editPosition = position;
        restorePosition = getFirstVisiblePosition();
        // Expects at least one visible child, since getChildAt(0) is read directly.
        restoreOffset = getChildAt(0).getTop();
        Timber.i("Start edit pos at %d", position);

        Timber.d("edit position=" + position + ",restore position=" + restorePosition + ", offset=" + restoreOffset);

        getGarrebexAdapter().setSelectedPosition(position);

        // scroll the entire list so the edited item moves to the top of the screen
        footer.setMinimumHeight(this.getHeight());
        // The footer, now as tall as the list, gives room to scroll even the last row to the top.
        // With an 800 px list, up to 800 px of blank space can follow the final row.
        this.setSelection(position);

        // continue after the scroll has had time to finish
        this.postDelayed(GarrebexListFocusRunnable.create(this), 50);
        
        // post has no delay, so the relayout runnable runs before the focus runnable queued 50 ms
        // out.
        this.scheduleRelayout();
    }

    final void notifyEditStarted() {
        if (listener != null) {
            listener.onEditStarted(editPosition);
        }
    }

    public void endEdit() {
        if (editing) {
            Timber.d("End edit pos=" + editPosition);
            lockLayout();

            editing = false;
            getGarrebexAdapter().clearSelection();

            if (listener != null) {
                listener.onEditEnded(editPosition);
            }

            // restore position in full list
            footer.setMinimumHeight(0);
            this.setSelection(restorePosition);
            
            this.scheduleRelayout();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (editing) {
            // Assumes the edited row is child 0, as startEdit scrolled it to the top. The clip
            // leaves that row bright, and the 0xd0 alpha, about 82 percent opaque, whitens the
            // rest.
            canvas.clipRect(new RectF(0, getChildAt(0).getHeight(), getWidth(), getBottom()));
            canvas.drawColor(0xd0ffffff); // semi-transparent white over the items below the edited one
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // With a row 600 px wide, only touches with touchX above 500 count; header rows are
        // skipped.
        if (position >= getHeaderViewsCount() && touchX > getWidth() * 5 / 6) {
            // a click on the right sixth of the item goes to its child count view
            if (view instanceof ViewGroup) { 
                View clickView  = ((ViewGroup)view).getChildAt(0).findViewById(R.id.textChildCount);
                clickView.performClick();
            }
        }
    }    
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking the down event while editing routes the whole gesture to this list's onTouchEvent
        // instead of to the rows.
        if (editing && ev.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swallowing moves while editing keeps the list from scrolling or starting a drag.
        if (editing && ev.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
                
        // The coordinates are recorded for every event so onItemClick, which runs later, can test
        // where the row was tapped.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();        
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = this.getChildAt(0);
            if (editing && !layoutLocked) {
                // The edited row sits at the top, so a y past child 0's height means the touch
                // fell on the dimmed rows. While the layout is locked, such taps fall through.
                if (ev.getY() > view.getHeight()) {
                    // touch below the edited item
                    listener.closeEditor();
                    return true;
                }
            }
        }
        // Every event not consumed above also reaches the gesture detector before the normal list
        // handling.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public boolean isEditing() {
        return editing;
    }
    
    private void lockLayout() {
        layoutLocked = true;
    }

    private void scheduleRelayout() {
        this.post(GarrebexListRelayoutRunnable.create(this));
    }

    final void unlockLayout() {
        layoutLocked = false;
    }

    @Override
    public boolean startDrag(int position, View floatView, int flags, int deltaX, int deltaY) {
        boolean ret = false;
        if (MainListActivity.isDragBlocked()) {
            // don't support drag-n-drop when gestures are blocked
            Timber.i("Start drag blocked");
        } else {
            Timber.d("dragdrop: start, pos=" + position + ", flag=0x" + Integer.toHexString(flags));
            MainListActivity.setDragging(true);
            ret = super.startDrag(position, floatView, flags, deltaX, deltaY);
        }
        return ret;
    }

    @Override
    public boolean stopDrag(boolean remove, float velocityX) {
        Timber.d("dragdrop: stop");
        MainListActivity.setDragging(false);
        boolean ret = super.stopDrag(remove, velocityX);
        // The hover is cleared only after super.stopDrag returns, so any drop handling inside
        // super still sees hoveredPosition.
        markHovered(-1);
        return ret;
    }

    @Override
    protected void onDragMove(int x, int y) {
        // Only a sub-list's drag lets the row move left of the list; past its edge the row goes on
        // being dragged in the parent list.
        if (getFloatView().getLeft() < -ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            listener.onItemDragStarted(getSourcePosition());
            return;
        }
        // The finger over the middle third of another row hovers it; a drop there reparents.
        int position = pointToPosition(x, y) - getHeaderViewsCount();
        // pointToPosition returns -1 off any row, which makes getChildAt return null and so clears
        // the hover. For a row with top 300 and height 90, a y between 330 and 360 hovers it.
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        boolean middle = row != null && y > row.getTop() + row.getHeight() / 3
                && y < row.getBottom() - row.getHeight() / 3;
        // Excludes the dragged row itself and positions at or past the adapter count, such as the
        // footer.
        markHovered(middle && position != getSourcePosition() && position < getInputAdapter().getCount()
                ? position : -1);
    }

    @Override
    protected void onDrop(int from, int to) {
        // A marked target turns the drop into a reparent and skips the normal reorder.
        if (hoveredPosition >= 0) {
            listener.onItemReparented(from, hoveredPosition);
        } else {
            super.onDrop(from, to);
        }
    }

    private void markHovered(int position) {
        hoveredPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TodoRowLayout) {
                ((TodoRowLayout) getChildAt(i)).setMoveHovered(
                        getFirstVisiblePosition() + i - getHeaderViewsCount() == position);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Nothing registers the list for layout passes: the edit's layout lock is lifted by the
        // posted GarrebexListRelayoutRunnable.
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_MOVE_HOME:
        case KeyEvent.KEYCODE_MOVE_END:
            // navigation keys are ignored
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (MainListActivity.isDragBlocked() && event.getAction() == MotionEvent.ACTION_SCROLL) {
            // don't support scrollbar when gestures are blocked
            return true;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (MainListActivity.isDragBlocked() && event.getAction() == MotionEvent.ACTION_MOVE) {
            // don't support trackball when gestures are blocked
            return true;
        } else {
            return super.onTrackballEvent(event);
        }
    }
}
