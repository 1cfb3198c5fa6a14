/*
 * Wires the ten views of a MainListActivity into its fields. bind looks up each view by resource
 * id in the given source through the ButterKnife finder and casts it to the field's type. unbind
 * sets the same ten fields back to null, and bind must run before the activity uses any of them.
 */
package com.garrebex;

import butterknife.ButterKnife;

public class MainListActivity$$ViewBinder implements ButterKnife.ViewBinder<MainListActivity> {
  /**
   * Each lookup goes through findRequiredView, so a layout missing one of these ids fails the
   * whole bind. The quoted field name is only used to build the error message for a missing or
   * wrongly typed view.
   */
  @Override public void bind(ButterKnife.Finder finder, final MainListActivity target, Object source) {
    target.mFlipper = finder.castView(finder.findRequiredView(source, R.id.flipper, "field 'mFlipper'"), R.id.flipper, "field 'mFlipper'");
    target.accessoryBar = finder.castView(finder.findRequiredView(source, R.id.accessory_bar, "field 'accessoryBar'"), R.id.accessory_bar, "field 'accessoryBar'");
    target.datetimePicker = finder.castView(finder.findRequiredView(source, R.id.datetime_picker, "field 'datetimePicker'"), R.id.datetime_picker, "field 'datetimePicker'");
    target.editorLayout = finder.castView(finder.findRequiredView(source, R.id.editor_layout, "field 'editorLayout'"), R.id.editor_layout, "field 'editorLayout'");
    target.editorSummary = finder.castView(finder.findRequiredView(source, R.id.editor_summary_edit, "field 'editorSummary'"), R.id.editor_summary_edit, "field 'editorSummary'");
    target.editorColorIndicator = finder.castView(finder.findRequiredView(source, R.id.editor_summary_color, "field 'editorColorIndicator'"), R.id.editor_summary_color, "field 'editorColorIndicator'");
    target.editorAlarmLayout = finder.castView(finder.findRequiredView(source, R.id.editor_alarm_layout, "field 'editorAlarmLayout'"), R.id.editor_alarm_layout, "field 'editorAlarmLayout'");
    target.editorAlarmText = finder.castView(finder.findRequiredView(source, R.id.editor_alarm_text, "field 'editorAlarmText'"), R.id.editor_alarm_text, "field 'editorAlarmText'");
    target.editorAlarmIcon = finder.castView(finder.findRequiredView(source, R.id.editor_alarm_icon, "field 'editorAlarmIcon'"), R.id.editor_alarm_icon, "field 'editorAlarmIcon'");
    target.fabAdd = finder.castView(finder.findRequiredView(source, R.id.fab_add, "field 'fabAdd'"), R.id.fab_add, "field 'fabAdd'");
  }

  /**
   * After this the activity no longer holds these views, so any use of the fields needs a new bind
   * first.
   */
  @Override public void unbind(MainListActivity target) {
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
