package com.garrebex.ui;

import android.view.View;

import com.garrebex.json.JsonMap;

/**
 * Captures the drop arguments so onItemDropped can run later with the values fixed at creation.
 */
final class RowUpdateTask implements Runnable {
    private final MainListActivity activity;
    private final JsonMap row;
    private final View rowView;
    private final int position;
    private final int count;

    private RowUpdateTask(MainListActivity activity, JsonMap row, View rowView, int position, int count) {
        this.activity = activity;
        this.row = row;
        this.rowView = rowView;
        this.position = position;
        this.count = count;
    }

    /**
     * Returns the Runnable type, so callers do not depend on this class.
     */
    public static Runnable create(MainListActivity activity, JsonMap row, View rowView, int position, int count) {
        return new RowUpdateTask(activity, row, rowView, position, count);
    }

    @Override
    public void run() {
        activity.onItemDropped(row, rowView, position, count);
    }
}
