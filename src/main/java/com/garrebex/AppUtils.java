package com.garrebex;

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
import com.garrebex.core.BillingHelper;
import com.garrebex.core.BillingResult;
import com.garrebex.core.DataListener;
import com.garrebex.core.DataStore;
import com.garrebex.core.ErrorListener;
import com.garrebex.core.IabPurchase;
import com.garrebex.core.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

/**
 * Static helpers over the default SharedPreferences, billing state, GCM registration and small UI
 * tasks. All of them use the application context from GarrebexApp.
 */
public class AppUtils
{
	public static String appVersion = "1.0";
	public static TypedArray colorArray;
	public static BillingHelper billingHelper = null;
	/**
	 * Set only by onBillingSetup and disposeBilling. disposeBilling clears it together with
	 * billingHelper, so a true value comes only after a successful setup with a live helper.
	 */
	public static boolean billingReady = false;
	/**
	 * Replaced by onInventoryReceived whenever the inventory holds the premium SKU and never reset
	 * to null there, so an earlier purchase stays in place if a later query finds none.
	 */
	public static IabPurchase premiumPurchase = null;
	public static volatile int sequence = 1937; 
	public static String lastError = "";
	public static GoogleCloudMessaging gcm = null;
	static DataListener inventoryListener = PurchaseFinishedForwarder.getInstance();
	static ErrorListener setupListener = SetupFinishedForwarder.getInstance();
	
	public static int getUserId() {
		return getInt("userId", 0);
	}
	public static void setUserId(int userId) {
		putInt("userId", userId);
		Crashlytics.setString("USER_ID", Integer.toString(userId));
	}
	
	public static String getUserName() {
		return getString("userName", "Guest");
	}
	public static void setUserName(String userName) {
		putString("userName", userName);
		Crashlytics.setString("USER_NAME", userName);
	}
	
	public static String getUserToken() {
		return getString("userToken", "");
	}
	public static void setUserToken(String userToken) {
		putString("userToken", userToken);
	}
	
	/**
	 * The key is per user: user 42 reads "42_lastSyncTime", and a guest (id 0) uses
	 * "0_lastSyncTime".
	 */
	public static int getLastSyncTime() {
		return getInt(Integer.toString(getUserId()) + "_lastSyncTime", 0);
	}
	public static void setLastSyncTime(int timeStamp) {
		putInt(Integer.toString(getUserId()) + "_lastSyncTime", timeStamp);
	}
	
	public static boolean isNotificationEnabled() {
		// pref_notification is a bit set: 0x1 turns notifications on and 0x80 marks push as
		// available. The default 1 means notifications on, push not available.
		int flags = getInt("pref_notification", 1);
		return (flags & 0x1) != 0;
	}
	public static void setNotificationEnabled(boolean flag) {
		int flags = getInt("pref_notification", 1);
		
		// Only bit 0x1 changes. With flags 0x81, disabling stores 0x80 and enabling stores 0x81
		// again, so the push bit survives.
		putInt("pref_notification", (flag ? flags | 0x1 : flags & ~0x1));
	}
	public static boolean isPushAvailable() {
		int flags = getInt("pref_notification", 1);
		return (flags & 0x80) != 0;
	}
	public static void setPushAvailable(boolean flag) {
		int flags = getInt("pref_notification", 1);
		
		putInt("pref_notification", (flag ? flags | 0x80 : flags & ~0x80));
	}
	
	public static void setCalendarName(String calendarName) {
		putString("pref_calendar_name", calendarName);
	}
	
	public static String getCalendarName() {
		return getString("pref_calendar_name", "");
	}
	
	/**
	 * User id 0, the default when none is stored and the value logout writes, marks a guest.
	 */
	public static boolean isGuest() {
		return getUserId() == 0;
	}
	
