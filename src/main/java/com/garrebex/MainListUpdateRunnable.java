/*
 * Defers refreshAdapters until the runnable runs, for example when it is posted to a handler. It
 * holds a strong reference to the activity until then.
 */
package com.garrebex;

/**
 * Calls refreshAdapters on the activity instance captured at creation.
 */
final class MainListUpdateRunnable implements Runnable {

    private final MainListActivity activity;

    private MainListUpdateRunnable(MainListActivity activity){
        this.activity = activity;
    }

    public static Runnable create(MainListActivity activity){
        return new MainListUpdateRunnable(activity);
    }

    @Override
    public void run(){
        activity.refreshAdapters();
    }
}
