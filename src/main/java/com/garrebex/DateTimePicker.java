package com.garrebex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * shows wheels for picking a date and time:
 * <ul>
 *    <li>day, hour and minute wheels</li>
 *    <li>a "clear" button and a "confirm" button</li>
 * </ul>
 */
public class DateTimePicker extends LinearLayout implements OnWheelChangedListener {

    @Bind(R.id.dtp_day) WheelView mDayWheel;
    @Bind(R.id.dtp_hour) WheelView mHourWheel;
    @Bind(R.id.dtp_mins) WheelView mMinsWheel;
    @Bind(R.id.dtp_clear) Button mClearBtn;
    @Bind(R.id.dtp_confirm) Button mConfirmBtn;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ArrayList<DateTimePickerListener> listeners = new ArrayList<DateTimePickerListener>();
    private Calendar calendar = Calendar.getInstance();

    public void addListener(DateTimePickerListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void onChanged(WheelView wheelView, int oldVal, int newVal) {

        // notify the listeners of the selected date
        if (mDayWheel != null && mHourWheel != null && mMinsWheel != null) {

            // Works on a copy, so every wheel change is computed from the same unchanged base
            // calendar.
            Calendar calendar = (Calendar)this.calendar.clone();

            int dayIndex = mDayWheel.getCurrentItem();
            int hourIndex = mHourWheel.getCurrentItem();
            int minsIndex = mMinsWheel.getCurrentItem();

            // move the day on by delta, into the next year where it passes the year's end
            calendar.add(Calendar.DAY_OF_YEAR, dayIndex);
            // set hour and mins absolutely
            calendar.set(Calendar.HOUR_OF_DAY, hourIndex);
            calendar.set(Calendar.MINUTE, minsIndex);

            // Every listener receives this same new calendar object.
            for (DateTimePickerListener listener : listeners) {
                listener.onDateSelected(this, calendar);
            }
        }
    }

    @OnClick(R.id.dtp_confirm)
    public void onConfirm() {
        for (DateTimePickerListener listener : listeners) {
            listener.onPickerConfirmed(this);
        }
    }

    @OnClick(R.id.dtp_clear)
    public void onClear() {
        for (DateTimePickerListener listener : listeners) {
            listener.onAlarmCleared(this);
        }
    }
}
