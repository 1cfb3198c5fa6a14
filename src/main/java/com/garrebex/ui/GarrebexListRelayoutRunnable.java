package com.garrebex.ui;

/**
 * Posted after startEdit and endEdit, so the layout unlocks only when the queued work has run.
 */
final class GarrebexListRelayoutRunnable implements Runnable {
    private final GarrebexListView view;

    private GarrebexListRelayoutRunnable(GarrebexListView view) {
        this.view = view;
    }

    public static Runnable create(GarrebexListView view) {
        return new GarrebexListRelayoutRunnable(view);
    }

    @Override
    public void run() {
        view.unlockLayout();
    }
}
