package com.garrebex;

/**
 * Row and colour bar events for MainListActivity. ColorPickerLayout calls onOpen when a colour is
 * picked and onClose when the time picker cell is tapped.
 */
public interface TodoViewCallbacks {
    void onOpen();
    void onClose();
    void onItemStateToggled(int position);
    void onDragRemove(int position);
    void onItemMovedToChild(int itemIndex, int targetIndex);
}
