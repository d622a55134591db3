/*
 * Tests MainActivity's premium purchase paths: the offer dialog, the About screen's restore
 * button, the store's result delivered straight to onActivityResult, and the referral check on
 * resume. Each test builds a Host, opens MainActivity with a "link" extra and drives one path. It
 * then checks premium twice: as stored, read through a new AppSettings, and as held by the
 * activity's helper. The dialog helper finds the newest showing AlertDialog by its title, so
 * assertions can reach its buttons.
 */
package com.garrivia.lune.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.garrivia.lune.Host;
import com.garrivia.lune.Libraries.AppSettings;
import com.garrivia.lune.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/** Purchases (offer, restore, the store's result) and the premium check on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PurchaseTest {
    /**
     * Product id the app is expected to ask billing for and to accept on restore; result() also
     * builds it into the purchase JSON.
     */
    static final String SKU = "lune_watermarkremoval_iap";

    /**
     * Launches MainActivity with Host.PREFIX plus the given path, then waits until the looper has
     * been idle for 500 ms, or for at most 10 s.
     */
    private MainActivity open(Host host, String link) {
        MainActivity main = (MainActivity) host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + link));
        host.settle(500, 10000);
        return main;
    }

    /** The newest AlertDialog on the screen with this title, or null. */
    private static AlertDialog dialog(Activity activity, int title) {
        AlertDialog found = null;
        // Every match overwrites found, so the last one recorded wins when an older dialog with
        // the same title is still listed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The appcompat title view; dialogs without one give null and are skipped.
            TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            // ShadowDialog keeps dismissed dialogs in its list, so isShowing keeps them out.
            if (d instanceof AlertDialog && d.isShowing() && t != null && t.getText().toString().equals(activity.getString(title))) {
                found = (AlertDialog) d;
            }
        }
        return found;
    }

    /**
     * A fresh AppSettings reads what was persisted rather than any copy the activity holds in
     * memory.
     */
    private static boolean premium(Activity activity) {
        return new AppSettings(activity).getPremium();
    }

    /**
     * The offer's positive button must ask billing for exactly SKU, and the answer must leave the
     * app unpaid.
     */
    @Test
    public void buyFromTheOfferAsksBillingWhichAnswersUnpaid() {
        Host host = new Host();
        // SKUs in the order getBuyIntent was called; the assertion below expects exactly one.
        List<String> asked = new ArrayList<>();
        BillingStandIn billing = new BillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked.add(sku);
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        };
        // The same billing bind intent Host registers, mapped here to the recording subclass so
        // this test's calls can be counted.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        MainActivity main = open(host, "removeAdsIAP");

        AlertDialog offer = dialog(main, R.string.go_premium);
        assertNotNull("the premium offer", offer);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300, 5000);

        assertEquals(List.of(SKU), asked);
        // The test expects super's bundle to carry no buy intent, so the app starts no Activity
        // for a result and premium stays off.
        assertNull("no buy screen without a buy intent", shadowOf(main).getNextStartedActivityForResult());
        assertFalse(premium(main));
        assertFalse(main.getHelper().getPremium());
    }

    /**
     * Restore must ignore unpaid and foreign items, turn premium on only for SKU, and restart
     * MainActivity from the dialog.
     */
    @Test
    public void restoreFromAboutMakesOnlyTheOwnedItemPremiumAndOffersARestart() {
        Host host = new Host();
        MainActivity main = open(host, "about");
        // Compares against literal English text on the screen.
        assertTrue(host.texts().contains("Restore purchases"));

        main.findViewById(R.id.RestorePurchases).performClick();
        assertFalse("unpaid", premium(main));
        assertNull(dialog(main, R.string.premium_restored_title));

        // An owned item whose id is not SKU must not count.
        host.billing.addOwnedItem("some_other_item", "{}", "sig");
        main.findViewById(R.id.RestorePurchases).performClick();
        assertFalse("another item", premium(main));

        // Only this entry, with productId SKU and purchaseState 0, makes the restore succeed.
        host.billing.addOwnedItem(SKU, "{\"productId\":\"" + SKU + "\",\"purchaseState\":0}", "sig");
        main.findViewById(R.id.RestorePurchases).performClick();
        assertTrue(premium(main));
        assertTrue(main.getHelper().getPremium());
        assertFalse("ads off with premium", main.getHelper().getRewardedEnabled());
        AlertDialog restored = dialog(main, R.string.premium_restored_title);
        assertNotNull(restored);
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the finish and the start that the dialog's button posts before they are checked.
        shadowMainLooper().idle();
        assertTrue("restart", main.isFinishing());
        // The restart is a new MainActivity, recorded by the old one's shadow.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Feeds store results straight into onActivityResult with request code 1001; the order
     * matters, since the refund comes after a success and must clear a flag that is set.
     */
    @Test
    public void theStoresResultSetsPremiumAndARefundClearsIt() {
        Host host = new Host();
        MainActivity main = open(host, "home");
        assertFalse("no premium check without a referral id", StubServer.checks.contains(""));

        // A cancelled result with RESPONSE_CODE 1 must leave premium off.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(premium(main));

        // purchaseState 1 gives the premium_cancelled toast.
        main.onActivityResult(1001, Activity.RESULT_OK, result(1));
        assertEquals(main.getString(R.string.premium_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(premium(main));

        // Purchase data that does not parse as JSON gives the purchase_failed toast.
        main.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals(main.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(premium(main));

        // purchaseState 0 sets premium, and the premium_title dialog's positive button reads
        // restart.
        main.onActivityResult(1001, Activity.RESULT_OK, result(0));
        assertTrue(premium(main));
        assertEquals(main.getString(R.string.restart), dialog(main, R.string.premium_title).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // purchaseState 2 clears premium in storage and in the helper, and shows premium_refunded
        // with a feedback button.
        main.onActivityResult(1001, Activity.RESULT_OK, result(2));
        assertFalse(premium(main));
        assertFalse(main.getHelper().getPremium());
        AlertDialog refund = dialog(main, R.string.premium_refunded);
        assertEquals(main.getString(R.string.feedback), refund.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    /**
     * Extras for a successful store reply carrying the given state; for example result(2) puts
     * "purchaseState":2 into the JSON for SKU.
     */
    private static Intent result(int purchaseState) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "sig")
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"1\",\"productId\":\"" + SKU + "\",\"purchaseState\":" + purchaseState + "}");
    }

    /**
     * With a referral id stored, resume must ask StubServer about it, and the refusal must leave
     * premium off.
     */
    @Test
    public void premiumCheckOnResumeAsksWithTheReferralIdAndIsRefused() {
        Host host = new Host();
        // nanoTime makes the id unique, so a check recorded by another test cannot satisfy the
        // wait.
        String id = "ref" + System.nanoTime();
        // Written with commit before the launch, so the value is on disk when the Activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("referralId", id).commit();
        // Launched without open() so the wait below starts at once, not after a settle.
        MainActivity main = (MainActivity) host.launch(MainActivity.class, new Intent().putExtra("link", Host.PREFIX + "home"));

        assertTrue("asked referral.php?check=" + id, host.runUntil(() -> StubServer.checks.contains(id), 10000));
        host.settle(500, 5000);
        assertFalse(premium(main));
        assertFalse(main.getHelper().getPremium());
        // No premium dialog title among the screen's texts.
        assertFalse(host.texts().contains(main.getString(R.string.premiumDialogTitle)));
    }
}
