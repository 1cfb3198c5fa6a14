package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that calls SettingsMainActivity.onNotification; binder is stored but not
 * used here.
 */
class NotificationClickListener extends DebouncingOnClickListener {
  final SettingsMainActivity$$ViewBinder binder;
  final SettingsMainActivity activity;

  NotificationClickListener(SettingsMainActivity$$ViewBinder binder, SettingsMainActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

  @Override public void doClick(View p0) {
    activity.onNotification();
  }
}
