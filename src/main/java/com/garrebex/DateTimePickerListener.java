package com.garrebex;

import java.util.Calendar;

/**
 * Told by DateTimePicker: onDateSelected on each wheel change, onAlarmCleared by the clear button,
 * onPickerConfirmed by the confirm button.
 */
public interface DateTimePickerListener {
    void onDateSelected(DateTimePicker sender, Calendar value);
    void onAlarmCleared(DateTimePicker sender);
    void onPickerConfirmed(DateTimePicker sender);
}
