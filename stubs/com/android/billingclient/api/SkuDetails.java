// Stand-in for Play Billing's SkuDetails. The BillingClient stand-in offers no product, so it
// never makes one; a test may build one from product JSON (productId).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    private final String sku;

    public SkuDetails(String originalJson) throws JSONException {
        sku = new JSONObject(originalJson).optString("productId");
    }

    /** The product id (sku). */
    public String b() {
        return sku;
    }
}
