/*
 * Lists in-app feature tips. Each tip ties a preference key, prefixed with "feature_", to the view
 * it points at and to its title and text string resources; CALENDAR_SYNC's key is
 * "feature_calendar_sync".
 */
package com.garrebex;

public enum FeatureTip {
	CALENDAR_SYNC("calendar_sync", R.id.spinner_calendar, R.string.tip_calendar_sync_title, R.string.tip_calendar_sync_text);
	
	private String prefKey;
	private int viewId;
	private int titleResId;
	private int textResId;
	
	FeatureTip(String key, int viewId, int titleResId, int textResId) {
		this.prefKey = "feature_" + key;
		this.viewId = viewId;
		this.titleResId = titleResId;
		this.textResId = textResId;
	}
	
	String getPrefKey() {
		return prefKey;
	}
	
	int getViewId() {
		return viewId;
	}
	
	int getTitleResId() {
		return titleResId;
	}
	
	int getTextResId() {
		return textResId;
	}
}
