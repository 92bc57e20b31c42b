/*
 * Connects a Unity game to Google Play Billing. Each outcome goes to the Unity object named at
 * construction through UnityPlayer.UnitySendMessage, using a callback name and a string payload
 * that is often JSON. init must run first: it builds the BillingClient and starts the connection,
 * and failed setups and disconnects schedule reconnects with a doubling delay. queryInventory
 * fills the SKU details cache only while it is empty, and purchaseProduct can launch only SKUs
 * found in that cache. Purchase results arrive in onPurchasesUpdated. consumeProduct re-queries
 * owned purchases and consumes the matching single-SKU one, with a per-SKU guard against
 * overlapping consumptions.
 */
package com.belratix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class S8GoogleIAB implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener
{
    private static final String TAG = "S8";
    /**
     * Static and bound to the main looper, so it is shared by all instances and every delayed
     * reconnect runs on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Composition
    private BillingClient _billingClient;

    // Dependency Injection
    private final Context _context;
    /**
     * Name of the Unity GameObject that every UnitySendMessage in this class addresses.
     */
    private final String _unityCallbackTarget;

    // Cache
    private final Map<String, SkuDetails> _skuDetails = new HashMap<>();
    // SKUs whose consumption is in progress; further requests for the same SKU are ignored until it completes.
    private final Set<String> _purchaseConsumptionInProgress = new HashSet<>();

    // Reconnection
    private long _reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * First reconnect delay. After each scheduled retry it doubles (1000, 2000, 4000 ms and so
     * on), and a successful setup resets it to this value.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    /**
     * Cap of 900000 ms. Doubling from 1000 reaches 512000 on the tenth retry, so the eleventh and
     * all later retries wait 900000 instead of 1024000.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L;

    // Others
    private boolean _loggingEnabled;

    /**
     * purchaseProduct casts this context to Activity, so it must be an Activity for purchases to
     * launch.
     */
    public S8GoogleIAB(final Context context, final String unityCallbackTarget)
    {
        _context = context;
        _unityCallbackTarget = unityCallbackTarget;
    }

    // region Initialization
    public void init()
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.init");
        }

        // Registers this object as the purchases listener, so results of any billing flow come
        // back through onPurchasesUpdated. Each call builds a new client and replaces the field.
        _billingClient = BillingClient.newBuilder(_context.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        if (!_billingClient.isReady())
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.init: BillingClient.startConnection()");
            }

            // This object is also the state listener, so the setup result arrives in
            // onBillingSetupFinished.
            _billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(final BillingResult billingResult)
    {
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.onBillingSetupFinished: OK");
            }

            // Reset reconnect timer
            _reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            // Sent with an empty payload. queryInventory needs this connected state to pass its
            // isReady check.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnBillingSupported", "");
        }
        else
        {
            final String debugMessage = billingResult.getDebugMessage();
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.onBillingSetupFinished[" + responseCode + "]: " + debugMessage);
            }

            // A failure is reported to Unity on every failed attempt, so repeated retries can send
            // OnBillingNotSupported many times.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnBillingNotSupported", debugMessage);
            retryBillingServiceWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.onBillingServiceDisconnected");
        }

        // Reuses the current backoff delay, which is reset only by a successful setup, so repeated
        // disconnects keep lengthening the wait.
        retryBillingServiceWithExponentialBackoff();
    }

    /**
     * Schedules one startConnection after the current delay, then doubles the delay for the next
     * call. The delay already posted is unaffected by that doubling.
     */
    private void retryBillingServiceWithExponentialBackoff()
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.retryBillingServiceWithExponentialBackoff: Waiting " + _reconnectMilliseconds + "ms to retry connection..");
        }

        handler.postDelayed(() ->
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.retryBillingServiceWithExponentialBackoff: BillingClient.startConnection()");
            }

            // Reads _billingClient when the retry runs, so it reconnects whichever client the
            // field holds at that moment.
            _billingClient.startConnection(S8GoogleIAB.this);
        }, _reconnectMilliseconds);

        // Example: with the delay at 600000, this retry is posted at 600000 and the next one gets
        // min(1200000, 900000) = 900000.
        _reconnectMilliseconds = Math.min(_reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }
    // endregion

    // region Querying
    public void queryInventory(final String[] skuArray)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.queryInventory");
        }

        // Fails at once when the client is not connected, instead of letting the async query fail.
        if (_billingClient.isReady() == false)
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.queryInventory: BillingClient is not ready.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "BillingClient is not ready.");
            return;
        }

        if (skuArray == null || skuArray.length == 0)
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.queryInventory: No SKUs provided.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "No SKUs provided.");
            return;
        }

        // The cache is refilled only while it is empty. Once it holds details, a later call with
        // different SKUs skips the query and reports success with the old cache, so SKUs missing
        // from the first list remain unknown to purchaseProduct.
        boolean needCacheUpdate = _skuDetails.isEmpty();
        if (needCacheUpdate)
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.queryInventory: BillingClient.querySkuDetailsAsync()");
            }

            final List<String> skuDataList = Arrays.asList(skuArray);
            // Only in-app product details are requested; subscription SKUs are not queried.
            final SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(skuDataList)
                    .build();

            // The result comes back through onSkuDetailsResponse, because this class is the
            // response listener.
            _billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
        else
        {
            // There is no need for cache update.
            // Inform the game immediately that the inventory refresh is complete.
            sendQueryInventorySuccess();
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.onSkuDetailsResponse");
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();

        // On failure the cache is left untouched. If it was empty, the next queryInventory call
        // queries again.
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.onSkuDetailsResponse[" + responseCode + "]: " + debugMessage);
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", responseCode + " " + debugMessage);
            return;
        }

        if (skuDetailsList == null || skuDetailsList.isEmpty())
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.onSkuDetailsResponse: SKU Details null or empty.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "SKU Details null or empty.");
            return;
        }

        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.onSkuDetailsResponse: OK");
        }

        // Populate the SKU Details cache
        _skuDetails.clear();
        // The cache is replaced as a whole and keyed by SKU. If an SKU appears twice in the
        // response, its last entry wins.
        for (SkuDetails skuDetails : skuDetailsList)
        {
            _skuDetails.put(skuDetails.getSku(), skuDetails);
        }

        // Success is not reported here. It comes only after the owned-purchase query in
        // sendQueryInventorySuccess completes.
        sendQueryInventorySuccess();
    }

    /**
     * Queries the in-app purchases the user currently owns, then sends either
     * OnQueryInventorySucceeded with purchases plus cached SKU details, or OnQueryInventoryFailed
     * with the code and message.
     */
    private void sendQueryInventorySuccess()
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.sendQueryInventorySuccess");
        }

        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) ->
        {
            final int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                final String debugMessage = billingResult.getDebugMessage();
                if (_loggingEnabled)
                {
                    Log.e(TAG, "S8GoogleIAB.sendQueryInventorySuccess: Error while querying purchases [" + responseCode + "]: " + debugMessage);
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", responseCode + " " + debugMessage);
            }
            else
            {
                final Collection<SkuDetails> skuDetailsCollection = _skuDetails.values();
                // Produces a JSON object with "purchases" and "skus" keys, and each key is left
                // out when its collection is empty.
                final String inventoryJson = serializeInventory(purchases, skuDetailsCollection);

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventorySucceeded", inventoryJson);
            }
        });
    }
    // endregion

    // region Purchasing
    public void purchaseProduct(String sku)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.purchaseProduct");
        }

        // Returns null for any SKU not cached by a successful queryInventory, including every SKU
        // before the first query.
        final SkuDetails skuDetails = _skuDetails.get(sku);
        if (skuDetails == null)
        {
            final String message = "Could not find sku: " + sku;
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.purchaseProduct: " + message);
            }

            // A missing SKU is reported as DEVELOPER_ERROR, in the same JSON shape as real billing
            // errors.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailed", serializeError(BillingClient.BillingResponseCode.DEVELOPER_ERROR, message));
        }
        else
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.purchaseProduct: BillingClient.launchBillingFlow(" + sku + ")");
            }

            final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // The returned result only tells whether the purchase screen could be launched. The
            // purchase outcome itself arrives later in onPurchasesUpdated.
            final BillingResult billingResult = _billingClient.launchBillingFlow((Activity) _context, flowParams);
            final int billingResultCode = billingResult.getResponseCode();
            final String billingResultMessage = billingResult.getDebugMessage();
            // When the launch is OK, nothing is sent to Unity here; the next message for this
            // purchase comes from onPurchasesUpdated.
            if (billingResultCode != BillingClient.BillingResponseCode.OK)
            {
                if (_loggingEnabled)
                {
                    Log.e(TAG, "S8GoogleIAB.purchaseProduct[" + billingResultCode + "]: " + billingResultMessage);
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailed", serializeError(billingResultCode, billingResultMessage));
            }
            else if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.purchaseProduct: BillingClient.launchBillingFlow: OK");
            }
        }
    }
    // endregion

    // region Purchase Events
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated");
        }

        // Every response code other than OK, including a user cancel, is sent as OnPurchaseFailed
        // with the code and debug message as JSON.
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            if (purchases == null)
            {
                if (_loggingEnabled)
                {
                    Log.e(TAG, "S8GoogleIAB.onPurchasesUpdated: Null purchases list.");
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailedWithBadResponse", "Null purchases list.");
                return;
            }

            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated: " + purchases.size() + " purchase(s)");

                for (int i = 0; i < purchases.size(); i++)
                {
                    Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated: #" + i + " - " + String.join(",", purchases.get(i).getSkus()));
                }
            }

            // Passing null SKU details leaves the payload with only a "purchases" key. An empty
            // purchases list produces "{}".
            final String inventoryJson = serializeInventory(purchases, null);
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseSucceeded", inventoryJson);
        }
        else
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.onPurchasesUpdated.BillingResult[" + responseCode + "]: " + debugMessage);
            }

            final String error = serializeError(responseCode, debugMessage);
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailed", error);
        }
    }
    // endregion

    // region Consumption
    public void consumeProduct(String sku)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.consumeProduct");
        }

        // Rejects a null or empty SKU before any billing call, so no query is made for it.
        if (sku == null || sku.isEmpty())
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.consumeProduct: Provided sku is null or empty.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Provided sku is null or empty.");
            return;
        }

        // Re-queries owned purchases rather than relying on earlier results, so the purchase token
        // used is the current one.
        _billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (BillingResult billingResult, List<Purchase> purchases) ->
        {
            final int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Unable to refresh purchases.");
                return;
            }

            // Consumes the first single-SKU purchase whose SKU equals the argument. Purchases with
            // zero or several SKUs are skipped without being compared.
            for (final Purchase purchase : purchases)
            {
                final ArrayList<String> productIDs = purchase.getSkus();
                final int skuCount = productIDs.size();
                if (skuCount != 1)
                {
                    if (_loggingEnabled)
                    {
                        Log.e(TAG, "S8GoogleIAB.consumeProduct: Skipping comparing against a purchase has more than one SKU!");
                    }

                    continue;
                }

                if (sku.equals(productIDs.get(0)))
                {
                    consumePurchase(purchase);
                    // Returning here keeps the "Could not find sku" failure below from also being
                    // sent.
                    return;
                }
            }

            if (_loggingEnabled)
            {
                Log.e(TAG, "S8GoogleIAB.consumeProduct: Could not find sku: " + sku);
            }

            // Reached when no owned purchase matched, including when the owned list is empty.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Could not find sku: " + sku);
        });
    }

    private void consumePurchase(Purchase purchase)
    {
        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.consumePurchase");
        }

        final ArrayList<String> skuArray = purchase.getSkus();
        // consumeProduct already filters out these purchases. This check covers any other caller
        // passing a multi-SKU purchase.
        if (skuArray.size() != 1)
        {
            if (_loggingEnabled)
            {
                Log.e(TAG, "");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Attempting to consume a purchase with an unsupported amount of SKUs: " + skuArray.size());
            return;
        }

        final String sku = skuArray.get(0);
        // Serialized before consuming and captured by the callback; it becomes the
        // OnConsumePurchaseSucceeded payload.
        final String consumablePurchase = serializePurchase(purchase);

        // A second request for the same SKU while one is pending returns without sending anything
        // to Unity.
        if (_purchaseConsumptionInProgress.contains(sku))
        {
            if (_loggingEnabled)
            {
                Log.w(TAG, "S8GoogleIAB.consumePurchase: Consumption already in progress for sku: " + sku);
            }

            // Ignore subsequent attempts while a consumption for this SKU is pending.
            return;
        }

        _purchaseConsumptionInProgress.add(sku);

        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        if (_loggingEnabled)
        {
            Log.d(TAG, "S8GoogleIAB.consumePurchase: BillingClient.consumeAsync(" + sku + ")");
        }

        // The purchase token identifies which purchase to consume; the callback reports the
        // outcome for that SKU.
        _billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) ->
        {
            if (_loggingEnabled)
            {
                Log.d(TAG, "S8GoogleIAB.consumePurchase: Received BillingClient.consumeAsync callback..");
            }

            // Cleared before the result is examined, so after a failure the same SKU can be
            // consumed again.
            _purchaseConsumptionInProgress.remove(sku);

            final int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                if (_loggingEnabled)
                {
                    Log.d(TAG, "S8GoogleIAB.consumePurchase: OK");
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseSucceeded", consumablePurchase);
            }
            else
            {
                final String debugMessage = billingResult.getDebugMessage();
                if (_loggingEnabled)
                {
                    Log.e(TAG, "S8GoogleIAB.consumePurchase: Error while consuming purchase [" + responseCode + "]: " + debugMessage);
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", responseCode + " " + debugMessage);
            }
        });
    }
    // endregion

    // region Logging
    public void enableLogging(boolean enable)
    {
        // Logged even when logging is off, so each toggle is always visible.
        Log.d(TAG, "S8GoogleIAB.enableLogging: " + enable);
        // Every other log call in this class checks this flag.
        _loggingEnabled = enable;
    }

    /**
     * Puts the purchase's raw JSON and its signature into a JSON object, both as strings.
     */
    private String serializePurchase(Purchase purchase)
    {
        final Map<String, String> inv = new HashMap<>();
        inv.put("originalJson", purchase.getOriginalJson());
        inv.put("signature", purchase.getSignature());

        return new JSONObject(inv).toString();
    }

    private String serializeError(int responseCode, String debugMessage)
    {
        final Map<String, String> inv = new HashMap<>();
        // The code is stored as a string, so Unity receives, for example, "responseCode":"5"
        // rather than a number.
        inv.put("responseCode", String.valueOf(responseCode));
        inv.put("message", debugMessage);

        return new JSONObject(inv).toString();
    }

    /**
     * Builds the inventory payload. Each purchase is first serialized to its own JSON string, so
     * "purchases" holds encoded strings, while "skus" holds each SKU detail's original JSON
     * string.
     */
    private String serializeInventory(final List<Purchase> purchases, final Collection<SkuDetails> skuDetailsCollection)
    {
        final Map<String, Object> inv = new HashMap<>();
        if (purchases != null && purchases.isEmpty() == false)
        {
            final List<String> p = new ArrayList<>();
            for (final Purchase purchase : purchases)
            {
                p.add(serializePurchase(purchase));
            }

            inv.put("purchases", p);
        }

        if (skuDetailsCollection != null && skuDetailsCollection.isEmpty() == false)
        {
            final List<String> s = new ArrayList<>();
            for (SkuDetails skuDetails : skuDetailsCollection)
            {
                s.add(skuDetails.getOriginalJson());
            }

            inv.put("skus", s);
        }

        return new JSONObject(inv).toString();
    }
    // endregion
}
