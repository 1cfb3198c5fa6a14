// Stand-in for the wheel picker's text adapter base kankan.wheel.widget.adapters.AbstractWheelTextAdapter,
// the type WheelView.setViewAdapter takes: a subclass gives the item count and each item's text.
package kankan.wheel.widget.adapters;

import android.content.Context;

public abstract class AbstractWheelTextAdapter {
    protected AbstractWheelTextAdapter(Context context) {
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /** The text WheelView shows for the item at index. */
    public CharSequence getText(int index) {
        return getItemText(index);
    }
}
