/*
 * Adapts a SettingsMainActivity to the dialog click interface; the private constructor makes
 * create the only way to build one.
 */
package com.garrebex.ui;

import android.content.DialogInterface;

/**
 * Positive button of the logout confirmation: hands the click to
 * SettingsMainActivity.onLogoutConfirmed.
 */
final class SettingsDialogListener implements DialogInterface.OnClickListener {

    private final SettingsMainActivity activity;

    private SettingsDialogListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(SettingsMainActivity activity) {
        return new SettingsDialogListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The button index is not checked here; both arguments reach the activity unchanged.
        activity.onLogoutConfirmed(dialogInterface, i);
    }
}
