// Stand-in for the drag-sort list library's controller and float-view manager,
// com.mobeta.android.dslv.DragSortController, as MainListActivity uses it. As the list's touch
// listener it starts a drag of the row under a long-press (with a picture of the row as float
// view) and removes a row flung sideways, both through the list's startDrag and stopDrag.
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DragSortController extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final DragSortListView list;
    private final GestureDetector detector;
    private boolean removeEnabled;
    private boolean dragOut;
    private int backgroundColor;

    /** The callers ask for no drag handle (0), drags on a long press (2), removal by fling (1): the only modes here. */
    public DragSortController(DragSortListView list, int dragHandleId, int dragInitMode, int removeMode) {
        this.list = list;
        detector = new GestureDetector(list.getContext(), this);
    }

    /** Fling removal on or off. */
    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    /** Background colour of the float view. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** Whether a dragged row may also move left, out past the list's edge. */
    public void setDragOutEnabled(boolean dragOut) {
        this.dragOut = dragOut;
    }

    /** Ends the list's drag without a drop and hands its float view on, for a drag in another list. */
    public View detachFloatView(View floatView) {
        list.cancelDrag();
        return floatView;
    }

    /** Forgets the gesture under way, so that it starts no drag of its own. */
    public void cancelGesture() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        detector.onTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        return detector.onTouchEvent(ev);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int which = rowAt(e);
        if (which >= 0 && list.getDragState() == 0) {
            View row = row(which);
            if (list.startDrag(which, floatView(row), dragOut ? 14 : 12,
                    (int) e.getX() - row.getLeft(), (int) e.getY() - row.getTop())) {
                cancelGesture();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int which = e1 == null ? -1 : rowAt(e1);
        return removeEnabled && which >= 0 && list.getDragState() == 0 && Math.abs(velocityX) > Math.abs(velocityY)
                && list.startDrag(which, floatView(row(which)), 12, 0, 0) && list.stopDrag(true, velocityX);
    }

    /** Data position of the row under the event, or -1. */
    private int rowAt(MotionEvent e) {
        int which = list.pointToPosition((int) e.getX(), (int) e.getY()) - list.getHeaderViewsCount();
        return which >= 0 && list.getInputAdapter() != null && which < list.getInputAdapter().getCount() ? which : -1;
    }

    private View row(int which) {
        return list.getChildAt(which + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** A picture of the row on the background colour. */
    private View floatView(View row) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()),
                Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));
        ImageView view = new ImageView(list.getContext());
        view.setBackgroundColor(backgroundColor);
        view.setImageBitmap(bitmap);
        return view;
    }
}
