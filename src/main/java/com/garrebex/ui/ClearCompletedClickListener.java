package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that calls SettingsMainActivity.OnClearCompleted; binder is stored but
 * not used here.
 */
class ClearCompletedClickListener extends DebouncingOnClickListener {
  final SettingsMainActivity$$ViewBinder binder;
  final SettingsMainActivity activity;

  ClearCompletedClickListener(SettingsMainActivity$$ViewBinder binder, SettingsMainActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

  @Override public void doClick(View p0) {
    activity.OnClearCompleted();
  }
}
