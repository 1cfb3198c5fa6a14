/*
 * Shows the add button when the list comes to rest, and hides it while a touch scroll or a fling
 * is under way. It reaches the button through the activity's fabAdd field; per-frame scroll
 * positions are ignored.
 */
package com.garrebex.ui;

import android.widget.AbsListView;

/**
 * OnScrollListener to hide the floating action button during list scroll
 */
/*package*/ class FabScrollListener implements AbsListView.OnScrollListener {
    final MainListActivity activity;

    FabScrollListener(MainListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            activity.fabAdd.show();
        } else {
            activity.fabAdd.hide();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
