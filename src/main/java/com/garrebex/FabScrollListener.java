package com.garrebex;

import android.widget.AbsListView;

/**
 * Calls fabAdd.show() when scrolling goes idle and fabAdd.hide() for any other scroll state; onScroll
 * does nothing.
 */
class FabScrollListener implements AbsListView.OnScrollListener {
    final MainListActivity activity;

    FabScrollListener(MainListActivity activity){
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

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
