package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that calls DateTimePicker.onConfirm; binder is stored but not used here.
 */
class DateTimePickerConfirmClickListener extends DebouncingOnClickListener {
  final DateTimePicker$$ViewBinder binder;
  final DateTimePicker picker;

  DateTimePickerConfirmClickListener(DateTimePicker$$ViewBinder binder, DateTimePicker picker) {
    this.binder = binder;
    this.picker = picker;
  }

  @Override public void doClick(View p0) {
    picker.onConfirm();
  }
}
