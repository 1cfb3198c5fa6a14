package com.garrebex;

import android.view.View;

import com.garrebex.json.JsonMap;

/**
 * Captures the item, its float view and drag offsets at creation and passes exactly those to
 * dropItem when run later, even if the list has changed since.
 */
final class MainListItemRunnable implements Runnable {

    private final MainListActivity activity;
    private final JsonMap item;
    private final View floatView;
    private final int dragDeltaX;
    private final int dragDeltaY;

    private MainListItemRunnable(MainListActivity activity, JsonMap item, View floatView, int dragDeltaX, int dragDeltaY){
        this.activity = activity;
        this.item = item;
        this.floatView = floatView;
        this.dragDeltaX = dragDeltaX;
        this.dragDeltaY = dragDeltaY;
    }

    public static Runnable create(MainListActivity activity, JsonMap item, View floatView, int dragDeltaX, int dragDeltaY){
        return new MainListItemRunnable(activity, item, floatView, dragDeltaX, dragDeltaY);
    }

    @Override
    public void run(){
        activity.dropItem(item, floatView, dragDeltaX, dragDeltaY);
    }
}
