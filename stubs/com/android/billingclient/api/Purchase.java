/*
 * Stand-in for Play billing's Purchase: the served client only talks to the Play Store's billing
 * service, which can't run here. It has only what S8GoogleIAB uses.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final String originalJson;

    /**
     * Built here from a SKU and a token, whereas the library's constructor takes the original JSON
     * and its signature.
     */
    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        originalJson = new JSONObject(Map.of("productId", sku, "purchaseToken", purchaseToken)).toString();
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(List.of(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** No key signs here: a digest of the original JSON stands in for the store's signature. */
    public String getSignature() {
        return Integer.toHexString(originalJson.hashCode());
    }
}
