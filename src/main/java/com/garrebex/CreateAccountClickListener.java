package com.garrebex;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that calls CreateAccountActivity.onCreateAccount; binder is stored but
 * not used here.
 */
class CreateAccountClickListener extends DebouncingOnClickListener {
  final CreateAccountActivity$$ViewBinder binder;
  final CreateAccountActivity activity;

  CreateAccountClickListener(CreateAccountActivity$$ViewBinder binder, CreateAccountActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

  @Override public void doClick(View p0) {
    activity.onCreateAccount();
  }
}
