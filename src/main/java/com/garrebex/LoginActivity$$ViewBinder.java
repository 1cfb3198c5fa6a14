/*
 * Binds LoginActivity's user name and password fields, form and banner views from source, casting
 * only the text fields, and sets a listener on the sign-in button; unbind nulls the four stored
 * fields but leaves the listener.
 */
package com.garrebex;

import android.view.View;

import butterknife.ButterKnife;

public class LoginActivity$$ViewBinder implements ButterKnife.ViewBinder<LoginActivity> {
  @Override public void bind(ButterKnife.Finder finder, final LoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUsernameView'");
    target.mUsernameView = finder.castView(view, R.id.username, "field 'mUsernameView'");
    view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
    target.mPasswordView = finder.castView(view, R.id.password, "field 'mPasswordView'");
    view = finder.findRequiredView(source, R.id.login_form, "field 'mLoginFormView'");
    target.mLoginFormView = view;
    view = finder.findRequiredView(source, R.id.bottom_banner, "field 'mBottomBannerView'");
    target.mBottomBannerView = view;
    // This button is looked up only for its listener and is not kept in a field, so unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.sign_in_button, "method 'onSignIn'");
    view.setOnClickListener(
      new LoginSignInClickListener(this, target)
    );
  }

  @Override public void unbind(LoginActivity target) {
    target.mUsernameView = null;
    target.mPasswordView = null;
    target.mLoginFormView = null;
    target.mBottomBannerView = null;
  }
}
