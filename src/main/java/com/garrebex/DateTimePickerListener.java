package com.garrebex;

import java.util.Calendar;

/**
 * Told by DateTimePicker: onDateSelected on each wheel change, onPickerShown by the clear button,
 * onPickerDismissed by the confirm button.
 */
public interface DateTimePickerListener {
    void onDateSelected(DateTimePicker sender, Calendar value);
    void onPickerShown(DateTimePicker sender);
    void onPickerDismissed(DateTimePicker sender);
}
