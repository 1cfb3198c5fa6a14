/*
 * Binds CreateAccountActivity to its layout for ButterKnife: bind looks up each required view in
 * source by id and casts the text fields into the target's fields. It stores the form and banner
 * as plain Views and hooks the create-account button to a listener built from this binder and the
 * target; unbind clears the stored fields.
 */
package com.garrebex;

import android.view.View;

import butterknife.ButterKnife;

public class CreateAccountActivity$$ViewBinder implements ButterKnife.ViewBinder<CreateAccountActivity> {
  @Override public void bind(ButterKnife.Finder finder, final CreateAccountActivity target, Object source) {
    View view;
    // findRequiredView fails if the id is absent; the quoted text names the member in that error.
    view = finder.findRequiredView(source, R.id.username, "field 'mUsernameView'");
    target.mUsernameView = finder.castView(view, R.id.username, "field 'mUsernameView'");
    view = finder.findRequiredView(source, R.id.password, "field 'mPasswordView'");
    target.mPasswordView = finder.castView(view, R.id.password, "field 'mPasswordView'");
    view = finder.findRequiredView(source, R.id.email, "field 'mEmailView'");
    target.mEmailView = finder.castView(view, R.id.email, "field 'mEmailView'");
    view = finder.findRequiredView(source, R.id.form_view, "field 'mFormView'");
    target.mFormView = view;
    view = finder.findRequiredView(source, R.id.bottom_banner, "field 'mBottomBannerView'");
    target.mBottomBannerView = view;
    view = finder.findRequiredView(source, R.id.btn_create_account, "method 'onCreateAccount'");
    view.setOnClickListener(
      new CreateAccountClickListener(this, target)
    );
  }

  @Override public void unbind(CreateAccountActivity target) {
    target.mUsernameView = null;
    target.mPasswordView = null;
    target.mEmailView = null;
    target.mFormView = null;
    target.mBottomBannerView = null;
  }
}
