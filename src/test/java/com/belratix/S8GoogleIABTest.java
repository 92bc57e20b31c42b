/*
 * Drives S8GoogleIAB against BillingClient and reads its reports from UnityPlayer's message list,
 * where each report is recorded as "Store.Method(text)". setUp idles the main looper after init so
 * that the connection answer arrives and the client is ready; a test that needs an unready client
 * builds a second instance without idling. A purchase succeeds only after
 * BillingClient.payNextFlow, and consuming depends on what the client owns at that moment.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class S8GoogleIABTest {
    private Activity activity;
    private S8GoogleIAB iab;

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        iab = new S8GoogleIAB(activity, "Store");
        iab.enableLogging(true);
        iab.init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each message that the engine's method got, in order. */
    private List<String> received(String method) {
        List<String> texts = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            if (message.startsWith("Store." + method + "(")) {
                // The prefix is "Store." (6 characters), the method name and "(" (1 character),
                // and the last character dropped is ")". For "Store.OnX(abc)", method "OnX" gives
                // a start of 3 + 7 = 10, which yields "abc".
                texts.add(message.substring(method.length() + 7, message.length() - 1));
            }
        }
        return texts;
    }

    private JSONObject last(String method) throws Exception {
        List<String> texts = received(method);
        // Parses the newest message for the method as JSON, and throws if that method received
        // nothing.
        return new JSONObject(texts.get(texts.size() - 1));
    }

    @Test
    public void initReportsBillingSupported() {
        // The engine object name given to the constructor prefixes every message, and
        // OnBillingSupported carries an empty argument.
        assertEquals(Arrays.asList("Store.OnBillingSupported()"), UnityPlayer.messages);
    }

    @Test
    public void failedSetupRetriesWithDoublingDelayUpToTheCap() {
        BillingResult failed = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE).setDebugMessage("No store.").build();
        for (int i = 0; i < 12; i++) {
            iab.onBillingSetupFinished(failed);
        }
        // All twelve failures are reported at once, each with the result's debug message.
        assertEquals(Collections.nCopies(12, "No store."), received("OnBillingNotSupported"));

        // Retries wait 1, 2, 4 ... 512 s, then the 15-minute cap for the last two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // All twelve retries were scheduled at time zero, so their delays overlap instead of
        // adding up. Before 1000 ms only setUp's OnBillingSupported exists, and at 1000 ms the
        // first retry reconnects and is answered OK.
        assertEquals(1, received("OnBillingSupported").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, received("OnBillingSupported").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(898));
        // At 899 s every delay up to 512 s has elapsed, which is ten retries, and with setUp's
        // report the total is 11.
        assertEquals(11, received("OnBillingSupported").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At 900 s both capped retries fire together, giving 13.
        assertEquals(13, received("OnBillingSupported").size());
    }

    @Test
    public void queryInventoryReportsTheQueriedSkus() throws Exception {
        iab.queryInventory(new String[] {"gems", "coins"});

        JSONObject inventory = last("OnQueryInventorySucceeded");
        assertEquals(2, inventory.getJSONArray("skus").length());
        assertTrue(inventory.getJSONArray("skus").toString().contains("gems"));
        // With nothing owned, the inventory has no purchases key at all rather than an empty
        // array.
        assertFalse(inventory.has("purchases"));
    }

    @Test
    public void queryInventoryFailsWhenNotReadyOrGivenNoSkus() {
        iab.queryInventory(new String[0]);
        S8GoogleIAB connecting = new S8GoogleIAB(activity, "Store");
        connecting.init();
        // connecting's main looper was never idled after init, so its client is not ready yet.
        connecting.queryInventory(new String[] {"gems"});

        // Messages come in call order: the ready client rejects the empty list, and then the
        // still-connecting client rejects the query for readiness.
        assertEquals(Arrays.asList("No SKUs provided.", "BillingClient is not ready."), received("OnQueryInventoryFailed"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        iab.queryInventory(new String[] {"gems"});
        iab.purchaseProduct("gems");

        // Without payNextFlow the flow is cancelled, and the failure carries USER_CANCELED's code
        // 1 as a string.
        assertEquals("1", last("OnPurchaseFailed").getString("responseCode"));
    }

    @Test
    public void paidPurchaseSucceedsWithThePurchaseOnly() throws Exception {
        iab.queryInventory(new String[] {"gems"});
        BillingClient.payNextFlow();
        iab.purchaseProduct("gems");

        JSONObject bought = last("OnPurchaseSucceeded");
        // A purchase report has purchases but no skus key, unlike an inventory report.
        assertFalse(bought.has("skus"));
        // Each array element is itself a JSON string, and inside it originalJson names the bought
        // productId.
        JSONObject purchase = new JSONObject(bought.getJSONArray("purchases").getString(0));
        assertEquals("gems", new JSONObject(purchase.getString("originalJson")).getString("productId"));
    }

    @Test
    public void purchaseOfAnUnqueriedSkuFailsBeforeTheFlow() throws Exception {
        iab.purchaseProduct("gems");

        // A SKU that was never queried fails with code 5 without a billing flow being launched.
        assertEquals("5", last("OnPurchaseFailed").getString("responseCode"));
    }

    @Test
    public void emptyPurchaseListSerializesAsEmptyObject() {
        // Calls the listener directly: an OK result with an empty list is reported as "{}" rather
        // than as an empty purchases array.
        iab.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<>());

        assertEquals(Arrays.asList("{}"), received("OnPurchaseSucceeded"));
    }

    @Test
    public void consumingAnOwnedSkuReportsItsPurchaseAndDropsIt() throws Exception {
        iab.queryInventory(new String[] {"gems"});
        BillingClient.payNextFlow();
        iab.purchaseProduct("gems");
        // Keeps the bought purchase's original JSON so it can be compared with what the consume
        // reports.
        String owned = new JSONObject(last("OnPurchaseSucceeded").getJSONArray("purchases").getString(0)).getString("originalJson");
        iab.queryInventory(new String[] {"gems"});
        // BillingClient now lists gems as owned, so the inventory carries a purchases key.
        assertTrue(last("OnQueryInventorySucceeded").has("purchases"));

        iab.consumeProduct("gems");
        // The consume report is the consumed purchase itself.
        assertEquals(owned, last("OnConsumePurchaseSucceeded").getString("originalJson"));

        iab.queryInventory(new String[] {"gems"});
        // Consuming removed the purchase from BillingClient, so the next inventory has no
        // purchases key again.
        assertFalse(last("OnQueryInventorySucceeded").has("purchases"));
    }

    @Test
    public void consumingAnUnownedOrEmptySkuFails() {
        iab.consumeProduct("gems");
        iab.consumeProduct("");

        // An unowned SKU and an empty SKU fail with different messages, which arrive in call
        // order.
        assertEquals(Arrays.asList("Could not find sku: gems", "Provided sku is null or empty."), received("OnConsumePurchaseFailed"));
    }
}
