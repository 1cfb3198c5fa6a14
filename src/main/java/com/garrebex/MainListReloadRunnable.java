/*
 * The class is stateless, so a single shared INSTANCE serves every caller and can be posted as
 * often as needed.
 */
package com.garrebex;

/**
 * Shared instance that calls the static MainListActivity.clearBusyAfterDrag.
 */
final class MainListReloadRunnable implements Runnable {

    private static final MainListReloadRunnable INSTANCE = new MainListReloadRunnable();

    private MainListReloadRunnable(){
    }

    public static Runnable getInstance(){
        return INSTANCE;
    }

    @Override
    public void run(){
        MainListActivity.clearBusyAfterDrag();
    }
}
