package com.garrebex.ui;

/**
 * startEdit posts this with a 50 ms delay, so notifyEditStarted runs once the scroll is done.
 */
final class GarrebexListFocusRunnable implements Runnable {
    private final GarrebexListView view;

    private GarrebexListFocusRunnable(GarrebexListView view) {
        this.view = view;
    }

    public static Runnable create(GarrebexListView view) {
        return new GarrebexListFocusRunnable(view);
    }

    @Override
    public void run() {
        view.notifyEditStarted();
    }
}
