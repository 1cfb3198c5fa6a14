/*
 * Packages one finished drag into a Runnable: the row's data, the dragged view and its x and y
 * offsets. When the task runs, it passes these values unchanged to the activity's onItemDropped,
 * so the drop is handled whenever the runnable is executed rather than at creation.
 */
package com.garrebex.ui;

import android.view.View;

import com.garrebex.json.JsonMap;

final class RowUpdateTask implements Runnable {
    private final MainListActivity activity;
    private final JsonMap row;
    private final View draggedView;
    private final int dragDeltaX;
    private final int dragDeltaY;

    private RowUpdateTask(MainListActivity activity, JsonMap row, View draggedView, int dragDeltaX, int dragDeltaY) {
        this.activity = activity;
        this.row = row;
        this.draggedView = draggedView;
        this.dragDeltaX = dragDeltaX;
        this.dragDeltaY = dragDeltaY;
    }

    /**
     * The return type is plain Runnable, so callers can only run the task and cannot read or
     * change its captured values.
     */
    public static Runnable create(MainListActivity activity, JsonMap row, View draggedView, int dragDeltaX, int dragDeltaY) {
        return new RowUpdateTask(activity, row, draggedView, dragDeltaX, dragDeltaY);
    }

    @Override
    public void run() {
        activity.onItemDropped(row, draggedView, dragDeltaX, dragDeltaY);
    }
}
