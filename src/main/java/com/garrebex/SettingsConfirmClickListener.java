/*
 * Adapts SettingsMainActivity.onClearConfirmed to a dialog button listener. The private
 * constructor makes create the only way to build one, and the dialog and button index reach the
 * activity unchanged.
 */
package com.garrebex;

import android.content.DialogInterface;

/**
 * Positive button of the clear-completed confirmation: hands the click to
 * SettingsMainActivity.onClearConfirmed.
 */
final class SettingsConfirmClickListener implements DialogInterface.OnClickListener {

    private final SettingsMainActivity activity;

    private SettingsConfirmClickListener(SettingsMainActivity activity){
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(SettingsMainActivity activity){
        return new SettingsConfirmClickListener(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onClearConfirmed(dialog, which);
    }
}
