/*
 * Debounced click handler: a tap on the bound view, unless it follows another too quickly, calls
 * LoginActivity.onSignIn and ignores the view.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class LoginSignInClickListener extends DebouncingOnClickListener {
  final LoginActivity$$ViewBinder binder;
  final LoginActivity activity;

  LoginSignInClickListener(LoginActivity$$ViewBinder binder, LoginActivity activity) {
    this.binder = binder;
    this.activity = activity;
  }

  @Override public void doClick(View p0) {
    activity.onSignIn();
  }
}
