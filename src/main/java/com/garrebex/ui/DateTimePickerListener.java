package com.garrebex.ui;

import java.util.Calendar;

/**
 * Events of a DateTimePicker: a wheel changed the date, the clear button (onAlarmCleared) and the
 * confirm button (onPickerConfirmed) were tapped.
 */
public interface DateTimePickerListener {

    void onDateSet(DateTimePicker picker, Calendar date);

    void onAlarmCleared(DateTimePicker picker);

    void onPickerConfirmed(DateTimePicker picker);
}
