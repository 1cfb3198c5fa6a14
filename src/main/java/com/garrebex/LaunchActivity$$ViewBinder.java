/*
 * Attaches click listeners to the sign-in and create-account buttons of LaunchActivity, each built
 * from this binder and the target.
 */
package com.garrebex;

import android.view.View;

import butterknife.ButterKnife;

public class LaunchActivity$$ViewBinder implements ButterKnife.ViewBinder<LaunchActivity> {
  @Override public void bind(ButterKnife.Finder finder, final LaunchActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_show_sign_in, "method 'onSignIn'");
    view.setOnClickListener(
      new LaunchSignInClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.btn_show_create_account, "method 'onCreateAccount'");
    view.setOnClickListener(
      new LaunchCreateAccountClickListener(this, target)
    );
  }

  /**
   * Nothing to clear, since bind stores no views in the target.
   */
  @Override public void unbind(LaunchActivity target) {
  }
}
