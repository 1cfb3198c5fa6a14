package com.garrebex.ui;

/**
 * Contract for something that can be shown or hidden on request.
 */
public interface FabListener {

    void show();

    void hide();

}
