/*
 * Wires CreateAccountActivity's view fields to the views in its layout and attaches the
 * create-account button's click handler; unbind clears the same five fields.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;

import com.garrebex.R;

public class CreateAccountActivity$$ViewBinder implements ButterKnife.ViewBinder<CreateAccountActivity> {
    @Override
    public void bind(Finder finder, final CreateAccountActivity target, Object source) {
        View view;
        // findRequiredView throws when the id is missing from source, and the quoted description
        // names the field in that error. castView converts the found view to the field's type.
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
        ((View) finder.findRequiredView(source, R.id.btn_create_account, "method 'onCreateAccount'")).setOnClickListener(
            new CreateAccountClickListener(this, target)
        );
    }

    /**
     * Clears only the view fields; the listener set on the button in bind stays attached.
     */
    @Override
    public void unbind(CreateAccountActivity target) {
        target.mUsernameView = null;
        target.mPasswordView = null;
        target.mEmailView = null;
        target.mFormView = null;
        target.mBottomBannerView = null;
    }
}
