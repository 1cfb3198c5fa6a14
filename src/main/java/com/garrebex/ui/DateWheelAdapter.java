package com.garrebex.ui;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Day wheel of a DateTimePicker: item i is the base day plus i days. The picker's base is 365 days
 * back, so the 730 items run from a year ago to a year ahead, with today at item 365.
 */
class DateWheelAdapter extends AbstractWheelTextAdapter {
    private final Calendar base;
    private final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

    DateWheelAdapter(DateTimePicker picker, Context context, Calendar base) {
        super(context);
        this.base = base;
    }

    @Override
    public int getItemsCount() {
        return 730;
    }

    @Override
    protected CharSequence getItemText(int index) {
        Calendar day = (Calendar) base.clone();
        day.add(Calendar.DAY_OF_YEAR, index);
        return format.format(day.getTime());
    }
}
