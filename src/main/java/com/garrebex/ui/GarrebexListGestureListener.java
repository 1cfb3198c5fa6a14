package com.garrebex.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap on a row that is not being edited starts editing it. A tap on the right sixth is left to
 * GarrebexListView.onItemClick, which opens the row's sub-list.
 */
class GarrebexListGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final GarrebexListView view;

    GarrebexListGestureListener(GarrebexListView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int position = view.pointToPosition((int) e.getX(), (int) e.getY()) - view.getHeaderViewsCount();
        if (!view.editing && !MainListActivity.isBusy() && position >= 0
                && position < view.getInputAdapter().getCount() && e.getX() <= view.getWidth() * 5 / 6) {
            view.startEdit(position);
        }
        return false;
    }
}
