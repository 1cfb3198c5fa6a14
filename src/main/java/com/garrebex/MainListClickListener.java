/*
 * Adapts MainListActivity to View.OnClickListener. The private constructor leaves create as the
 * way to build one, and each instance holds the activity for as long as a view keeps it.
 */
package com.garrebex;

import android.view.View;

/**
 * Routes every click to MainListActivity.triggerSync with the clicked view.
 */
final class MainListClickListener implements View.OnClickListener {

    private final MainListActivity activity;

    private MainListClickListener(MainListActivity activity){
        this.activity = activity;
    }

    public static View.OnClickListener create(MainListActivity activity){
        return new MainListClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.triggerSync(view);
    }
}
