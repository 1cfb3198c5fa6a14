// Stand-in for the wheel picker's change listener kankan.wheel.widget.OnWheelChangedListener:
// WheelView calls it with the old and new current item.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
