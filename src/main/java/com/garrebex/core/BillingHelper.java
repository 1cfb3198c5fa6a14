/*
 * Drives the billing service through a fixed cycle. startSetup must report success before
 * launchPurchaseFlow or queryInventoryAsync, or they throw IllegalStateException. Only one of
 * those may be outstanding, because asyncInProgress is set when they start and cleared when their
 * result arrives. A purchase ends in handleActivityResult. An inventory query runs queryInventory
 * on a new thread and posts back through a main-looper Handler. dispose unbinds and drops the
 * purchase listener; after it, query results are no longer posted.
 */
package com.garrebex.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Talks to the store's in-app billing service (version 3), which it binds at startSetup. Every
 * purchase the service reports is checked against the app's public key; one that fails the check
 * is not owned. Results reach the listeners on the main thread.
 */
public class BillingHelper {
    /**
     * The API version sent with every service call.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The negative codes below are produced only by this class, for failures found on the client
     * side.
     */
    static final int RESULT_OK = 0;
    static final int BILLING_UNAVAILABLE = 3;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFICATION_FAILED = -1003;
    static final int SEND_INTENT_FAILED = -1004;
    static final int USER_CANCELLED = -1005;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
    // PurchaseFinishedListener queries again on this one: the service failed during the call.
    static final int REMOTE_EXCEPTION = -1011;

    /**
     * Holds the application context, so the helper keeps no activity alive.
     */
    Context context;
    String base64PublicKey;
    /**
     * Null until the service connects, and again after a disconnect or dispose.
     */
    IInAppBillingService service;
    ServiceConnection serviceConnection;
    boolean setupDone;
    /**
     * Volatile because the inventory thread reads and writes these while the main thread also
     * does.
     */
    volatile boolean disposed;
    volatile boolean asyncInProgress;
    /**
     * The request code of the purchase in flight; handleActivityResult ignores results with any
     * other code.
     */
    int requestCode;
    TodoResultListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service. The listener hears once whether billing is usable.
     */
    public void startSetup(final ErrorListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // told.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // Starts as unavailable, which is what the listener hears if asInterface returns
                // null.
                BillingResult result = new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable");
                if (service != null) {
                    try {
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        // setupDone turns true only on RESULT_OK; any other code is passed on as
                        // the result's response.
                        setupDone = response == RESULT_OK;
                        result = new BillingResult(response, setupDone ? "Setup successful" : "In-app billing not supported");
                    } catch (RemoteException e) {
                        result = new BillingResult(REMOTE_EXCEPTION, "Remote exception during setup");
                    }
                }
                // onError receives every setup outcome, success included, so callers must check
                // isSuccess.
                listener.onError(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, the listener hears it synchronously, before startSetup
        // returns.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onError(new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void dispose() {
        // Clearing setupDone makes later purchase or query calls throw. disposed stops the
        // connection callback and the worker thread from reporting.
        setupDone = false;
        disposed = true;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Starts the purchase of sku. The result comes back through the activity's onActivityResult
     * with requestCode, which must hand it to handleActivityResult; a request the service refuses
     * ends here and tells the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, TodoResultListener listener) {
        // These checks run before the flag is set, so a rejected call leaves asyncInProgress
        // unchanged.
        checkSetupDone();
        flagStartAsync();
        BillingResult result;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // requestCode and the listener are stored only when a buy intent is actually
                // launched.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // asyncInProgress stays set until handleActivityResult clears it.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new BillingResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new BillingResult(SEND_INTENT_FAILED, "Failed to send the purchase intent");
        } catch (RemoteException e) {
            result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting the purchase flow");
        }
        // Every early failure clears the flag so another operation can start. It then reports
        // synchronously with a null purchase.
        flagEndAsync();
        listener.onResult(result, null);
    }

