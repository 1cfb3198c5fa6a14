/*
 * Defers scrollToFirst until the runnable runs, for example when it is posted to a handler. It
 * holds a strong reference to the activity until then.
 */
package com.garrebex;

/**
 * Calls scrollToFirst on the activity instance captured at creation.
 */
final class MainListTaskRunnable implements Runnable {

    private final MainListActivity activity;

    private MainListTaskRunnable(MainListActivity activity){
        this.activity = activity;
    }

    public static Runnable create(MainListActivity activity){
        return new MainListTaskRunnable(activity);
    }

    @Override
    public void run(){
        activity.scrollToFirst();
    }
}
