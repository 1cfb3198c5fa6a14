package com.garrebex;

/**
 * Row and colour bar events for MainListActivity. ColorPickerLayout calls onColorChanged when a
 * colour is picked and onTimePickerClicked when the time picker cell is tapped.
 */
public interface TodoViewCallbacks {
    void onColorChanged();
    void onTimePickerClicked();
    void onItemStateToggled(int position);
    void onDragRemove(int position);
    void onItemMovedToChild(int itemIndex, int targetIndex);
}
