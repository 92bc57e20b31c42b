/*
 * Stand-in for Play billing's SkuDetails: the served client only talks to the Play Store's billing
 * service, which can't run here. It has only what S8GoogleIAB uses.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Map;

public class SkuDetails {
    private final String sku;
    private final String originalJson;

    /**
     * Unlike the library's JSON constructor, this builds JSON with only productId and type.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        originalJson = new JSONObject(Map.of("productId", sku, "type", type)).toString();
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
