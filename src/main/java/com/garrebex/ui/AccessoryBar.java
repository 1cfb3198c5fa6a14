/*
 * Builds a row of colour cells plus a final alarm cell once, from the colour count in AppSettings.
 * Clicking a colour cell checks it and tells every registered listener the colour changed, and
 * listeners read the choice back through getColor. Clicking the last cell reports a time-picker
 * click instead.
 */
package com.garrebex.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrebex.R;
import com.garrebex.analytics.ClickEvents;
import com.garrebex.util.AppSettings;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class AccessoryBar extends LinearLayout implements View.OnClickListener {
    /**
     * Holds only the colour cells and not the alarm cell, so setColor and getColor never see the
     * alarm cell's tag.
     */
    private ArrayList<CheckableRelativeLayout> indicators = new ArrayList<CheckableRelativeLayout>();
    protected List<AccessoryBarListener> listeners = new ArrayList<AccessoryBarListener>();
    
    public AccessoryBar(Context context) {
        super(context);
        initIndicators();
    }

    public AccessoryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIndicators();
    }

    public void addListener(AccessoryBarListener listener) {
        listeners.add(listener);
    }

    private void initIndicators() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int colorCount = AppSettings.getColorCount(context);
        // Tags run from 1 to colorCount. With a count of 7, cells 1 to 6 get colours 1 to 6 and
        // cell 7 becomes the alarm cell.
        for (int i = 1; i < colorCount + 1; ++i) {
            CheckableRelativeLayout view = (CheckableRelativeLayout) inflater.inflate(R.layout.indicator_picker, null, false);
            ImageView imageView = (ImageView) view.findViewById(R.id.indicator_picker_image);
            if ( i < colorCount) {
                imageView.setBackgroundColor(AppSettings.getColor(context, i));
                indicators.add(view);
            } else {
                // last view as time picker
                imageView.setImageResource(R.drawable.alarm_grey);
                imageView.setBackgroundColor(Color.TRANSPARENT);
            }
            view.setTag(Integer.valueOf(i));
            // Zero width with weight 1 splits the row evenly among the cells.
            view.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
            view.setClickable(true);
            addView(view);
            view.setOnClickListener(this);
        }
    }

    /**
     * Checks the cell whose tag equals color and unchecks the rest; a value with no matching cell
     * leaves all of them unchecked.
     */
    public void setColor(int color) {
        for (CheckableRelativeLayout layout : indicators) {
            Integer tag = (Integer) layout.getTag();
            if (tag.intValue() == color) {
                layout.setChecked(true);
            } else {
                layout.setChecked(false);
            }
        }
    }

    /**
     * Returns the first checked cell's tag, and falls back to colour 1 when none is checked.
     */
    public int getColor() {
        for (CheckableRelativeLayout layout : indicators) {
            if (layout.isChecked()) {
                return (Integer) layout.getTag();
            }
        }
        return 1; // default
    }

    @Override
    public void onClick(View v) {
        int color = -1;
        int colorCount = AppSettings.getColorCount(getContext());
        // Only views with the indicator_picker id are handled. Any other click keeps color at -1,
        // so neither branch below fires.
        switch (v.getId()) {
        case R.id.indicator_picker:
            color = (Integer) v.getTag();
            // The time-picker cell leaves the chosen colour checked.
            if (color < colorCount)
                setColor(color);
            break;
        }

        if (color >= 0 && color < colorCount) {
            Timber.d("color changed:" + color);
            for (AccessoryBarListener listener : listeners) {
                listener.onColorChanged();
            }
        } else if (color >= colorCount) {
            ClickEvents.timePickerClick();
            Timber.d("time picker clicked");
            for (AccessoryBarListener listener : listeners) {
                listener.onTimePickerClicked();
            }
        }
    }
}
