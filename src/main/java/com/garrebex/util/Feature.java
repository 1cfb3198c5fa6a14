/*
 * Lists the features that get a one-time tip; each one ties a preference key to a view id and to
 * title and text string resources.
 */
package com.garrebex.util;

import com.garrebex.R;

public enum Feature {
    CALENDAR_SYNC("calendar_sync", R.id.spinner_calendar, R.string.tip_calendar_sync_title, R.string.tip_calendar_sync_text);


    private String key;
    private int viewId;
    private int titleResId, textResId;
    Feature(String key, int viewId, int titleResId, int textResId) {
        // Keys are prefixed, so calendar_sync becomes feature_calendar_sync.
        this.key = "feature_" + key;
        this.viewId = viewId;
        this.titleResId = titleResId;
        this.textResId = textResId;
    }

    /**
     * Package-private, so only com.garrebex.util reads or writes these preference keys.
     */
    String getKey() { return key; }

    public int getViewId() { return viewId; }
    public int getTitleResId() { return titleResId; }
    public int getTextResId() { return textResId; }
}
