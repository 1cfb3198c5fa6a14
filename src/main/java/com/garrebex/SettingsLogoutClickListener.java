/*
 * Adapts SettingsMainActivity.onLogoutConfirmed to a dialog button listener. The private
 * constructor makes create the only way to build one, and the dialog and button index pass
 * straight through.
 */
package com.garrebex;

import android.content.DialogInterface;

/**
 * Positive button of the logout confirmation: hands the click to
 * SettingsMainActivity.onLogoutConfirmed.
 */
final class SettingsLogoutClickListener implements DialogInterface.OnClickListener {

    private final SettingsMainActivity activity;

    private SettingsLogoutClickListener(SettingsMainActivity activity){
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(SettingsMainActivity activity){
        return new SettingsLogoutClickListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onLogoutConfirmed(dialog, which);
    }
}
