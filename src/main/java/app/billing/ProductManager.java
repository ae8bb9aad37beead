/*
 * Looks up product details from the Play billing library and starts subscription purchase flows,
 * reporting each outcome to the page through ResultSender under the caller's message id.
 * queryProducts runs separate in-app and subscription queries through
 * BillingBridge.runWhenConnected, merges their results, and stores them as the cached detail list.
 * purchase needs that cache to be filled first: it finds the product there, queries fresh details
 * for it, and launches the billing flow. Query callbacks post their page replies to the main
 * looper, and buildProductsJson turns the cache into the JSON sent to the page.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductManager {
    private static final String TAG = "t1.b0";
    private final BillingBridge session;
    private final BillingClient billingClient;
    /**
     * Replies from billing callbacks are posted here, so they reach the page on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until both queries in queryProducts succeed; purchase and buildProductsJson treat
     * null as not yet loaded.
     */
    private List productDetails;

    public ProductManager(BillingBridge session, BillingClient billingClient) {
        this.session = session;
        this.billingClient = billingClient;
    }

    /**
     * Checks run in order and each failure sends its own error: an empty product id, an empty
     * offer token, then no cached details. Success is reported once the billing flow has been
     * launched, not once the purchase completes.
     */
    public void purchase(final Activity activity, final String productId, final String offerToken, final String oldToken, final String replaceProrationModeStr, final String msgId) {
        if (TextUtils.isEmpty(productId)) {
            Log.e(TAG, "Invalid product id");
            ResultSender.sendError(activity, msgId, "Invalid product id");
        } else if (TextUtils.isEmpty(offerToken)) {
            Log.e(TAG, "Missing 'offerToken', could not continue purchase");
            ResultSender.sendError(activity, msgId, "Missing 'offerToken', could not continue purchase");
        } else if (this.productDetails == null) {
            Log.e(TAG, "Attempt to purchase item without productDetails");
            ResultSender.sendError(activity, msgId, "Attempt to purchase item without productDetails");
        } else {
            ProductDetails productDetail = null;
            // If the cache holds the same id more than once, the last match wins.
            for (ProductDetails details : (List<ProductDetails>) this.productDetails) {
                if (productId.equals(details.getProductId())) {
                    productDetail = details;
                }
            }
            if (productDetail == null) {
                Log.e(TAG, "Could not find details for product " + productId);
                ResultSender.sendError(activity, msgId, "Could not find details for product " + productId);
                return;
            }

            // Only the product's id and type are taken from the cache; the flow itself uses the
            // freshly queried details.
            final QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder()
                    .setProductList(Arrays.asList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productDetail.getProductId())
                        .setProductType(productDetail.getProductType())
                        .build()))
                    .build();

            session.runWhenConnected(new Runnable() {
                public void run() {
                    ProductManager.this.billingClient.queryProductDetailsAsync(q, (result, list) -> {
                        // A response code of 0 is the billing library's OK; anything else is
                        // reported with its debug message.
                        if (result.getResponseCode() != 0) {
                            Log.e(TAG, "Error get product details: " + result.getDebugMessage());
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    ResultSender.sendError(activity, msgId, "Error get product details: " + result.getDebugMessage());
                                }
                            });
                        } else if (list.isEmpty()) {
                            Log.e(TAG, "Could not find details for product " + productId);
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    ResultSender.sendError(activity, msgId, "Could not find details for product " + productId);
                                }
                            });
                        } else {
                            // Only the first returned entry is used, since the query names a
                            // single product.
                            ProductDetails queriedDetails = list.get(0);
                            // Details with no subscription offers are rejected, so only products
                            // carrying subscription offers can be bought here.
                            if (null == queriedDetails.getSubscriptionOfferDetails()) {
                                Log.e(ProductManager.TAG, "Subscription Offer Details is null");
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        ResultSender.sendError(activity, msgId, "Subscription Offer Details is null");
                                    }
                                });
                                return;
                            }
                            List<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();
                            productParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(queriedDetails)
                                    .setOfferToken(offerToken)
                                    .build());

                            BillingFlowParams.Builder billingFlowBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productParamsList);

                            BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = null;
                            // An old purchase token marks this as a subscription change; a null or
                            // empty token means a plain new purchase.
                            if (null != oldToken && !oldToken.isEmpty()) {
                                BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(oldToken);
                                if (null != replaceProrationModeStr) {
                                    // Replacement mode values as defined by the billing library
                                    int replaceProrationMode = 0;
                                    // An unrecognised string leaves the mode at 0; for example
                                    // "DEFERRED" sends 6 and "WITHOUT_PRORATION" sends 3.
                                    switch (replaceProrationModeStr) {
                                        case "WITH_TIME_PRORATION":
                                            replaceProrationMode = 1;
                                            break;
                                        case "CHARGE_PRORATED_PRICE":
                                            replaceProrationMode = 2;
                                            break;
                                        case "WITHOUT_PRORATION":
                                            replaceProrationMode = 3;
                                            break;
                                        case "DEFERRED":
                                            replaceProrationMode = 6;
                                            break;
                                        case "CHARGE_FULL_PRICE":
                                            replaceProrationMode = 5;
                                            break;
                                    }
                                    subscriptionUpdateParamsBuilder.setSubscriptionReplacementMode(replaceProrationMode);
                                }
                                subscriptionUpdateParams = subscriptionUpdateParamsBuilder.build();
                                billingFlowBuilder.setSubscriptionUpdateParams(subscriptionUpdateParams);
                            }

                            // Called from inside the details callback, so the flow is launched
                            // with the details that were just queried.
                            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowBuilder.build());
                            Runnable runnable;
                            if (billingResult.getResponseCode() != 0) {
                                Log.e(ProductManager.TAG, "Error initiating purchase: " + billingResult.getDebugMessage());
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultSender.sendError(activity, msgId, "Error initiating purchase: " + billingResult.getDebugMessage());
                                    }
                                };
                            } else {
                                runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        ResultSender.sendResult(activity, msgId, ResultSender.singleValueJson("success", Boolean.TRUE));
                                    }
                                };
                            }
                            mainHandler.post(runnable);
                        }
                    });
                }
            });
        }
    }

    /**
     * The two queries run independently and fill one shared list. Each flag becomes true when its
     * query succeeds, or at once when that kind has no ids. Publishing happens in whichever
     * callback finds both flags set.
     */
    public void queryProducts(BillingBridge.ProductIds ids) {
        if (ids == null) {
            return;
        }
        Log.d(TAG, "Query Play Store for " + ids.inAppIds.size() + " in-apps and " + ids.subIds.size() + " subs");
        for (String s : ids.inAppIds) {
            Log.d(TAG, "inapp: " + s);
        }
        for (String s : ids.subIds) {
            Log.d(TAG, "sub: " + s);
        }
        // Atomic flags and effectively final locals let both async callbacks see the same state.
        final AtomicBoolean inAppDataLoaded = new AtomicBoolean(false);
        final AtomicBoolean subsDataLoaded = new AtomicBoolean(false);
        final List tmpProductDetails = new ArrayList();
        List<QueryProductDetailsParams.Product> inAppProducts = new ArrayList<>();
        // One builder is shared by the in-app and subscription product lists
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        for (final String id : ids.inAppIds) {
            inAppProducts.add(productBuilder.setProductId(id).setProductType("inapp").build());
        }
        // With no in-app ids the flag is set at once, so only the subscription query has to
        // finish.
        if (inAppProducts.size() > 0) {
            final QueryProductDetailsParams inAppQuery = QueryProductDetailsParams.newBuilder().setProductList(inAppProducts).build();
            session.runWhenConnected(new Runnable() {
                public void run() {
                    ProductManager.this.billingClient.queryProductDetailsAsync(inAppQuery, (result, productDetailsList) -> {
                        // On a failed response the flag stays false, so this round never publishes
                        // details.
                        if (result.getResponseCode() != 0) {
                            Log.e(TAG, "Error getting in-app product details: " + result.getDebugMessage());
                            return;
                        }
                        Log.d(TAG, "Got in-app product details response with " + productDetailsList.size() + " items");
                        tmpProductDetails.addAll(productDetailsList);
                        inAppDataLoaded.set(true);
                        onAllDetailsLoaded(tmpProductDetails, inAppDataLoaded.get(), subsDataLoaded.get());
                    });
                }
            });
        } else {
            inAppDataLoaded.set(true);
        }
        List<QueryProductDetailsParams.Product> subscriptionsProducts = new ArrayList<>();
        for (final String id : ids.subIds) {
            subscriptionsProducts.add(productBuilder.setProductId(id).setProductType("subs").build());
        }
        // For example, with three in-app ids and no subscription ids, subsDataLoaded is true here,
        // and the in-app callback publishes the three details.
        if (subscriptionsProducts.size() > 0) {
            final QueryProductDetailsParams subsQuery = QueryProductDetailsParams.newBuilder().setProductList(subscriptionsProducts).build();
            session.runWhenConnected(new Runnable() {
                public void run() {
                    ProductManager.this.billingClient.queryProductDetailsAsync(subsQuery, (result, productDetailsList) -> {
                        if (result.getResponseCode() != 0) {
                            Log.e(TAG, "Error getting subscription product details: " + result.getDebugMessage());
                            return;
                        }
                        Log.d(TAG, "Got subscription product details response with " + productDetailsList.size() + " items");
                        tmpProductDetails.addAll(productDetailsList);
                        subsDataLoaded.set(true);
                        onAllDetailsLoaded(tmpProductDetails, inAppDataLoaded.get(), subsDataLoaded.get());
                    });
                }
            });
        } else {
            subsDataLoaded.set(true);
        }
    }

    // Publishes the collected details once both the in-app and the subscription queries are done
    private void onAllDetailsLoaded(List allProductDetails, boolean inAppDataLoaded, boolean subsDataLoaded) {
        if (inAppDataLoaded && subsDataLoaded) {

            // Replaces the whole cache with the merged list, then tells the bridge that purchase
            // data is ready.
            this.productDetails = allProductDetails;
            this.session.onPurchaseDataReady();
        }
    }

    /**
     * Returns null until details are loaded, or if building the JSON fails. Products with no
     * subscription offers get an empty subscriptionOfferDetails array.
     */
    public JSONObject buildProductsJson() {
        if (productDetails == null)
            return null;

        try {
            JSONArray productsArray = new JSONArray();
            for (ProductDetails productDetails : (List<ProductDetails>) productDetails) {
                JSONObject productJson = new JSONObject();
                productJson.put("productID", productDetails.getProductId());
                productJson.put("type", productDetails.getProductType());
                productJson.put("title", productDetails.getTitle());
                productJson.put("name", productDetails.getName());
                productJson.put("description", productDetails.getDescription());

                JSONArray offersJson = new JSONArray();
                if (productDetails.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                        JSONObject offerJson = new JSONObject();
                        offerJson.put("offerId", offer.getOfferId());
                        offerJson.put("offerToken", offer.getOfferToken());
                        offerJson.put("basePlanId", offer.getBasePlanId());

                        JSONArray pricingPhasesJson = new JSONArray();
                        // Each pricing phase keeps its price in micros next to the store-formatted
                        // text, so a price of 1.99 appears as 1990000.
                        for (ProductDetails.PricingPhase pricePhase : offer.getPricingPhases().getPricingPhaseList()) {
                            JSONObject pricingPhaseJson = new JSONObject();
                            pricingPhaseJson.put("priceAmountMicros", pricePhase.getPriceAmountMicros());
                            pricingPhaseJson.put("priceCurrencyCode", pricePhase.getPriceCurrencyCode());
                            pricingPhaseJson.put("formattedPrice", pricePhase.getFormattedPrice());
                            pricingPhaseJson.put("billingPeriod", pricePhase.getBillingPeriod());
                            pricingPhaseJson.put("billingCycleCount", pricePhase.getBillingCycleCount());
                            pricingPhaseJson.put("recurrenceMode", pricePhase.getRecurrenceMode());
                            pricingPhasesJson.put(pricingPhaseJson);
                        }
                        offerJson.put("pricingPhases", pricingPhasesJson);

                        JSONArray offerTagsJson = new JSONArray();
                        for (String tag : offer.getOfferTags()) {
                            offerTagsJson.put(tag);
                        }
                        offerJson.put("offerTags", offerTagsJson);
                        offersJson.put(offerJson);
                    }
                }
                productJson.put("subscriptionOfferDetails", offersJson);
                productsArray.put(productJson);
            }

            JSONObject productsJson = new JSONObject();
            productsJson.put("platform", "GooglePlay");
            // A fixed number sent with every product list.
            productsJson.put("libraryVersion", 6);
            productsJson.put("products", productsArray);
            return productsJson;
        } catch (JSONException e) {
            Log.e(TAG, "Error creating product details json", e);
        }
        return null;
    }
}
