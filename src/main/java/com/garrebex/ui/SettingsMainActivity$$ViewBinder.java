/*
 * Binds the settings screen. It stores the container, the notification checkbox, the calendar
 * spinner and the version text in the activity's fields. It gives the checkbox and five buttons
 * click listeners built from this binder and the activity. The buttons themselves are never
 * stored, which is why unbind nulls only the four fields.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.garrebex.R;

public class SettingsMainActivity$$ViewBinder implements ViewBinder<SettingsMainActivity> {
  @Override public void bind(Finder finder, final SettingsMainActivity target, Object source) {
    View view;
    target.mSettingView = finder.findRequiredView(source, R.id.setting_view, "field 'mSettingView'");
    // A single lookup serves both the checkbox field and its click handler, so the description
    // names both and the listener is attached to the same view that was cast.
    view = finder.findRequiredView(source, R.id.checkbox_notification, "field 'mCheckNotification' and method 'onNotification'");
    target.mCheckNotification = finder.castView(view, R.id.checkbox_notification, "field 'mCheckNotification'");
    view.setOnClickListener(
      new NotificationClickListener(this, target)
    );
    // The cast checks the view against the field's declared Spinner type and fails with the field
    // description if it differs.
    target.mSpinnerCalendar = finder.castView(finder.findRequiredView(source, R.id.spinner_calendar, "field 'mSpinnerCalendar'"), R.id.spinner_calendar, "field 'mSpinnerCalendar'");
    target.mTextVersion = finder.castView(finder.findRequiredView(source, R.id.text_version, "field 'mTextVersion'"), R.id.text_version, "field 'mTextVersion'");
    view = finder.findRequiredView(source, R.id.button_upgrade, "method 'onUpgrade'");
    view.setOnClickListener(
      new UpgradeClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.button_tutorial, "method 'onTutorial'");
    view.setOnClickListener(
      new TutorialClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.button_support, "method 'onSupport'");
    view.setOnClickListener(
      new SupportClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.button_logout, "method 'onLogout'");
    view.setOnClickListener(
      new LogoutClickListener(this, target)
    );
    // The handler name in the description is OnClearCompleted, matching the activity's method
    // exactly, capital O included.
    view = finder.findRequiredView(source, R.id.button_clear_completed, "method 'OnClearCompleted'");
    view.setOnClickListener(
      new ClearCompletedClickListener(this, target)
    );
  }

  @Override public void unbind(SettingsMainActivity target) {
    target.mSettingView = null;
    target.mCheckNotification = null;
    target.mSpinnerCalendar = null;
    target.mTextVersion = null;
  }
}
