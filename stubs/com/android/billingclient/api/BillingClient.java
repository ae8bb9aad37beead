package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing stand-in: a plain store, not Google Play. Its catalog is the store's product JSON that
 * the host or a test hands to setCatalog. It holds no purchases unless a test's own call adds one,
 * and a launched purchase flow completes none. Every answer is posted to the main looper, as the
 * real service answers, never inside the call.
 */
public class BillingClient {
    private static final BillingResult OK = new BillingResult(0, "");
    private static final List<JSONObject> catalog = new ArrayList<>();
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();
    private static BillingClient latest;
    /** The response code that launching a purchase flow answers; a test's own call may set it. */
    public static int launchResponseCode;
    /** The last purchase flow launched. */
    public static BillingFlowParams lastFlow;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Opens a new store with this catalog: no purchases, launches answer OK. */
    public static synchronized void setCatalog(JSONArray products) throws JSONException {
        catalog.clear();
        for (int i = 0; i < products.length(); i++) catalog.add(products.getJSONObject(i));
        purchases.clear();
        launchResponseCode = 0;
        lastFlow = null;
    }

    /** A test's own call: the store holds this purchase of that type ("inapp" or "subs"). */
    public static synchronized Purchase addPurchase(String type, JSONObject json) {
        Purchase purchase = new Purchase(json);
        purchasesOf(type).add(purchase);
        return purchase;
    }

    /** A test's own call: the store reports these purchases, or an error code, to the latest client. */
    public static void reportPurchases(int responseCode, Purchase... reported) {
        final BillingClient client = latest;
        client.mainHandler.post(() -> client.listener.onPurchasesUpdated(
                new BillingResult(responseCode, "Response code " + responseCode), List.of(reported)));
    }

    private static List<Purchase> purchasesOf(String type) {
        return purchases.computeIfAbsent(type, t -> new ArrayList<>());
    }

    private static synchronized List<JSONObject> products(String type, List<String> ids) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject product : catalog) {
            if (type.equals(product.optString("type")) && ids.contains(product.optString("productId"))) found.add(product);
        }
        return found;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, unlike the library, whose
     * connection can fail or drop.
     */
    public void startConnection(BillingClientStateListener connectionListener) {
        mainHandler.post(() -> connectionListener.onBillingSetupFinished(OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> {
            List<Purchase> found;
            synchronized (BillingClient.class) {
                found = new ArrayList<>(purchasesOf(params.productType));
            }
            responseListener.onQueryPurchasesResponse(OK, found);
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        mainHandler.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (JSONObject product : products(params.type, params.skus)) {
                try {
                    found.add(new SkuDetails(product.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            detailsListener.onSkuDetailsResponse(OK, found);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product asked : params.products) {
                for (JSONObject product : products(asked.productType, List.of(asked.productId))) {
                    found.add(new ProductDetails(product));
                }
            }
            detailsListener.onProductDetailsResponse(OK, found);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        synchronized (BillingClient.class) {
            for (List<Purchase> list : purchases.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(params.purchaseToken)) purchase.acknowledge();
                }
            }
        }
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(OK));
    }

    /** Opens the purchase sheet: answers launchResponseCode and completes no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        return launchResponseCode == 0 ? OK : new BillingResult(launchResponseCode, "Response code " + launchResponseCode);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener builds here; the library's build throws for it.
         */
        public BillingClient build() {
            latest = new BillingClient(listener);
            return latest;
        }
    }
}