	public static void logout(Activity activity) {
		// Cleared first because the key is built from the current user id; after setUserId(0) the
		// same expression would name "0_deviceRegistered".
		putInt(Integer.toString(getUserId()) + "_deviceRegistered", 0);
		TodoManager.getInstance().notifyDeleted(0);
		TodoManager.getInstance().clear();
		
		AppUtils.setUserId(0);
		// The name is stored as "", so getUserName returns "" afterwards rather than its "Guest"
		// default.
		AppUtils.setUserName("");
		AppUtils.setUserToken("");
		
		Intent intent = new Intent(activity, LaunchActivity.class);
		// CLEAR_TASK together with NEW_TASK starts LaunchActivity in a fresh task and drops the
		// old activities.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.startActivity(intent);
	}
	
	public static String getTodoTableName() {
		return "todo_" + AppUtils.getUserId();
	}
	
	public static int getSecondsSince2010() {
		Date now = new Date();
		// Date counts years from 1900 and months from 0, so year 110, month 0, day 1 is the start
		// named by the method, taken at local midnight. The millisecond difference is truncated to
		// whole seconds.
		Date startDate = new Date(110, 0, 1, 0, 0, 0);
		long msec = now.getTime() - startDate.getTime();
		return (int)(msec / 1000);
	} 

	private static void loadColorArray(Context ctx) {
		if (colorArray == null) {
			TypedArray ta = ctx.getTheme().obtainStyledAttributes(new int[] { R.attr.todo_colors_list });
			int resId = ta.getResourceId(0, 0);
			colorArray = ctx.getResources().obtainTypedArray(resId);
			ta.recycle();
		}
	}
	
	public static int getColor(Context ctx, int index) {
		loadColorArray(ctx);
		// Color.RED is returned when the entry at index holds no value.
		return colorArray.getColor(index, Color.RED);
	}
	
	
	public static int getColorCount(Context ctx) {
		loadColorArray(ctx);
		return colorArray.length();
	}
	
