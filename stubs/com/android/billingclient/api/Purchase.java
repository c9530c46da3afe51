// Stand-in for Play Billing's Purchase. The BillingClient stand-in never makes one; a test
// may build one from purchase JSON (productId, purchaseToken) and hand it to the app's
// PurchasesUpdatedListener itself.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {

    public static final class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final String purchaseToken;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        sku = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
    }

    /** The purchase token. */
    public String b() {
        return purchaseToken;
    }

    /** The product id (sku). */
    public String d() {
        return sku;
    }
}
