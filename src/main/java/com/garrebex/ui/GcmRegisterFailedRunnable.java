/*
 * Carries a failed GCM registration's message from GcmRegisterTask's background work to the UI
 * thread, where run passes it to onRegisterFailed.
 */
package com.garrebex.ui;

final class GcmRegisterFailedRunnable implements Runnable {

    private final GcmRegisterTask task;
    private final String message;

    private GcmRegisterFailedRunnable(GcmRegisterTask task, String message) {
        this.task = task;
        this.message = message;
    }

    public static Runnable create(GcmRegisterTask task, String message) {
        return new GcmRegisterFailedRunnable(task, message);
    }

    @Override
    public void run() {
        task.onRegisterFailed(message);
    }
}