	/**
	 * commit writes synchronously, so the value is stored before the method returns; putInt works
	 * the same way.
	 */
	public static void putString(String sKey, String sValue) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(sKey, sValue);
		editor.commit();
	}
	
	public static String getString(String sKey, String sDefValue) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
		return pref.getString(sKey, sDefValue);
	}
	
	
	public static void putInt(String sKey, int nValue) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(sKey, nValue);
		editor.commit();
	}
	
	public static int getInt(String sKey, int nDefValue) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
		return pref.getInt(sKey, nDefValue);
	}
	
	public static int dpToPx(Context context, float dp)
	{
	    final float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 11 dp at
	    // density 1.5 gives 16.5 + 0.5 = 17 px.
	    return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * Returns true only when Play Services report SUCCESS. A user-recoverable error shows the
	 * platform dialog when bAlert is set, with the result code also used as the request code. Any
	 * other error is only logged.
	 */
	public static boolean checkPlayServices(Activity activity, boolean bAlert) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				if (bAlert) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, activity, resultCode).show();
				}
			} else {
				Logger.warn("This device is not supported.");
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "" when no id is stored or the stored one belongs to another version code; the
	 * caller then has to register again.
	 */
	public static String getStoredRegId() {
        String regid = "";
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        String key = "com.garrebex.gcm.regid";
        String registrationId = prefs.getString(key, "");
        if (registrationId.isEmpty()) {
            Logger.warn("Registration not found.");
            return regid;
        }
        // A registration id stored by another app version is not used
        int registeredVersion = prefs.getInt("com.garrebex.version", Integer.MIN_VALUE);
        int currentVersion = AppUtils.getVersionCode();
        // The default Integer.MIN_VALUE is not a real version code, so a missing stored version
        // also discards the id.
        if (registeredVersion != currentVersion) {
            Logger.warn("App version changed.");
            return regid;
        }
        
        regid = registrationId;
		Logger.info("get saved regid: " + regid);
        return regid;
	}
	
	/**
	 * Writes the id and the current version code in one commit; these are the pair that
	 * getStoredRegId compares.
	 */
	public static void storeRegId(String regid) {
		Logger.info("save regid: " + regid);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GarrebexApp.getContext());
        int appVersion = AppUtils.getVersionCode();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.garrebex.gcm.regid", regid);
        editor.putInt("com.garrebex.version", appVersion);
        editor.commit();
	}
	
	public static int getVersionCode() {
		Context context = GarrebexApp.getContext();
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // The app's own package is expected to be found, so NameNotFoundException is only
	        // rethrown unchecked.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public static String getVersionName() {
		Context context = GarrebexApp.getContext();
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Returns "" on success and "Error :" plus the exception message on IOException. The
	 * registration id is stored, not returned. The GoogleCloudMessaging instance is cached in gcm,
	 * and register blocks on the network, so callers need a background thread.
	 */
	public static String registerGcm() {
		Context context = GarrebexApp.getContext();
        String msg = "";
        
        String SENDER_ID = "YOUR_GCM_SENDER_ID";
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            String regid = gcm.register(SENDER_ID);

            // Persist the regID - no need to register again.
            storeRegId(regid);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
	}
	
	
	static void onInventoryReceived(BillingResult result, DataStore inv) {
		// Response -1011 triggers a new query through refreshBilling, which runs only when
		// billingReady is true. This result is still processed below.
		if (result.getResponse() == -1011) {
			Logger.warn("retry iab query");
			refreshBilling();
		}
		
		String detailsDesc = "No details found";
		String purchaseDesc = "No purchase found";
		IabPurchase gPurchase = null;
		SkuDetails gDetails = null;
		
		// inv may be null; premiumPurchase then stays unchanged.
		if (inv != null) {
			gPurchase = inv.getTodo("com.garrebex.premium.upgrade");
			gDetails = inv.getEvent("com.garrebex.premium.upgrade");
		}
		
		if (gDetails != null) {
			detailsDesc = gDetails.toString();
		}
		if (gPurchase != null) {
			purchaseDesc = gPurchase.toString();
			premiumPurchase = gPurchase;
		}
		Logger.info(String.format("purchase: %s", gPurchase));
		Logger.verbose(detailsDesc);
		Logger.verbose(purchaseDesc);
	}
	
	static void onBillingSetup(BillingResult result) {
		if (!result.isSuccess()) {
	        billingReady = false;
	        Logger.error("In-app Billing setup failed: " + result);
	     } else {
	        // Setup done; query the items we own
	        billingReady = true;
	        Logger.info("In-app Billing is set up OK");
	 		billingHelper.queryInventoryAsync(inventoryListener);
	     }
	}
	
	/**
	 * Shifts every char by distance and wraps once within the 90 characters from '!' to 'z'. For
	 * example, 'z' shifted by 1 gives 123, then 123 - 122 - 1 + 33 = 33, which is '!'. '!' shifted
	 * by -1 gives 32, then 'z' - (33 - 32 - 1) = 'z'. A shift of 90 or more can leave values
	 * outside the range after the single wrap.
	 */
	public static String rotateChars(String src, int distance) {
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] += distance;
			if (chars[i] > 'z') {
				chars[i] = (char) (chars[i] - 'z' - 1 + (int)'!');
			}
			if (chars[i] < '!') {
				chars[i] = (char) ('z' - (int)('!' - chars[i] - 1));
			}
		}
		return String.valueOf(chars);
	}

	public static void initBilling() {
		String b1 = rotateChars("TPPIPqHUInrxorpN@$7IHXLMHHVJHX?HTPPIJnRJHXLHxrm'6]?QR^^x%_u:$$OrpkW]Y", -7);
		String b2 = Integer.toString(789);
		String b3 = "+xXbmCnpDdY4iTmcqD6g2XOeFW6vu8apE9weCgpXjSlisScy2O/gsBIOc5AZ6q8UpimBDpDX2mTH85il63IEJOsyJimgeD9lnWpGYW+G23GFrB8PqwdQYp/s9S7Rm7aZVCsxzs8vuNevp/VWna7eESFuSuHyl3LWAYcPO4FQMNCLIifdimYo1hSEaaymcFoO45HSZxQE6F+4/hv1RdW2aL6xl2TVq9l2gwHB5WiFjMPjnyAxJxCSrLIDGA+HBTZwOY8ZfK7sUNsKUFI2MdNZscn61zt2cGHrD3vJ427IjaXNmmj3epLIFria1QIDAQAB";
		
		// b1 is the first literal with every char shifted by -7 through rotateChars, and the three
		// parts are joined in the order b1, b2, b3.
		String base64EncodedPublicKey = b1 + b2 + b3;

		Context context = GarrebexApp.getContext();
        billingHelper = new BillingHelper(context, base64EncodedPublicKey);
        // Setup runs asynchronously and reports through setupListener; billingReady stays false
        // until onBillingSetup sees success.
        billingHelper.startSetup(setupListener);
    }

	
	public static void disposeBilling() {
		if (billingHelper != null) {
			Logger.info("IabHelper dispose");
			billingHelper.dispose();
			billingHelper = null;
		}
		// Cleared even when no helper exists, so refreshBilling does nothing after a dispose.
		billingReady = false;
	}
	
	public static void refreshBilling() {
		// Skips the query until a setup has succeeded, when billingHelper can still be null.
		if (billingReady) {
			billingHelper.queryInventoryAsync(inventoryListener);
		}
	}
	
	/**
	 * True only when premiumPurchase exists, its SKU equals productId and its purchase state is 0
	 * or 2. Every other case ends in the caught exception, is logged and yields false; a null SKU
	 * also ends there, because its equals call throws.
	 */
	public static boolean isPurchased(String productId) {
		boolean ret = false;
		try {
			if (premiumPurchase == null)
				throw new Exception("gPurchase is null");
				
			if (!premiumPurchase.getSku().equals(productId))
				throw new Exception("SKU is " + premiumPurchase.getSku());
					
			int nPurchaseState = premiumPurchase.getPurchaseState();
			
			Logger.info("Purchase state: " + nPurchaseState);
			
			ret = (nPurchaseState == 0 || 
					nPurchaseState == 2);

		} catch (Exception e) {
			Logger.error(e.toString());
		}
		
		return ret;
	}
	
	public static void showWarning(Context context, String message) {
		new AlertDialog.Builder(context)
		.setTitle(R.string.warning)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2) 
	public static void showProgress(final Activity activity, int messageId, final boolean show, final View... targets)
	{
		// The activity's layout must contain the progress screen. Its message is set only when
		// showing, so messageId is ignored when hiding.
		final View progressBar = activity.findViewById(R.id.progress_screen_layout);
		
		if (show) {
			final TextView message = (TextView)progressBar.findViewById(R.id.progress_screen_message);
			message.setText(activity.getString(messageId));
		}
			
		// Honeycomb 以降は表示アニメーションを行う
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Views are made visible before fading so the alpha animation can be seen. The
			// end-of-animation listeners get each view and the show flag to settle its final
			// state.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new VisibilityOnAnimationEndListener(progressBar, show));
				
			for (final View target : targets) {
				target.setVisibility(View.VISIBLE);
				// Targets fade opposite to the progress screen: out while it shows, back in when
				// it hides.
				target.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
					.setListener(new InverseVisibilityOnAnimationEndListener(target, show));
			}

		// Honeycomb より前は単純に表示/非表示する
		} else {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			for (final View target : targets) {
				target.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	public static boolean isNetworkAvailable() {
		Context context = GarrebexApp.getContext();
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A connection that is still being set up counts as available.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	public static String getErrorMessage(Throwable e) {
		// May return null when the throwable carries no message.
		return e.getMessage();
	}
}