    /**
     * Returns false for a result that is not the purchase flow's. Otherwise tells the purchase
     * listener, with the purchase only when its signature is valid.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        checkSetupDone();
        // The flag is cleared for every matching result, whatever its outcome.
        flagEndAsync();

        // A null data intent leaves this BAD_RESPONSE result.
        BillingResult result = new BillingResult(BAD_RESPONSE, "No data in the purchase result");
        IabPurchase purchase = null;
        if (data != null) {
            // A missing RESPONSE_CODE extra counts as success, so then resultCode alone decides.
            int response = data.getIntExtra(RESPONSE_CODE, RESULT_OK);
            if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                // Preset so that a false verify leaves VERIFICATION_FAILED; only a valid signature
                // replaces it with success.
                result = new BillingResult(VERIFICATION_FAILED, "Signature verification failed");
                try {
                    if (verifyPurchase(purchaseData, signature)) {
                        purchase = new IabPurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                        result = new BillingResult(RESULT_OK, "Purchase successful");
                    }
                } catch (JSONException e) {
                    // Data that passes the signature check but is not valid JSON yields
                    // BAD_RESPONSE with no purchase.
                    result = new BillingResult(BAD_RESPONSE, "Failed to parse the purchase data");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // Example: resultCode RESULT_OK with response 5 reports code 5 unchanged.
                result = new BillingResult(response, "Purchase failed");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new BillingResult(USER_CANCELLED, "Purchase cancelled");
            } else {
                result = new BillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response");
            }
        }
        // purchaseListener is null until launchPurchaseFlow has launched an intent, and dispose
        // clears it.
        if (purchaseListener != null) {
            purchaseListener.onResult(result, purchase);
        }
        // True tells the caller the result was consumed here.
        return true;
    }

    /**
     * Queries the owned purchases and their sku details on a worker thread; the listener gets
     * them on the main thread.
     */
    public void queryInventoryAsync(DataListener listener) {
        checkSetupDone();
        flagStartAsync();
        // The Handler is bound to the main looper, so the result lands on the main thread
        // whichever thread called this.
        Handler handler = new Handler(Looper.getMainLooper());
        // The worker always queries sku details and passes no extra skus.
        new Thread(SyncRunnable.create(this, true, null, listener, handler)).start();
    }

    /**
     * The worker thread's part of queryInventoryAsync: runs the query and posts its result.
     */
    static void queryInventoryAndPost(BillingHelper helper, boolean querySkuDetails, List moreSkus,
                                      DataListener listener, Handler handler) {
        // Success is assumed unless queryInventory throws. In that case inv stays null and the
        // exception's result is sent.
        BillingResult result = new BillingResult(RESULT_OK, "Inventory refresh successful");
        DataStore inv = null;
        try {
            inv = helper.queryInventory(querySkuDetails);
        } catch (ServiceException e) {
            result = e.getError();
        }
        // The flag is cleared before posting, even after dispose, so the next operation is not
        // blocked.
        helper.flagEndAsync();
        // After dispose nothing is posted and the listener is not called.
        if (!helper.disposed) {
            handler.post(ResultRunnable.create(listener, result, inv));
        }
    }

    static void deliverResult(DataListener listener, BillingResult result, DataStore inv) {
        // A null listener drops the result.
        if (listener != null) {
            listener.onData(result, inv);
        }
    }

    DataStore queryInventory(boolean querySkuDetails) throws ServiceException {
        DataStore inv = new DataStore();
        try {
            // null is the continuation token, so this reads the first page of owned items.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            checkResponse(owned, "Error querying owned items");
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The two lists are parallel: entry i of the signature list signs entry i of the data
            // list.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    inv.putTodo(new IabPurchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
                } else {
                    Timber.w("Purchase signature verification failed: %s", dataList.get(i));
                }
            }

            if (querySkuDetails) {
                // Details are requested only for the skus found owned above; with none owned, no
                // request is made.
                ArrayList<String> skus = new ArrayList<>(inv.getIdsByGroup(ITEM_TYPE_INAPP));
                if (!skus.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                    checkResponse(details, "Error querying sku details");
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inv.putEvent(new SkuDetails(ITEM_TYPE_INAPP, json));
                    }
                }
            }
        } catch (RemoteException e) {
            // A RemoteException or JSONException from any step becomes one ServiceException, so a
            // single failure discards the whole inventory.
            throw new ServiceException(REMOTE_EXCEPTION, "Remote exception while querying the inventory", e);
        } catch (JSONException e) {
            throw new ServiceException(BAD_RESPONSE, "Failed to parse the inventory", e);
        }
        return inv;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of data under the app's key.
     */
    boolean verifyPurchase(String data, String signature) {
        // Null or empty data or signature fails at once, without touching the key.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and rebuilt on every call; base64PublicKey must be the Base64 of
            // an X.509-encoded RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Timber.w("Purchase signature check failed: %s", e.toString());
            return false;
        }
    }

    static void checkResponse(Bundle bundle, String message) throws ServiceException {
        // A missing RESPONSE_CODE reads as 0 and so passes as success.
        int response = bundle.getInt(RESPONSE_CODE);
        if (response != RESULT_OK) {
            throw new ServiceException(response, message);
        }
    }

    void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up");
        }
    }

    void flagStartAsync() {
        // The check and the set are separate steps with no lock between them.
        if (asyncInProgress) {
            throw new IllegalStateException("Another billing operation is in progress");
        }
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }
}
