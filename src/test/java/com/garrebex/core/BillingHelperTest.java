/*
 * Robolectric tests of in-app billing as the app's settings run it. `initBilling` starts billing
 * setup. It then waits until the app's log shows the inventory's "purchase: " report, and only
 * after that do tests read `AppSettings.gReady` and `gPurchase`. The tests cover setup with an
 * empty inventory, the upgrade button before and after billing is ready, and purchases seeded into
 * `Host.billing` whose signatures do not match the app's key. Each test runs between `Host.start`
 * and `Host.stop`.
 */
package com.garrebex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.garrebex.Host;
import com.garrebex.R;
import com.garrebex.ui.SettingsMainActivity;
import com.garrebex.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Product id used both as the `productId` inside the seeded purchase data and as the key
     * passed to `isPurchased`.
     */
    static final String UPGRADE = "com.garrebex.premium.upgrade";

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** How many lines of the app's own log start with the given text. */
    private static long logged(String start) {
        // Counts matching entries rather than testing for one, so tests can require a message
        // exactly once or exactly twice.
        return ShadowLog.getLogsForTag("garrebex").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    /** Sets billing up as the list does at its start, and waits for the inventory's report. */
    private static void initBilling() {
        AppSettings.initBilling();
        // The report line is the only signal that the inventory query has finished; if `waitFor`
        // gives false, the assertion fails instead of the test reading half-set state.
        assertTrue(Host.waitFor(() -> logged("purchase: ") > 0));
    }

    @Test
    public void setupIsReadyAndTheInventoryHoldsNoPurchase() {
        initBilling();
        assertTrue(AppSettings.gReady);
        // Exactly one report, and it names no purchase.
        assertEquals(1, logged("purchase: null"));
        assertNull(AppSettings.gPurchase);
    }

    @Test
    public void upgradeIsRefusedUntilBillingIsReadyAndThenEndsWithoutAPurchase() {
        SettingsMainActivity activity = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        Button upgrade = activity.findViewById(R.id.button_upgrade);
        // Clicked before `initBilling`, so billing is not ready and the click must show the
        // unavailable dialog.
        upgrade.performClick();
        assertEquals(activity.getString(R.string.billing_unavailable_details),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clears the recorded dialog so the later `assertNull` sees only dialogs from the second
        // click; idling runs the first click's pending main-looper work before billing starts.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();

        initBilling();
        upgrade.performClick();
        // Once ready, the click ends in one logged purchase failure, with no dialog and no
        // activity started for a result; the button stays enabled with its upgrade text.
        assertEquals(1, logged("In-app Billing purchase failed"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(AppSettings.gPurchase);
        assertTrue(upgrade.isEnabled());
        assertEquals(activity.getString(R.string.premium_upgrade), upgrade.getText().toString());
    }

    @Test
    public void purchasesNotSignedWithTheAppsKeyAreNotOwned() throws Exception {
        String data = "{\"productId\":\"" + UPGRADE + "\",\"purchaseState\":0}";
        // A fresh RSA key gives a signature that is well formed for this data but made with a key
        // other than the app's, so verification must reject it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(otherKey);
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // The signature is Base64 text, the same form the purchase record carries.
        Host.billing.addPurchase(data, Base64.getEncoder().encodeToString(signer.sign()));
        // The same data with an empty signature is the second case; the two purchases give the two
        // failures counted below.
        Host.billing.addPurchase(data, "");

        initBilling();
        // One failure line per seeded purchase.
        assertEquals(2, logged("Purchase signature verification failed"));
        assertNull(AppSettings.gPurchase);
        // Neither purchase counts as owned, so the upgrade product reads as not purchased.
        assertFalse(AppSettings.isPurchased(UPGRADE));
    }
}
