/*
 * A day, hour and minute wheel picker with clear and confirm buttons. The day wheel is indexed
 * from a base date set 365 days before construction. Any change on a wheel rebuilds a Calendar
 * from that base plus the three wheel positions and hands it to each listener through onDateSet.
 * Confirm and clear report only the picker itself to listeners.
 */
package com.garrebex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garrebex.R;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DateTimePicker extends LinearLayout implements OnWheelChangedListener {
    @Bind(R.id.dtp_day) WheelView mDayWheel;
    @Bind(R.id.dtp_hour) WheelView mHourWheel;
    @Bind(R.id.dtp_mins) WheelView mMinsWheel;
    @Bind(R.id.dtp_clear) Button mClearBtn;
    @Bind(R.id.dtp_confirm) Button mConfirmBtn;
    
    private ArrayList<DateTimePickerListener> listeners = new ArrayList<DateTimePickerListener>();
    /**
     * Read for the current hour and minute, then moved back 365 days to serve as the base of the
     * day wheel.
     */
    private final Calendar calendar = Calendar.getInstance();

    public DateTimePicker(Context context) {
        super(context);
        initView();
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.datetime_picker, null, false);
        addView(v);

        // Binding against the inflated child fills the wheel and button fields that the rest of
        // initView uses.
        ButterKnife.bind(this, v);
 
        // setup hour wheel
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
        // The "%02d" format pads single digits, so hour 7 shows as "07". Cyclic wheels wrap from
        // 23 to 0 and from 59 to 0.
        mHourWheel.setViewAdapter(hourAdapter);
        mHourWheel.setCyclic(true);
        mHourWheel.addChangingListener(this);

        // setup minute wheel
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        mMinsWheel.setViewAdapter(minuteAdapter);
        mMinsWheel.setCyclic(true);
        mMinsWheel.addChangingListener(this);

        // set default chosen hour/minute to now's
        mHourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        mMinsWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        
        // day wheel starts 365 days back, so item 365 is today
        calendar.add(Calendar.DAY_OF_YEAR, -365);
        DateWheelAdapter dateAdapter = new  DateWheelAdapter(this, getContext(), calendar);
        mDayWheel.setViewAdapter(dateAdapter);
        mDayWheel.setCurrentItem(365);
        mDayWheel.addChangingListener(this);

        // setup clear button
        float[] outerR = new float[] { 10, 10, 10, 10, 0, 0, 0, 0 };
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.GRAY);
        // Radii come as x,y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the top two corners are rounded.
        drawable.setCornerRadii(outerR);
        mClearBtn.setBackgroundDrawable(drawable);

        // setup confirm button
        drawable = new GradientDrawable();
        drawable.setColor(Color.BLUE);
        drawable.setCornerRadii(outerR);
        mConfirmBtn.setBackgroundDrawable(drawable);
    }

    /**
     * Listeners can only be added after construction, so wheel changes made inside initView reach
     * none.
     */
    public void addListener(DateTimePickerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // callback when any of wheels changed
        if (mDayWheel == null || mHourWheel == null || mMinsWheel == null) {
            // don't fire changed event before UI is ready
            return;
        }
        
        // Works on a clone so the base stays fixed; day item n moves it forward n days, and hour
        // and minute are set outright.
        Calendar chosenDate = (Calendar) calendar.clone();
        int chosenDays = mDayWheel.getCurrentItem();
        int chosenHours = mHourWheel.getCurrentItem();
        int chosenMins = mMinsWheel.getCurrentItem();
        
        // For example, day item 366 with hour 9 and minute 5 gives the day after construction at
        // 09:05. Seconds and milliseconds stay as they were at construction.
        chosenDate.add(Calendar.DAY_OF_YEAR, chosenDays);
        chosenDate.set(Calendar.HOUR_OF_DAY, chosenHours);
        chosenDate.set(Calendar.MINUTE, chosenMins);

        for (DateTimePickerListener listener : listeners) {
            listener.onDateSet(this, chosenDate);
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
