/*
 * Wraps a BillingClient for one-time products. connect starts the connection and, once setup
 * reports OK, loads details for the configured product ids into a map. launchPurchase and
 * cachedPrice read from that map. Each outcome is turned into a short string code, where "" means
 * success. Purchase updates go to the PurchaseFlowController set through setFlow. ready is
 * volatile because connection callbacks write it while callers read it.
 */
package com.privebex.sdk.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** Thin layer over the Play Billing client: connection, product details cache, purchases, consume. */
public final class BillingManager implements PurchasesUpdatedListener {

    /** Result of a purchase query; errorCode is "" on success. */
    public interface PurchasesCallback {
        /**
         * purchases is never null; a missing list arrives as an empty one.
         */
        void onResult(List<Purchase> purchases, String errorCode);
    }

    private final BillingClient client;
    private final List<String> productIds;
    /**
     * A concurrent map, since the details query callback fills it while launchPurchase and
     * cachedPrice read it; entries are only added or replaced.
     */
    private final Map<String, ProductDetails> details = new ConcurrentHashMap<>();
    private volatile boolean ready;
    /**
     * Set by the PurchaseFlowController constructor; onPurchasesUpdated forwards to it.
     */
    private volatile PurchaseFlowController flow;

    public BillingManager(Context context, BillingClient billingClient, List<String> productIds) {
        // An injected client is used as it is, so purchase updates reach onPurchasesUpdated only
        // if the caller registered this object as its listener.
        this.client = billingClient != null ? billingClient
                : BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        this.productIds = productIds;
    }

    void setFlow(PurchaseFlowController flow) {
        this.flow = flow;
    }

    public void connect() {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Any response code other than OK leaves ready false. After a disconnect, ready
                // stays false until connect is called again.
                ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!ready) {
                    SdkLogger.w("billing setup failed: " + errorCode(result));
                    return;
                }
                queryProductDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
                ready = false;
            }
        });
    }

    private void queryProductDetails() {
        // With no product ids nothing is queried, and launchPurchase then returns BILLING_ERROR
        // for every product.
        if (productIds.isEmpty()) return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, list) -> {
                    // The result code is ignored; a null list leaves the cache as it was.
                    if (list == null) return;
                    for (ProductDetails d : list) details.put(d.getProductId(), d);
                });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryPurchases(final PurchasesCallback callback) {
        // When not ready, the callback runs at once on the caller's thread with an empty list.
        if (!ready) {
            callback.onResult(new ArrayList<>(), "BILLING_UNAVAILABLE");
            return;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> callback.onResult(
                        purchases == null ? new ArrayList<>() : purchases, errorCode(result)));
    }

    /** Returns "" when the flow was launched, else the error code. The order number rides as profile id. */
    public String launchPurchase(Activity activity, String productId, String orderNo) {
        // Checks in order: not connected gives BILLING_UNAVAILABLE, then missing details or no
        // activity gives BILLING_ERROR.
        if (!ready) return "BILLING_UNAVAILABLE";
        ProductDetails d = details.get(productId);
        if (d == null || activity == null) return "BILLING_ERROR";
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d).build()))
                .setObfuscatedProfileId(orderNo)
                .build();
        // "" only means the purchase sheet opened; the outcome arrives later through
        // onPurchasesUpdated.
        return errorCode(client.launchBillingFlow(activity, params));
    }

    /** The callback gets "" when the purchase was consumed, else the error code. */
    public void consume(String purchaseToken, final Consumer<String> callback) {
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (result, token) -> callback.accept(errorCode(result)));
    }

    public String cachedPrice(String productId) {
        ProductDetails d = details.get(productId);
        // Returns "" until details are loaded, and also for a product without a one-time offer.
        return d == null || d.getOneTimePurchaseOfferDetails() == null
                ? "" : d.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    public void end() {
        ready = false;
        client.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        flow.onPurchasesUpdated(errorCode(result), purchases);
    }

    /**
     * Codes without a case fall to BILLING_ERROR; for example ITEM_NOT_OWNED gives
     * "BILLING_ERROR".
     */
    static String errorCode(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK: return "";
            case BillingClient.BillingResponseCode.USER_CANCELED: return "USER_CANCELED";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
            default: return "BILLING_ERROR";
        }
    }
}
