package com.garrebex.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.garrebex.GarrebexApp;
import com.garrebex.R;
import com.garrebex.core.BillingHelper;
import com.garrebex.core.DataListener;
import com.garrebex.core.ErrorListener;
import com.garrebex.core.IabPurchase;
import com.garrebex.todo.TodoSyncManager;
import com.garrebex.ui.LaunchActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

import timber.log.Timber;

/**
 * Process-wide static holder for preferences, billing state and UI helpers. Every preference
 * helper reads and writes the default SharedPreferences of GarrebexApp.getContext().
 */
public class AppSettings {
    public static String version = "1.0";
    /**
     * Created by initBilling and set back to null by disposeBilling; refreshInventory uses it only
     * while gReady is true.
     */
    public static BillingHelper gBillingHelper = null;
    /**
     * Set to true only by the setup listener after a successful setup; initBilling and
     * disposeBilling reset it to false.
     */
    public static boolean gReady = false;
    /**
     * Filled by the inventory listener when the inventory holds the premium upgrade item; nothing
     * in these files clears it, so it keeps the last one found.
     */
    public static IabPurchase gPurchase = null;
    public static volatile int gSum = 1937;
    public static String lastError = "";
    /**
     * Created on the first registerWithGcm call and reused after that.
     */
    public static GoogleCloudMessaging gcm = null;
    /**
     * Cached by loadColors on first use and never reloaded, so the theme of the first context
     * passed in decides the colors for the rest of the process.
     */
    public static TypedArray colorArray;
    /**
     * Singleton listeners shared with the listener classes: purchaseListener receives inventory
     * results, and setupListener receives the setup result and then starts the first inventory
     * query.
     */
    static DataListener purchaseListener = PurchaseFinishedListener.getInstance();
    static ErrorListener setupListener = ConsumeFinishedListener.getInstance();

    public static int getUserId() {
        // Zero means no signed-in user; isGuest and the per-user keys rely on that.
        return getIntPref("userId", 0);
    }

    public static void setUserId(int value) {
        putIntPref("userId", value);
        // Also tags crash reports with the id, so the stored value and the crash tag change
        // together.
        Crashlytics.setString("USER_ID", Integer.toString(value));
    }

    public static String getUserName() {
        return getStringPref("userName" , "Guest");
    }

    public static void setUserName(String value) {
        putStringPref("userName", value);
        Crashlytics.setString("USER_NAME", value);
    }

    public static String getUserToken() {
        return getStringPref("userToken", "");
    }

    public static void setUserToken(String value) {
        putStringPref("userToken", value);
    }

    public static int getLastSyncTime() {
        // The key is scoped by user id, so user 42 reads "42_lastSyncTime" and every guest shares
        // "0_lastSyncTime".
        return getIntPref(getUserId() + "_lastSyncTime", 0);
    }

    public static void setLastSyncTime(int value) {
        putIntPref(getUserId() + "_lastSyncTime", value);
    }

    /**
     * pref_notification is a bit field: 0x01 is notifications and 0x80 is push available. The
     * default of 1 means notifications on and push not available.
     */
    public static boolean isNotificationEnabled() {
        return ((getIntPref("pref_notification", 1) & 1) != 0);
    }

    /**
     * Reads the stored value and changes only bit 0x01, so the push bit is kept.
     */
    public static void setNotificationEnabled(boolean flag) {
        int v = getIntPref("pref_notification", 1);
        putIntPref("pref_notification", flag ? v | 1 : v & ~1);
    }

    public static boolean isPushAvailable() {
        // The default 1 has no 0x80 bit, so push reads as unavailable until setPushAvailable(true)
        // stores 0x81.
        return ((getIntPref("pref_notification", 1) & 0x80) != 0);
    }

    public static void setPushAvailable(boolean flag) {
        int v = getIntPref("pref_notification", 1);
        // Mirrors setNotificationEnabled and keeps bit 0x01; starting from 0x81,
        // setPushAvailable(false) stores 0x01.
        putIntPref("pref_notification", flag ? v | 0x80 : v & ~0x80);
    }

    public static void setCalendarName(String name) {
        putStringPref("pref_calendar_name", name);
    }

    public static String getCalendarName() {
        return getStringPref("pref_calendar_name", "");
    }

    public static boolean isGuest() {
        return (getUserId() == 0);
    }

