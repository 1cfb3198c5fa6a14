package com.garrebex.ui;

import java.util.Calendar;

/**
 * Events of a DateTimePicker: a wheel changed the date, the clear button (onOpen) and the confirm
 * button (onClose) were tapped.
 */
public interface DateTimePickerListener {

    void onDateSet(DateTimePicker picker, Calendar date);

    void onOpen(DateTimePicker picker);

    void onClose(DateTimePicker picker);
}
