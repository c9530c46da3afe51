/*
 * Wraps the Play Billing client for one activity: the constructor starts a connection, and each
 * successful setup loads product details for four fixed ids into the skuDetails LiveData and
 * checks existing in-app purchases against the stored owned-items state. launchPurchase reads its
 * details from that LiveData, so a purchase only starts once a details query has succeeded.
 * Results arrive in onPurchasesUpdated, which consumes donations or acknowledges and unlocks the
 * "pro.nui" purchase. PreferencesActivity.donationChosen and proPurchased, which this class only
 * reads and clears, pick the branch that handles an OK result. disconnect ends the connection and
 * drops the client.
 */
package com.elvavo.aod.billing;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.elvavo.aod.R;
import com.elvavo.aod.activities.PreferencesActivity;
import com.elvavo.aod.common.AppSettings;
import com.elvavo.aod.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InAppManager implements PurchasesUpdatedListener {

    /**
     * Built once in the constructor and set to null by disconnect, after which whenBillingReady
     * and every query path would throw, so nothing but disconnect may be called after it.
     */
    private BillingClient billingClient;
    private final Activity activity;
    /**
     * Null until the first OK details response, then a map from each SkuDetails' b() value to that
     * object; launchPurchase looks products up here.
     */
    public MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();

    /**
     * Passing null to whenBillingReady only starts the connection, but a successful setup still
     * runs querySkuDetails and restorePurchases, so creating the manager is enough to fill
     * skuDetails.
     */
    public InAppManager(Activity activity) {
        this.activity = activity;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        whenBillingReady(null);
    }

    /**
     * Writes false to "owned_items" in the default preferences; if that edit throws, it removes
     * the key and writes false again, as two separate applied edits.
     */
    private void resetOwnedItems() {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", false)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .remove("owned_items")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", false)
                    .apply();
        }
    }

    /**
     * Runs onReady at once on the calling thread when the client is ready; otherwise it connects
     * and runs it from the setup callback only on OK, so on a failed setup the requested action is
     * dropped without notice.
     */
    private void whenBillingReady(final Runnable onReady) {
        if (billingClient.isReady()) {
            if (onReady != null) {
                onReady.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        Logger.debug("InAppManager", "onBillingSetupFinished() response: " + billingResult.getResponseCode());

                        if (onReady != null) {
                            onReady.run();
                        }

                        // Every successful setup, including one started by launchPurchase,
                        // refreshes details and purchases; here the client is ready, so
                        // querySkuDetails goes straight to querySkuDetailsAsync rather than
                        // reconnecting.
                        querySkuDetails();
                        restorePurchases();
                    } else {
                        Logger.debug("InAppManager", "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                    }
                }

                // Nothing reconnects here; the next whenBillingReady call sees isReady() false and
                // starts a new connection.
                @Override
                public void onBillingServiceDisconnected() {
                    Logger.debug("InAppManager", "onBillingServiceDisconnected()");
                }
            });
        }
    }

    /**
     * Same write-and-retry pattern as resetOwnedItems with true, but unlike unlockItems it never
     * restarts the screen, so restorePurchases can call it silently.
     */
    private void markItemsOwned() {
        try {
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", true)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .remove("owned_items")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", true)
                    .apply();
        }
    }

    /**
     * Stores ownership, then restarts the activity only if proPurchased is set; the flag is
     * cleared first, so a second unlock in the same purchase loop does not restart again.
     */
    private void unlockItems() {
        try {
            // Mark in Shared Preferences items as owned
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", true)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .remove("owned_items")
                    .apply();
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("owned_items", true)
                    .apply();
        }
        try {
            if (PreferencesActivity.proPurchased) {
                PreferencesActivity.proPurchased = false;
                PreferencesActivity.restartActivity(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during the restart is shown to the user as the iap_error message instead
            // of crashing.
            Toast.makeText(activity, activity.getString(R.string.iap_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Purchase-flow results: OK is handled as a donation or as the pro unlock depending on
     * donationChosen, a cancel clears both flags, ITEM_ALREADY_OWNED unlocks without looking at
     * the list, and any other code is ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String debug = "";
        Logger.info("InAppManager", "onPurchasesUpdated: " + billingResult.getResponseCode());
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.OK:
                if (PreferencesActivity.donationChosen) {
                    // The flag is cleared before the null check, so a null list still ends
                    // donation mode, but without consuming or showing the toast.
                    PreferencesActivity.donationChosen = false;
                    //if item newly purchased, process it
                    if (purchases == null) {
                        return;
                    }

                    consumePurchase(purchases);

                    Toast.makeText(activity, activity.getString(R.string.donation_complete), Toast.LENGTH_SHORT).show();
                    Logger.info("InAppManager", "Consume Purchase");
                } else if (purchases != null) {
                    // Acknowledgement is requested for any non-null list before the loop,
                    // whichever values d() returns.
                    acknowledgePurchase(billingResult, purchases);

                    for (Purchase purchase : purchases) {
                        // The comparison ignores case, so "PRO.NUI" would unlock as well; each
                        // match unlocks and shows its own toast.
                        if (purchase.d().equalsIgnoreCase("pro.nui")) {
                            unlockItems();
                            Toast.makeText(activity, activity.getString(R.string.iap_bought), Toast.LENGTH_LONG).show();
                            debug = "User Completed Purchase";
                            Logger.info("InAppManager", debug);
                        }
                    }
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                Toast.makeText(activity, activity.getString(R.string.iap_canceled), Toast.LENGTH_SHORT).show();
                if (PreferencesActivity.donationChosen) {
                    PreferencesActivity.donationChosen = false;
                }
                if (PreferencesActivity.proPurchased) {
                    PreferencesActivity.proPurchased = false;
                }
                debug = "User Canceled Purchase";
                Logger.info("InAppManager", debug);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                unlockItems();
                Toast.makeText(activity, activity.getString(R.string.iap_restored), Toast.LENGTH_LONG).show();
                debug = "Items Already Owned";
                Logger.info("InAppManager", debug);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the parameters from b() of the first purchase only, so an empty list throws
     * IndexOutOfBoundsException; the acknowledgement outcome is logged the same way whatever its
     * response code.
     */
    public void acknowledgePurchase(BillingResult billingResult, List<Purchase> purchases) {
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.b(purchases.get(0).b());
        AcknowledgePurchaseParams params = builder.build();

        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Logger.info("InAppManager", "Purchase Acknowledged");
            }
        });
    }

    /**
     * Like acknowledgePurchase, only the first purchase is used and an empty list throws;
     * consumeAsync reports back later, and the listener logs without checking the result code.
     */
    public void consumePurchase(List<Purchase> purchases) {
        ConsumeParams.Builder builder = ConsumeParams.newBuilder();
        builder.b(purchases.get(0).b());
        ConsumeParams params = builder.build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Logger.info("InAppManager", "Purchase Consumed");
            }
        };
        billingClient.consumeAsync(params, listener);
    }

    /**
     * Ends and nulls the client only when it is ready; a client still connecting keeps its
     * reference, and any exception is printed and swallowed.
     */
    public void disconnect() {
        try {
            if (billingClient != null) {
                if (billingClient.isReady()) {
                    billingClient.endConnection();
                    billingClient = null;
                    Logger.debug("InAppManager", "Billing Disconnected");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the locally saved ownership, then compares it with the client's cached INAPP
     * purchases; a null purchase list changes nothing, and any exception, such as after
     * disconnect, is printed and swallowed.
     */
    public void restorePurchases() {
        try {
            AppSettings appSettings = new AppSettings(activity);
            appSettings.load();

            // When not yet owned, each cached purchase whose d() equals "pro.nui" marks items
            // owned, restoring the unlock on a reinstall or new device without a purchase flow.
            if (!appSettings.ownedItems) {
                // Check Play Store for existing purchases
                Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
                if (result.getPurchasesList() != null) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        if (purchase.d().equalsIgnoreCase("pro.nui")) {
                            markItemsOwned();
                            Logger.info("InAppManager", "getPurchase: Purchase already owned - Unlock Items");
                        }
                    }
                }
            } else {
                // Check to see if current purchases still exist
                Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.INAPP);
                if (result.getPurchasesList() != null) {
                    for (Purchase purchase : result.getPurchasesList()) {
                        if (!purchase.d().equalsIgnoreCase("pro.nui")) {
                            resetOwnedItems();
                            Logger.info("InAppManager", "getPurchase: Purchase no longer owned - Relock Items");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four ids are all requested as INAPP in one query, so a subscription id added here would
     * not be returned.
     */
    public void querySkuDetails() {
        Logger.debug("InAppManager", "querySkuDetailsAsync");
        List<String> skuList = new ArrayList<>();
        skuList.add("pro.nui");
        skuList.add("small");
        skuList.add("medium");
        skuList.add("large");
        querySkuDetailsFor(SkuType.INAPP, skuList);
    }

    /**
     * Waits for the connection, then replaces skuDetails on OK; on any other code the previous
     * value stays, so a failed refresh never clears details already loaded.
     */
    public void querySkuDetailsFor(final String skuType, final List<String> skuList) {
        whenBillingReady(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(skuType);
                SkuDetailsParams params = builder.build();

                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // default sits among the error codes, so every code but OK takes the
                        // log-only branch.
                        switch (billingResult.getResponseCode()) {
                            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            case BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingResponseCode.USER_CANCELED:
                            case BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingResponseCode.DEVELOPER_ERROR:
                            case BillingResponseCode.ERROR:
                            case BillingResponseCode.ITEM_ALREADY_OWNED:
                            case BillingResponseCode.ITEM_NOT_OWNED:
                            default:
                                Logger.debug("InAppManager", "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                break;
                            case BillingResponseCode.OK:
                                Logger.debug("InAppManager", "onSkuDetailsResponse: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                                if (skuDetailsList == null) {
                                    Logger.debug("InAppManager", "onSkuDetailsResponse: null SkuDetails list");
                                    // A null list on OK stores an empty map rather than null, so
                                    // launchPurchase reports the product as missing and queries
                                    // again.
                                    skuDetails.setValue(Collections.<String, SkuDetails>emptyMap());
                                } else {
                                    Map<String, SkuDetails> newSkuDetailsList = new HashMap<>();
                                    for (SkuDetails details : skuDetailsList) {
                                        // Keys come from each entry's b() value; if two entries
                                        // share one, the later entry replaces the earlier.
                                        newSkuDetailsList.put(details.b(), details);
                                    }
                                    skuDetails.setValue(newSkuDetailsList);
                                    Logger.debug("InAppManager", "onSkuDetailsResponse: count " + newSkuDetailsList.size());
                                }
                        }
                    }
                });
            }
        });
    }

    /**
     * If the id is not in skuDetails, for example launchPurchase("small") before the first details
     * response, it re-queries and shows a retry toast, so the user must tap again once details
     * arrive.
     */
    public void launchPurchase(final String sku) {
        whenBillingReady(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = InAppManager.this.skuDetails.getValue() != null ? InAppManager.this.skuDetails.getValue().get(sku) : null;
                if (skuDetails == null) {
                    Logger.debug("InAppManager", "Could not find SkuDetails to make purchase.");
                    querySkuDetails();
                    Toast.makeText(activity, "Something went wrong, please try again or contact developer.", Toast.LENGTH_SHORT).show();
                } else {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    // Looks the id up a second time; requireNonNull throws if the LiveData value
                    // changed since the first lookup.
                    builder.setSkuDetails(Objects.requireNonNull(InAppManager.this.skuDetails.getValue().get(sku)));
                    BillingFlowParams flowParams = builder.build();
                    billingClient.launchBillingFlow(activity, flowParams);
                }
            }
        });
    }
}
