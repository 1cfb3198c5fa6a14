package com.garrebex.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debounced click handler that calls DateTimePicker.onClear; binder is stored but not used here.
 */
class DateTimePickerClearClickListener extends DebouncingOnClickListener {
  final DateTimePicker$$ViewBinder binder;
  final DateTimePicker picker;

  DateTimePickerClearClickListener(DateTimePicker$$ViewBinder binder, DateTimePicker picker) {
    this.binder = binder;
    this.picker = picker;
  }

  @Override public void doClick(View p0) {
    picker.onClear();
  }
}
