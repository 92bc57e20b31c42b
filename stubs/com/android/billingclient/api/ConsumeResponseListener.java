/*
 * Stand-in for Play billing's ConsumeResponseListener: the served client only talks to the Play Store's billing
 * service, which can't run here. It has only what S8GoogleIAB uses.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
