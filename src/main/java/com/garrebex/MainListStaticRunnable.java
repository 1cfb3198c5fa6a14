/*
 * The class is stateless, so a single shared INSTANCE serves every caller and can be posted as
 * often as needed.
 */
package com.garrebex;

/**
 * Shared instance that calls the static MainListActivity.clearBusyAfterMove.
 */
final class MainListStaticRunnable implements Runnable {

    private static final MainListStaticRunnable INSTANCE = new MainListStaticRunnable();

    private MainListStaticRunnable(){
    }

    public static Runnable getInstance(){
        return INSTANCE;
    }

    @Override
    public void run(){
        MainListActivity.clearBusyAfterMove();
    }
}