    public static void logout(Activity activity) {
        // Must run before setUserId(0), because the key is built from the id of the user who is
        // logging out.
        putIntPref(getUserId() + "_deviceRegistered", 0);
        TodoSyncManager.getInstance().notifyChildrenRemoved(0);
        TodoSyncManager.getInstance().clearAll();
        setUserId(0);
        // Stores an empty string rather than removing the key, so getUserName returns ""
        // afterwards, not the "Guest" default.
        setUserName("");
        setUserToken("");
        Intent intent = new Intent(activity, LaunchActivity.class);
        // CLEAR_TASK together with NEW_TASK starts LaunchActivity in a fresh task, dropping the
        // task that held the signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);
    }

    public static String getTodoKey() {
        return "todo_" + getUserId();
    }

    public static int getSecondsSince2010() {
        Date now = new Date();
        // The deprecated Date constructor counts years from 1900 and months from 0, so 110, 0, 1
        // gives the first day of the year named in the method, at midnight in the device's default
        // time zone.
        Date target = new Date(110, 0, 1, 0, 0, 0);
        long diff = now.getTime() - target.getTime();
        // Milliseconds become whole seconds; an int holds about 68 years of seconds before the
        // cast overflows.
        return (int)(diff / 1000);
    }

    private static void loadColors(Context context) {
        if (colorArray == null) {
            // The theme attribute holds the resource id of an array, which is then read as its own
            // TypedArray and kept; the temporary attribute array is recycled.
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.todo_colors_list});
            int resourceId = ta.getResourceId(0, 0);
            colorArray = context.getResources().obtainTypedArray(resourceId);
            ta.recycle();
        }
    }

    public static int getColor(Context context, int index) {
        loadColors(context);
        // Color.RED is returned when the entry at index holds no color.
        return colorArray.getColor(index, Color.RED);
    }

    public static int getColorCount(Context context) {
        loadColors(context);
        return colorArray.length();
    }

    public static void putStringPref(String prefKey, String value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(prefKey, value);
        // commit writes on the calling thread before returning; its success flag is ignored.
        editor.commit();
    }

    public static String getStringPref(String prefKey, String defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        // Returns defaultValue only when the key is absent; a stored empty string is returned as
        // is.
        return settings.getString(prefKey, defaultValue);
    }

    public static void putIntPref(String prefKey, int value) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(prefKey, value);
        editor.commit();
    }

    public static int getIntPref(String prefKey, int defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        return settings.getInt(prefKey, defaultValue);
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int)(dp * scale + 0.5f);
    }

    public static boolean checkPlayServices(Activity activity, boolean promptResolvable) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Every result other than SUCCESS returns false; a recoverable error shows the Play
        // services dialog only when promptResolvable is set, with the result code reused as the
        // request code.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (promptResolvable) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, resultCode).show();
                }
            } else {
                Timber.w("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static String getRegistrationId() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        String registrationId = settings.getString("com.garrebex.gcm.regid", "");
        // An empty return means no usable id, both when none is stored and when the app version
        // changed since it was stored.
        if (registrationId.isEmpty()) {
            Timber.w("Registration not found.");
            return "";
        }
        // Android version codes are positive, so the Integer.MIN_VALUE default never matches and a
        // missing stored version counts as changed.
        int registeredVersion = settings.getInt("com.garrebex.version", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode();
        if (registeredVersion != currentVersion) {
            Timber.w("App version changed.");
            return "";
        }
        Timber.d("get saved regid: " + registrationId);
        return registrationId;
    }

    public static void storeRegistrationId(String regId) {
        Timber.i("save regid: " + regId);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        int appVersion = getAppVersionCode();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("com.garrebex.gcm.regid", regId);
        // The id and the version code it was obtained under go out in one commit, and
        // getRegistrationId compares against that version.
        editor.putInt("com.garrebex.version", appVersion);
        editor.commit();
    }

    public static int getAppVersionCode() {
        Context context = GarrebexApp.getContext();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked lookup failure into an unchecked exception, so callers need no try
            // block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName() {
        Context context = GarrebexApp.getContext();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String registerWithGcm() {
        Context context = GarrebexApp.getContext();
        String msg = "";
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // register makes a network call and blocks until it returns; on IOException nothing is
            // stored.
            String regId = gcm.register("YOUR_GCM_SENDER_ID");
            storeRegistrationId(regId);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        // Returns "" on success and an "Error :" text with the exception message on failure.
        return msg;
    }

    public static void initBilling() {
        String quote = "TPPIPqHUInrxorpN@$7IHXLMHHVJHX?HTPPIJnRJHXLHxrm'6]?QR^^x%_u:$$OrpkW]Y";
        // The string passed to BillingHelper is built in three steps: shiftChars by -7 on the
        // first literal, then the digits 789, then the second literal.
        quote = shiftChars(quote, -7);
        quote += Integer.toString(789);
        quote += "+xXbmCnpDdY4iTmcqD6g2XOeFW6vu8apE9weCgpXjSlisScy2O/gsBIOc5AZ6q8UpimBDpDX2mTH85il63IEJOsyJimgeD9lnWpGYW+G23GFrB8PqwdQYp/s9S7Rm7aZVCsxzs8vuNevp/VWna7eESFuSuHyl3LWAYcPO4FQMNCLIifdimYo1hSEaaymcFoO45HSZxQE6F+4/hv1RdW2aL6xl2TVq9l2gwHB5WiFjMPjnyAxJxCSrLIDGA+HBTZwOY8ZfK7sUNsKUFI2MdNZscn61zt2cGHrD3vJ427IjaXNmmj3epLIFria1QIDAQAB";
        Context context = GarrebexApp.getContext();
        gBillingHelper = new BillingHelper(context, quote);
        // The new helper is not set up yet, so refreshInventory waits for its setup to succeed.
        gReady = false;
        // Setup finishes asynchronously through setupListener, which sets gReady and starts the
        // first inventory query.
        gBillingHelper.startSetup(setupListener);
    }

    public static void disposeBilling() {
        if (gBillingHelper != null) {
            Timber.d("IabHelper dispose");
            gBillingHelper.dispose();
            gBillingHelper = null;
        }
        // Cleared even when no helper exists, so refreshInventory stays a no-op until a new setup
        // succeeds.
        gReady = false;
    }

    public static void refreshInventory() {
        // Skipped until setup has succeeded; the result reaches purchaseListener, which updates
        // gPurchase.
        if (gReady) {
            gBillingHelper.queryInventoryAsync(purchaseListener);
        }
    }

    public static boolean isPurchased(String sku) {
        try {
            // Each failed check throws and is logged by the catch below, so every failure ends in
            // false.
            if (gPurchase == null) {
                throw new Exception("gPurchase is null");
            }
            if (!gPurchase.getSku().equals(sku)) {
                throw new Exception("SKU is " + gPurchase.getSku());
            }
            int state = gPurchase.getPurchaseState();
            Timber.i("Purchase state: " + state);
            return (state == 0) || (state == 2);
        } catch (Exception ex) {
            Timber.e(ex.toString());
        }
        return false;
    }

    // Shifts every character by key, wrapping around within the range '!'..'z'.
    public static String shiftChars(String text, int key) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] += key;
            // Values are handled as chars, so a shift past 'z' or below '!' wraps once: 'z' with
            // key 1 becomes 123, then 123 - 122 - 1 + 33 = 33, '!'; '!' with key -7 becomes 26,
            // then 122 - (33 - 26 - 1) = 116, 't'.
            if( chars[i] > 'z' )
                chars[i] = (char)( chars[i] - 'z' - 1 + '!' );
            if( chars[i] < '!' )
                chars[i] = (char)( 'z' - ( '!' - chars[i] -1 ));
        }
        return String.valueOf(chars);
    }

    public static void showWarning(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static void showProgress(Activity activity, int textId, boolean flag, View... targets) {
        // The activity's layout must contain progress_screen_layout holding a
        // progress_screen_message TextView; textId is read only when flag is true.
        final View progress = activity.findViewById(R.id.progress_screen_layout);
        if (flag) {
            TextView message = (TextView)progress.findViewById(R.id.progress_screen_message);
            message.setText(activity.getString(textId));
        }
        // From API 13 the overlay and the targets are all made visible so their fades can be seen,
        // and the end listeners set the final visibility. With flag true the overlay fades to 1
        // and stays VISIBLE, while each target fades to 0 and becomes GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
            progress.setVisibility(View.VISIBLE);
            progress.animate().setDuration(shortAnimTime).alpha(
                    flag ? 1 : 0).setListener(new ShowAnimationListener(progress, flag));
            for (final View target : targets) {
                target.setVisibility(View.VISIBLE);
                target.animate().setDuration(shortAnimTime).alpha(
                        flag ? 0 : 1).setListener(new HideAnimationListener(target, flag));
            }
        } else {
            // Older versions swap visibility at once without animation.
            progress.setVisibility(flag ? View.VISIBLE : View.GONE);
            for (final View target : targets) {
                target.setVisibility(flag ? View.GONE : View.VISIBLE);
            }
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) GarrebexApp.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection still being set up counts as available; no active network gives false.
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    public static String getErrorMessage(Throwable t) {
        // May return null when the throwable was created without a message.
        return t.getMessage();
    }
}
