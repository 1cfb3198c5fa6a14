/*
 * Binds SettingsMainActivity to its layout through ButterKnife. Four views go into fields, and six
 * views get click handlers that call the matching activity methods. Each lookup uses
 * findRequiredView, which fails with the given description if the id is absent from the source.
 * unbind clears the four fields, and the click listeners stay attached to their views.
 */
package com.garrebex;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

public class SettingsMainActivity$$ViewBinder implements ViewBinder<SettingsMainActivity> {
  @Override public void bind(Finder finder, final SettingsMainActivity target, Object source) {
    // view is reused for each lookup, so each listener must be attached before the next lookup
    // reassigns it.
    View view;
    view = finder.findRequiredView(source, R.id.setting_view, "field 'mSettingView'");
    target.mSettingView = view;
    // The checkbox is both a field and a click target. Its click runs onNotification, which is
    // separate from the checked-change listener the activity adds in manageNotifications.
    view = finder.findRequiredView(source, R.id.checkbox_notification, "field 'mCheckNotification' and method 'onNotification'");
    target.mCheckNotification = finder.castView(view, R.id.checkbox_notification, "field 'mCheckNotification'");
    // DebouncingOnClickListener ignores further clicks on these listeners until the main thread
    // has handled the current one, and passes accepted clicks to doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onNotification();
      }
    });
    view = finder.findRequiredView(source, R.id.spinner_calendar, "field 'mSpinnerCalendar'");
    target.mSpinnerCalendar = finder.castView(view, R.id.spinner_calendar, "field 'mSpinnerCalendar'");
    view = finder.findRequiredView(source, R.id.text_version, "field 'mTextVersion'");
    target.mTextVersion = finder.castView(view, R.id.text_version, "field 'mTextVersion'");
    view = finder.findRequiredView(source, R.id.button_upgrade, "method 'onUpgrade'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onUpgrade();
      }
    });
    view = finder.findRequiredView(source, R.id.button_tutorial, "method 'onTutorial'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onTutorial();
      }
    });
    view = finder.findRequiredView(source, R.id.button_support, "method 'onSupport'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onSupport();
      }
    });
    view = finder.findRequiredView(source, R.id.button_logout, "method 'onLogout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onLogout();
      }
    });
    // The described name must match the activity method OnClearCompleted exactly, including its
    // capital first letter.
    view = finder.findRequiredView(source, R.id.button_clear_completed, "method 'OnClearCompleted'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.OnClearCompleted();
      }
    });
  }

  @Override public void unbind(SettingsMainActivity target) {
    target.mSettingView = null;
    target.mCheckNotification = null;
    target.mSpinnerCalendar = null;
    target.mTextVersion = null;
  }
}
