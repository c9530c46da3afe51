// Stand-in for Play Billing's PurchasesUpdatedListener. The BillingClient stand-in never
// calls it; only a test's own call may deliver a purchase to it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
