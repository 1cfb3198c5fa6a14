/*
 * Forwards a dialog click to a SettingsMainActivity; instances come only from create, since the
 * constructor is private.
 */
package com.garrebex.ui;

import android.content.DialogInterface;

/**
 * Positive button of the clear-completed confirmation: hands the click to
 * SettingsMainActivity.onClearConfirmed.
 */
final class SettingsOptionListener implements DialogInterface.OnClickListener {

    private final SettingsMainActivity activity;

    private SettingsOptionListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(SettingsMainActivity activity) {
        return new SettingsOptionListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The index is not filtered here; the activity gets the same dialog and index.
        activity.onClearConfirmed(dialogInterface, i);
    }
}
