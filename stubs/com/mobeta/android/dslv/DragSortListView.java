// Stand-in for the drag-sort list library's ListView, com.mobeta.android.dslv.DragSortListView:
// GarrebexListView and EditListView extend it, MainListActivity drives it.
// A drag starts through startDrag (called by the app, or by the DragSortController on a
// long-press); the float view follows the finger, the row under the finger becomes the target, and
// release ends the drag through stopDrag, which calls DragSortListener.drop(from, to).
// Positions are data positions (header rows not counted). Touches go in through dispatchTouchEvent;
// the touch listener (the controller) sees each one first.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class DragSortListView extends ListView {
    /** Told of each drop, move over another row and removal of a dragged row. */
    public interface DragSortListener {
        /** A dragged row was dropped: data positions from and to. */
        void drop(int from, int to);

        /** A dragged row moved over another row: data positions from and to. */
        void drag(int from, int to);

        /** A row was flung aside: its data position. */
        void remove(int which);
    }

    private OnTouchListener touchListener;
    private DragSortController floatViewManager;
    private DragSortListener listener;
    private ListAdapter inputAdapter;
    private View floatView;
    private int dragState; // 0 idle, 1 dragging
    private int source = -1;
    private int target = -1;
    private int dragFlags;
    private int dragDeltaX;
    private int dragDeltaY;
    private int lastX;
    private int lastY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts dragging the row at data position position with floatView drawn under the
     * finger, deltaX/deltaY from the view's top-left corner. flags: 1 and 2 let the float view move
     * right and left of the list's edge (vertical moves always follow). False if a drag runs.
     */
    public boolean startDrag(int position, View floatView, int flags, int deltaX, int deltaY) {
        if (dragState != 0 || floatView == null) {
            return false;
        }
        // The list and its rows drop the gesture that they were following.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        this.floatView = floatView;
        source = position;
        target = position;
        dragFlags = flags;
        dragDeltaX = deltaX;
        dragDeltaY = deltaY;
        dragState = 1;
        floatView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        moveFloatView(lastX, lastY);
        return true;
    }

    /**
     * Ends the drag: remove true hands the row to DragSortListener.remove, else it is dropped
     * (onDrop). A cancelled drag calls neither. False if no drag runs.
     */
    public boolean stopDrag(boolean remove, float velocityX) {
        if (dragState == 0) {
            return false;
        }
        int from = source;
        dragState = 0;
        floatView = null;
        invalidate();
        if (from >= 0 && remove) {
            if (listener != null) {
                listener.remove(from);
            }
        } else if (from >= 0) {
            onDrop(from, target);
        }
        return true;
    }

    /** Ends the drag through stopDrag without a drop or a removal. */
    void cancelDrag() {
        source = -1;
        stopDrag(false, 0);
    }

    /** Called on release with the dragged row and the row under the finger: calls DragSortListener.drop. */
    protected void onDrop(int from, int to) {
        if (listener != null && from != to) {
            listener.drop(from, to);
        }
    }

    /** Called after each move of a drag, the float view already moved: x, y where the finger is. */
    protected void onDragMove(int x, int y) {
    }

    private void moveFloatView(int x, int y) {
        int left = x - dragDeltaX;
        if (left > 0 && (dragFlags & 1) == 0 || left < 0 && (dragFlags & 2) == 0) {
            left = 0;
        }
        int top = y - dragDeltaY;
        floatView.layout(left, top, left + floatView.getMeasuredWidth(), top + floatView.getMeasuredHeight());

        int under = pointToPosition(Math.max(0, Math.min(x, getWidth() - 1)), y) - getHeaderViewsCount();
        if (under >= 0 && inputAdapter != null && under < inputAdapter.getCount() && under != target) {
            target = under;
            if (listener != null) {
                listener.drag(source, target);
            }
        }
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = (int) ev.getX();
        lastY = (int) ev.getY();
        if (dragState != 0) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloatView(lastX, lastY);
                onDragMove(lastX, lastY);
                break;
            case MotionEvent.ACTION_UP:
                moveFloatView(lastX, lastY);
                stopDrag(false, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            }
            return true;
        }
        if (touchListener != null && touchListener.onTouch(this, ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatView.getLeft(), floatView.getTop());
            floatView.draw(canvas);
            canvas.restore();
        }
    }

    /** The listener sees every touch of the list first, rows included (see dispatchTouchEvent). */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        touchListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        inputAdapter = adapter;
        super.setAdapter(adapter);
    }

    /** The adapter that was set, without the header and footer wrapper. */
    public ListAdapter getInputAdapter() {
        return inputAdapter;
    }

    public void setFloatViewManager(DragSortController manager) {
        floatViewManager = manager;
    }

    public DragSortController getFloatViewManager() {
        return floatViewManager;
    }

    public void setDragSortListener(DragSortListener l) {
        listener = l;
    }

    /** The view that follows the finger, laid out where it is drawn; null when no drag runs. */
    public View getFloatView() {
        return floatView;
    }

    public int getDragDeltaX() {
        return dragDeltaX;
    }

    public int getDragDeltaY() {
        return dragDeltaY;
    }

    /** 0 when no drag runs. */
    public int getDragState() {
        return dragState;
    }

    /** Data position of the dragged row. */
    public int getSourcePosition() {
        return source;
    }

    /** This stand-in has one drag mode (0). */
    public void setDragMode(int mode) {
    }
}
