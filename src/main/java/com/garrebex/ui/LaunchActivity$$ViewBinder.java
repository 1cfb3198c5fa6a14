/*
 * Wires the launch screen's two buttons to click listeners built from this binder and the target
 * activity. The description strings name the handler methods that a binding error would report. No
 * fields are stored, so unbind has nothing to clear.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.garrebex.R;

public class LaunchActivity$$ViewBinder implements ViewBinder<LaunchActivity> {
  @Override public void bind(Finder finder, final LaunchActivity target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks this id, so a missing button fails at bind time.
    view = finder.findRequiredView(source, R.id.btn_show_sign_in, "method 'onSignIn'");
    view.setOnClickListener(
      new LaunchSignInClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.btn_show_create_account, "method 'onCreateAccount'");
    view.setOnClickListener(
      new LaunchCreateAccountClickListener(this, target)
    );
  }

  @Override public void unbind(LaunchActivity target) {
  }
}
