/*
 * A RelativeLayout that carries three flags (editing, completed and move-hovered) and exposes each
 * as a custom drawable state. Selector drawables in the row can therefore change appearance with
 * these states. Each setter triggers a state refresh only when its flag actually changes value, so
 * repeated calls with the same value cost nothing.
 */
package com.garrebex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garrebex.R;

/**
 * Layout of row in todo list item
 */
public class TodoRowLayout extends RelativeLayout {
    private boolean editing = false;
    private boolean completed = false;
    private boolean moveHovered = false;

    /**
     * Each array holds one custom state attribute; onCreateDrawableState merges whichever ones
     * apply into the base state set.
     */
    private static final int[] STATE_EDITING = { R.attr.state_editing };
    private static final int[] STATE_COMPLETED = { R.attr.state_completed };
    private static final int[] STATE_HOVERED = { R.attr.state_hovered };

    public TodoRowLayout(Context context) {
        super(context);
    }

    public TodoRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TodoRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asking for three extra slots leaves room for all three custom states at once.
        // mergeDrawableStates writes into the unused tail of the array, so with fewer slots it
        // would overflow. For example, editing and completed both true append two entries after
        // the framework's own states.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

        if (isEditing()) {
            mergeDrawableStates(drawableState, STATE_EDITING);
        }
        if (isCompleted()) {
            mergeDrawableStates(drawableState, STATE_COMPLETED);
        }
        if (isMoveHovered()) {
            mergeDrawableStates(drawableState, STATE_HOVERED);
        }
        return drawableState;
    }

    public void setEditing(boolean editing) {
        if (this.editing != editing) {
            this.editing = editing;
            refreshDrawableState();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void setCompleted(boolean completed) {
        if (this.completed != completed) {
            this.completed = completed;
            refreshDrawableState();
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setMoveHovered(boolean isHovered) {
        if (this.moveHovered != isHovered) {
            this.moveHovered = isHovered;
            refreshDrawableState();
        }
    }

    public boolean isMoveHovered() {
        return moveHovered;
    }
}
