/*
 * The class is stateless, so a single shared INSTANCE serves every caller and can be posted as
 * often as needed.
 */
package com.garrebex;

/**
 * Shared instance that calls the static MainListActivity.clearBusyAfterScroll.
 */
final class MainListRefreshRunnable implements Runnable {

    private static final MainListRefreshRunnable INSTANCE = new MainListRefreshRunnable();

    private MainListRefreshRunnable(){
    }

    public static Runnable getInstance(){
        return INSTANCE;
    }

    @Override
    public void run(){
        MainListActivity.clearBusyAfterScroll();
    }
}
