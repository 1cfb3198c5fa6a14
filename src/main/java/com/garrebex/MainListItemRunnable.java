package com.garrebex;

import android.view.View;

import com.garrebex.json.JsonMap;

/**
 * Captures the item, its view, position and id at creation and passes exactly those to dropItem
 * when run later, even if the list has changed since.
 */
final class MainListItemRunnable implements Runnable {

    private final MainListActivity activity;
    private final JsonMap item;
    private final View view;
    private final int position;
    private final int id;

    private MainListItemRunnable(MainListActivity activity, JsonMap item, View view, int position, int id){
        this.activity = activity;
        this.item = item;
        this.view = view;
        this.position = position;
        this.id = id;
    }

    public static Runnable create(MainListActivity activity, JsonMap item, View view, int position, int id){
        return new MainListItemRunnable(activity, item, view, position, id);
    }

    @Override
    public void run(){
        activity.dropItem(item, view, position, id);
    }
}
