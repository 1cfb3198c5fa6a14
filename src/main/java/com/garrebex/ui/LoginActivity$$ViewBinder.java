/*
 * Looks up the login form's views and stores them in the activity's fields. The username and
 * password views are cast to the fields' declared type. A click listener is attached to the
 * sign-in button. unbind nulls the four fields so the activity stops holding the views.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.garrebex.R;

public class LoginActivity$$ViewBinder implements ViewBinder<LoginActivity> {
  @Override public void bind(Finder finder, final LoginActivity target, Object source) {
    View view;
    // castView throws, naming the field, if the found view is not the field's declared type, here
    // EditText.
    target.mUsernameView = finder.castView(finder.findRequiredView(source, R.id.username, "field 'mUsernameView'"), R.id.username, "field 'mUsernameView'");
    target.mPasswordView = finder.castView(finder.findRequiredView(source, R.id.password, "field 'mPasswordView'"), R.id.password, "field 'mPasswordView'");
    target.mLoginFormView = finder.findRequiredView(source, R.id.login_form, "field 'mLoginFormView'");
    target.mBottomBannerView = finder.findRequiredView(source, R.id.bottom_banner, "field 'mBottomBannerView'");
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
