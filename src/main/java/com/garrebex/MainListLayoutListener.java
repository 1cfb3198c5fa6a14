package com.garrebex;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Forwards every global layout pass to MainListActivity.onKeyboardChanged, together with the view
 * given at creation, until the listener is removed.
 */
final class MainListLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final MainListActivity activity;
    private final View view;

    private MainListLayoutListener(MainListActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    public static ViewTreeObserver.OnGlobalLayoutListener create(MainListActivity activity, View view) {
        return new MainListLayoutListener(activity, view);
    }

    @Override
    public void onGlobalLayout() {
        activity.onKeyboardChanged(view);
    }
}
