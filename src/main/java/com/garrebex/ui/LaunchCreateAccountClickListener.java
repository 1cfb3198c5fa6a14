/*
 * Debounced click handler: a tap on the bound view, unless it follows another too quickly, calls
 * LaunchActivity.onCreateAccount; the view itself is ignored.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class LaunchCreateAccountClickListener extends DebouncingOnClickListener {
  final LaunchActivity$$ViewBinder binder;
  final LaunchActivity activity;

  LaunchCreateAccountClickListener(LaunchActivity$$ViewBinder binder, LaunchActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

  @Override public void doClick(View p0) {
    activity.onCreateAccount();
  }
}
