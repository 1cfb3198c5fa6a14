/*
 * A RelativeLayout that can be checked and exposes that as drawable state, so state-list
 * backgrounds can style a checked cell, and a checked cell in editing mode, differently.
 */
package com.garrebex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.garrebex.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    private static final int[] EDITING_STATE = { android.R.attr.state_checked, R.attr.state_editing };
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private boolean checked = false;
    /**
     * Starts true, so a checked view reports state_editing until setEditing(false) is called.
     */
    private boolean editing = true;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved because EDITING_STATE, the larger array merged below, holds
        // two states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        // A checked view reports state_checked, and state_editing with it while editing.
        if (isChecked()) {
            mergeDrawableStates(drawableState, editing ? EDITING_STATE : CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
        refreshDrawableState();
    }

    /**
     * Refreshes only on an actual change, whereas setChecked refreshes on every call.
     */
    public void setEditing(boolean editing) {
        if (this.editing != editing) {
            this.editing = editing;
            refreshDrawableState();
        }
    }
}
