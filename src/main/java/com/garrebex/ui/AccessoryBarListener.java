package com.garrebex.ui;

/**
 * Told when an AccessoryBar colour cell or its time-picker cell is tapped.
 */
public interface AccessoryBarListener {

    void onColorChanged();

    void onTimePickerClicked();

}
