/*
 * Copies the activity's views into its fields and clears them again, as a ButterKnife ViewBinder.
 * bind looks up each id in the source with findRequiredView and casts the view to the field's type
 * with castView. unbind sets the same ten fields to null. The string passed with each call names
 * the target field, so a failed lookup or cast can report which field it was. Each id and field
 * pair matches one @Bind annotation in MainListActivity.
 */
package com.garrebex.ui;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.garrebex.R;

/**
 * T is bounded by MainListActivity so this class can assign the activity's package-private fields
 * directly.
 */
public class MainListActivity$$ViewBinder<T extends MainListActivity> implements ViewBinder<T> {
  /**
   * The local view is reused for every lookup. Each field is set right after its own lookup and
   * cast.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.flipper, "field 'mFlipper'");
    target.mFlipper = finder.castView(view, R.id.flipper, "field 'mFlipper'");
    view = finder.findRequiredView(source, R.id.accessory_bar, "field 'accessoryBar'");
    target.accessoryBar = finder.castView(view, R.id.accessory_bar, "field 'accessoryBar'");
    view = finder.findRequiredView(source, R.id.datetime_picker, "field 'datetimePicker'");
    target.datetimePicker = finder.castView(view, R.id.datetime_picker, "field 'datetimePicker'");
    view = finder.findRequiredView(source, R.id.editor_layout, "field 'editorLayout'");
    target.editorLayout = finder.castView(view, R.id.editor_layout, "field 'editorLayout'");
    view = finder.findRequiredView(source, R.id.editor_summary_edit, "field 'editorSummary'");
    target.editorSummary = finder.castView(view, R.id.editor_summary_edit, "field 'editorSummary'");
    view = finder.findRequiredView(source, R.id.editor_summary_color, "field 'editorColorIndicator'");
    target.editorColorIndicator = finder.castView(view, R.id.editor_summary_color, "field 'editorColorIndicator'");
    view = finder.findRequiredView(source, R.id.editor_alarm_layout, "field 'editorAlarmLayout'");
    target.editorAlarmLayout = finder.castView(view, R.id.editor_alarm_layout, "field 'editorAlarmLayout'");
    view = finder.findRequiredView(source, R.id.editor_alarm_text, "field 'editorAlarmText'");
    target.editorAlarmText = finder.castView(view, R.id.editor_alarm_text, "field 'editorAlarmText'");
    view = finder.findRequiredView(source, R.id.editor_alarm_icon, "field 'editorAlarmIcon'");
    target.editorAlarmIcon = finder.castView(view, R.id.editor_alarm_icon, "field 'editorAlarmIcon'");
    view = finder.findRequiredView(source, R.id.fab_add, "field 'fabAdd'");
    target.fabAdd = finder.castView(view, R.id.fab_add, "field 'fabAdd'");
  }

  /**
   * Nulls exactly the fields that bind set, so the activity stops holding those views. The views
   * themselves are left untouched.
   */
  @Override public void unbind(T target) {
    target.mFlipper = null;
    target.accessoryBar = null;
    target.datetimePicker = null;
    target.editorLayout = null;
    target.editorSummary = null;
    target.editorColorIndicator = null;
    target.editorAlarmLayout = null;
    target.editorAlarmText = null;
    target.editorAlarmIcon = null;
    target.fabAdd = null;
  }
}
