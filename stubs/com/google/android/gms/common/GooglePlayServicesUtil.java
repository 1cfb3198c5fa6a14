// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil. The
// services are not rebuilt: this device reports them available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Only SUCCESS is ever reported, so no error is one the user can resolve. */
    public static boolean isUserRecoverableError(int resultCode) {
        return false;
    }

    public static Dialog getErrorDialog(int resultCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + resultCode).create();
    }
}
