/*
 * Wires DateTimePicker's three wheel views and two buttons from source into the target's fields
 * for ButterKnife, giving the clear and confirm buttons click listeners built from this binder and
 * the target; unbind nulls the five fields.
 */
package com.garrebex;

import android.view.View;

import butterknife.ButterKnife;

public class DateTimePicker$$ViewBinder implements ButterKnife.ViewBinder<DateTimePicker> {
  @Override public void bind(ButterKnife.Finder finder, final DateTimePicker target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dtp_day, "field 'mDayWheel'");
    target.mDayWheel = finder.castView(view, R.id.dtp_day, "field 'mDayWheel'");
    view = finder.findRequiredView(source, R.id.dtp_hour, "field 'mHourWheel'");
    target.mHourWheel = finder.castView(view, R.id.dtp_hour, "field 'mHourWheel'");
    view = finder.findRequiredView(source, R.id.dtp_mins, "field 'mMinsWheel'");
    target.mMinsWheel = finder.castView(view, R.id.dtp_mins, "field 'mMinsWheel'");
    // One lookup serves both the field and the listener: view still holds the clear button when
    // setOnClickListener runs, so the listener must be set before view is reassigned.
    view = finder.findRequiredView(source, R.id.dtp_clear, "field 'mClearBtn' and method 'onClear'");
    target.mClearBtn = finder.castView(view, R.id.dtp_clear, "field 'mClearBtn'");
    view.setOnClickListener(
      new ClearClickListener(this, target)
    );
    view = finder.findRequiredView(source, R.id.dtp_confirm, "field 'mConfirmBtn' and method 'onConfirm'");
    target.mConfirmBtn = finder.castView(view, R.id.dtp_confirm, "field 'mConfirmBtn'");
    view.setOnClickListener(
      new ConfirmClickListener(this, target)
    );
  }

  @Override public void unbind(DateTimePicker target) {
    target.mDayWheel = null;
    target.mHourWheel = null;
    target.mMinsWheel = null;
    target.mClearBtn = null;
    target.mConfirmBtn = null;
  }
}
