package com.garrebex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garrebex.analytics.ClickEvents;
import com.garrebex.ui.CheckableRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Listeners are notified in insertion order, and adding the same listener twice notifies it
     * twice.
     */
    protected List<TodoViewCallbacks> listeners = new ArrayList<TodoViewCallbacks>();

    public void addListener(TodoViewCallbacks listener) {
        listeners.add(listener);
    }

    /**
     * Each entry's tag must be an Integer color id, because setColor and getColor cast it.
     */
    private ArrayList<CheckableRelativeLayout> colorIndicators = new ArrayList<CheckableRelativeLayout>();

    /**
     * Example with tags 0, 1 and 2: setColor(2) checks only the third indicator, and setColor(5)
     * unchecks all three.
     */
    public void setColor(int color_id) {
        for (CheckableRelativeLayout indicator : colorIndicators) {
            int currentColor = (Integer)indicator.getTag();
            if (currentColor == color_id)
                indicator.setChecked(true);
            else
                indicator.setChecked(false);
        }
    }

    public int getColor() {
        for (CheckableRelativeLayout indicator : colorIndicators) {
            if (indicator.isChecked())
                return (Integer)indicator.getTag();
        }
        // Reached when no indicator is checked, which includes an empty list.
        return 1; // default color
    }

    /**
     * Ids below getColorCount are colors and trigger onColorChanged. A tag at or above it counts as
     * the time picker and triggers onTimePickerClicked. Clicks from other views keep -1 and notify
     * nobody.
     */
    @Override
    public void onClick(View view) {
        int color_id = -1;
        // Example with getColorCount 8: tag 3 notifies onColorChanged, and tag 8 or 12 notifies
        // onTimePickerClicked. setColor runs before the listeners, so getColor already reflects
        // the click.
        final int maxColorId = AppUtils.getColorCount(getContext());
        switch(view.getId()) {
            case R.id.indicator_picker:
                color_id = (Integer) view.getTag();
                setColor(color_id);
                break;
        }

        if (color_id >= 0 && color_id < maxColorId) {
            Logger.verbose( "color changed:" + color_id);
            for (TodoViewCallbacks listener: listeners)  {
                listener.onColorChanged();
            }
        }
        else if (color_id >= maxColorId) {
            ClickEvents.timePickerClick();
            Logger.verbose( "time picker clicked");
            for (TodoViewCallbacks listener: listeners)  {
                listener.onTimePickerClicked();
            }
        }
    }

    public ColorPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
