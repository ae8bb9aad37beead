/*
 * Connects a web page to the Play billing client. URL requests from the page start purchases, open
 * subscription pages, or ask for product and purchase data, and results go back through named
 * callbacks. Product IDs are downloaded as JSON on a background executor. Their details are then
 * fetched either here (direct mode) or by ProductManager, depending on the constructor flag.
 * Billing calls go through runWhenConnected, which queues them until a connection succeeds.
 * Completed purchases are acknowledged when needed, and the merged in-app and subscription list is
 * pushed to the page through the activity set by setActivity.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.StreamUtils;
import common.UrlChecker;
import common.WebViewHost;

/**
 * Also acts as the purchase listener of its own billing client, so the results of purchase flows
 * arrive in onPurchasesUpdated.
 */
public class BillingBridge implements PurchasesUpdatedListener {
    static final String LOG_TAG = "l";
    /**
     * Tasks waiting for a connection, run in insertion order once a connection attempt succeeds;
     * only runWhenConnected adds to it or drains it.
     */
    private final LinkedList<Runnable> pendingTasks;
    /**
     * Set true by a successful setup and false on disconnect; runWhenConnected uses it to choose
     * between running a task now and queueing it.
     */
    private boolean billingReady;
    final BillingClient billingClient;
    /**
     * One background thread, so product downloads run one at a time and off the calling thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raw list of SkuDetails, null until a direct-mode product query fully succeeds; it is
     * replaced as a whole, not edited in place.
     */
    private List skuDetailsList;
    private Activity activity;
    /**
     * True while the page still awaits the info-ready notice; cleared by onPurchaseDataReady and
     * set again by sendIapInfoReady when no product data exists yet.
     */
    private boolean infoPending = true;
    /**
     * Chooses between the SkuDetails path in this class and the ProductManager path; fixed at
     * construction.
     */
    private boolean useDirectBilling;
    /**
     * Created only when direct billing is off, so it stays null in direct mode.
     */
    private ProductManager productManager;
    /**
     * Source of the product ID JSON; when blank, refreshProducts does nothing.
     */
    private String productsUrl;

    BillingBridge(Context context, boolean useDirectBilling) {
        this.context = context;
        this.useDirectBilling = useDirectBilling;
        billingReady = false;
        this.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build();
        if (!useDirectBilling) {
            this.productManager = new ProductManager(this, this.billingClient);
        }
        pendingTasks = new LinkedList<>();

        // No onConnected task is given, so a successful setup here only sets billingReady.
        startBillingConnection(null);

        // While setup has not finished, billingReady is still false, so this first queryPurchases
        // is queued and runs only after a connection succeeds.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Runs on the executor thread. Fetches the URL with GET, following redirects, reads the whole
     * body and expects an object with optional arrays inappProducts and subProducts; a missing
     * array becomes an empty list. For example {"inappProducts":["x"]} yields one in-app ID and no
     * subscription IDs. The IDs then go to queryProducts or to ProductManager, depending on the
     * mode.
     */
    private void downloadProducts(String url) {
        try {
            URL urlObj = new URL(url);
            HttpURLConnection c = (HttpURLConnection) urlObj.openConnection();
            c.setRequestMethod("GET");
            c.setDoInput(true);
            c.setInstanceFollowRedirects(true);
            c.connect();
            // Any status other than 200 stops here by throwing, so nothing from that response is
            // queried.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Error("Got status " + c.getResponseCode() + " when downloading " + urlObj);
            }

            // Pre-sizes the buffer only when the server reports a positive length; an unknown
            // length (-1) or zero falls back to a default growable buffer.
            ByteArrayOutputStream bufferStream = c.getContentLength() > 0
                    ? new ByteArrayOutputStream(c.getContentLength())
                    : new ByteArrayOutputStream();

            InputStream in = new BufferedInputStream(c.getInputStream());

            StreamUtils.copy(in, bufferStream);

            in.close();
            bufferStream.close();

            // Decodes the bytes with the platform default charset.
            String result = bufferStream.toString();
            JSONObject json = new JSONObject(result);

            final ProductIds products = new ProductIds();
            products.inAppIds = toStringList(json.optJSONArray("inappProducts"));
            products.subIds = toStringList(json.optJSONArray("subProducts"));

            if (useDirectBilling) {
                queryProducts(products);
            } else if (productManager != null) {
                productManager.queryProducts(products);
            }

        } catch (Exception e) {
            // Parse and I/O exceptions are only logged, and the product data held so far stays as
            // it was.
            Log.e(LOG_TAG, "Error getting products JSON", e);
        }
    }

    /**
     * Reports the billing debug message to the page callback; used when the in-app purchase query
     * fails.
     */
    private static void sendBillingError(final Activity a, final String callback, final BillingResult billingResult) {
        ResultSender.sendError(a, callback, billingResult.getDebugMessage());
    }

    /**
     * Sends the same form of message as sendBillingError; used when the subscription query fails.
     */
    private static void sendBillingFailure(Activity a, String callback, BillingResult billingResult) {
        ResultSender.sendError(a, callback, billingResult.getDebugMessage());
    }

    private static void sendJsonResult(Activity a, String callback, JSONObject jsonResult) {
        ResultSender.sendResult(a, callback, jsonResult);
    }

    /**
     * Last step of the on-request purchase query. After the subscription result arrives, it
     * appends the in-app purchases and then the subscription purchases to the shared list and
     * replies to the callback on the UI thread. For example, 2 in-app purchases and 1 subscription
     * give allPurchases with 3 entries, in-app first.
     */
    private void finishPurchaseQuery(final Activity a,
                                     final String callback,
                                     final List productPurchases,
                                     List inAppPurchases,
                                     BillingResult billingResult,
                                     List subPurchases) {
        // A failed subscription query discards the in-app results and replies with an error only.
        if (billingResult.getResponseCode() != 0) {
            a.runOnUiThread(() -> sendBillingFailure(a, callback, billingResult));
            return;
        }

        productPurchases.addAll(inAppPurchases);
        productPurchases.addAll(subPurchases);

        final JSONObject jsonResult = purchasesToJson(productPurchases);
        a.runOnUiThread(() -> sendJsonResult(a, callback, jsonResult));
    }

    /**
     * Second step: takes the in-app result and starts the subscription query, passing the in-app
     * list along in result so both can be combined. productPurchases arrives empty and is filled
     * only in finishPurchaseQuery.
     */
    private void querySubscriptions(final Activity a, final String callback, final List productPurchases, BillingResult billingResult, final List result) {
        if (billingResult.getResponseCode() != 0) {
            a.runOnUiThread(() -> sendBillingError(a, callback, billingResult));
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                (subResult, subPurchases) -> finishPurchaseQuery(a, callback, productPurchases, result, subResult, subPurchases));
    }

    /**
     * Needs a connected client, which is why handlePurchase calls it through runWhenConnected.
     */
    private void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) {
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeCallback(this));
    }

    /**
     * Sends the info-ready notice to whichever activity is currently set.
     */
    private void notifyInfoReady() {
        sendIapInfoReady(activity);
    }

    /**
     * Final step of the background refresh started by queryPurchases: combines in-app and
     * subscription purchases, in that order, and pushes them to the page. A failure is only
     * logged, and the page gets no push.
     */
    private void mergePurchases(List inAppPurchases, BillingResult subscriptionBillingResult, List subscriptionPurchases) {
        if (subscriptionBillingResult.getResponseCode() != 0) {
            Log.e(LOG_TAG, "Error getting purchase data: " + subscriptionBillingResult.getDebugMessage());
            return;
        }

        final List allPurchases = new ArrayList(inAppPurchases.size() + subscriptionPurchases.size());
        allPurchases.addAll(inAppPurchases);
        allPurchases.addAll(subscriptionPurchases);
        sendPurchases(allPurchases);
    }

    /**
     * Second step of queryPurchases; an in-app failure ends the chain before any subscription
     * query is made.
     */
    private void querySubsThenMerge(BillingResult inAppBillingResult, List inAppPurchases) {
        if (inAppBillingResult.getResponseCode() != 0) {
            Log.e(LOG_TAG, "Error getting purchase data: " + inAppBillingResult.getDebugMessage());
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                (subBillingResult, subscriptionPurchases) -> mergePurchases(inAppPurchases, subBillingResult, subscriptionPurchases));
    }

    /**
     * Runs on the UI thread because it reads the WebView URL, and it requires the activity to
     * implement WebViewHost. A page whose URL UrlChecker does not allow gets nothing, while a null
     * URL still gets the push. The push goes out under two callback names with the same payload.
     */
    private void sendPurchasesToWeb(JSONObject jsonResult) {
        String currentUrl = ((WebViewHost) activity).getWebView().getUrl();
        if (currentUrl != null && !UrlChecker.isAllowed(currentUrl, activity)) {
            return;
        }

        ResultSender.sendResult(activity, "median_iap_purchases", jsonResult);
        ResultSender.sendResult(activity, "gonative_iap_purchases", jsonResult);
    }

    /**
     * Opens the URL through a view intent. Null or empty input does nothing, and a failure to
     * start an activity, for example when no app handles the intent, is logged rather than thrown.
     */
    private void openUrl(String url, Activity a) {
        if (url == null || url.isEmpty()) return;

        final Uri uri = Uri.parse(url);
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                a.startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Converts a JSON array to a list of strings, skipping null entries. A missing array gives an
     * empty list, so callers can call size() without null checks. For example ["x", null, "y"]
     * yields [x, y].
     */
    private List toStringList(JSONArray jsonArray) {
        if (jsonArray == null) return new ArrayList();

        final List items = new ArrayList(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i ++) {
            if (jsonArray.isNull(i)) continue;

            String productId = jsonArray.optString(i);
            if (productId != null) items.add(productId);
        }

        return items;
    }

    /**
     * Direct-mode purchase. It requires a product query to have filled skuDetailsList and the ID
     * to be in it; each failed check replies with an error and stops. The cached entry only
     * supplies the SKU and its type, because details for that one SKU are queried again before the
     * flow starts. The callback gets success once the purchase screen has launched; the outcome of
     * the purchase itself arrives later in onPurchasesUpdated.
     */
    private void startPurchase(Activity a, String productId, String previousPurchaseToken, String prorationMode, String callback) {
        if (productId == null || productId.isEmpty()) {
            Log.e(LOG_TAG, "Invalid product id");
            ResultSender.sendError(a, callback, "Invalid product id");
            return;
        }

        // Null until queryProducts has completed without errors.
        if (skuDetailsList == null) {
            Log.e(LOG_TAG, "Attempt to purchase item without skuDetails");
            ResultSender.sendError(a, callback, "Attempt to purchase item without skuDetails");
            return;
        }

        SkuDetails details = null;
        for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList) {
            if (productId.equals(skuDetails.getSku())) {
                details = skuDetails;
            }
        }

        if (details == null) {
            Log.e(LOG_TAG, "Could not find details for product " + productId);
            ResultSender.sendError(a, callback, "Could not find details for product " + productId);
            return;
        }

        // Queries a single SKU with the type of the cached entry, such as inapp or subs, since the
        // params take one type.
        List skuList = new ArrayList(1);
        skuList.add(details.getSku());
        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(details.getType())
                .build();

        // Replies are posted to mainHandler, so the page callbacks run on the main thread.
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List skuDetailsList) {
                        if (billingResult.getResponseCode() != 0) {
                            Log.e(LOG_TAG, "Error get sku details: " + billingResult.getDebugMessage());
                            mainHandler.post(() -> sendSkuError(a, callback, billingResult));
                            return;
                        }

                        // A success code with an empty result gets a not-found error instead of a
                        // launch.
                        if (skuDetailsList.isEmpty()) {
                            Log.e(LOG_TAG, "Could not find details for product " + productId);
                            mainHandler.post(() -> sendNotFound(a, callback, productId));
                            return;
                        }


                        SkuDetails details = (SkuDetails) skuDetailsList.get(0);
                        // previousPurchaseToken and prorationMode come from optString, so a
                        // missing key arrives as an empty string. An empty token skips the
                        // subscription update below, and a mode string not listed leaves the
                        // replacement mode unset.
                        BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                                .setSkuDetails(details);

                        // handle upgrade/downgrade
                        if (previousPurchaseToken != null && !previousPurchaseToken.isEmpty()) {
                            BillingFlowParams.SubscriptionUpdateParams.Builder subUpdateParamsBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                            subUpdateParamsBuilder.setOldPurchaseToken(previousPurchaseToken);

                            // proration mode values as the billing library numbers them
                            if (prorationMode != null) {
                                if (prorationMode.equals("IMMEDIATE_WITH_TIME_PRORATION")) {
                                    subUpdateParamsBuilder.setReplaceProrationMode(1);
                                } else if (prorationMode.equals("IMMEDIATE_AND_CHARGE_PRORATED_PRICE")) {
                                    subUpdateParamsBuilder.setReplaceProrationMode(2);
                                } else if (prorationMode.equals("IMMEDIATE_WITHOUT_PRORATION")) {
                                    subUpdateParamsBuilder.setReplaceProrationMode(3);
                                } else if (prorationMode.equals("DEFERRED")) {
                                    subUpdateParamsBuilder.setReplaceProrationMode(4);
                                }
                            }

                            flowParamsBuilder.setSubscriptionUpdateParams(subUpdateParamsBuilder.build());
                        }

                        // launch billing flow
                        final BillingResult launchResult = billingClient.launchBillingFlow(a, flowParamsBuilder.build());

                        // Response code 0 here only means the purchase screen opened.
                        if (launchResult.getResponseCode() != 0) {
                            Log.e(LOG_TAG, "Error initiating purchase: " + launchResult.getDebugMessage());
                            mainHandler.post(() -> sendPurchaseError(a, callback, launchResult));
                        } else {
                            mainHandler.post(() -> sendSuccess(a, callback));
                        }
                    }
                });
            }
        });
    }

    /**
     * Direct-mode product lookup. It starts one details query per non-empty ID list and counts
     * them in queriesPending. The shared listener collects results into skuList; when the count
     * drops to zero with no failure, it publishes the list to skuDetailsList and calls
     * onPurchaseDataReady. For example, with 3 in-app and 2 subscription IDs the count reaches 2:
     * the first response leaves 1, and the second publishes both batches together. If either query
     * fails, nothing is published and the previous list stays. With both lists empty, no query
     * runs.
     */
    private void queryProducts(final ProductIds productIds) {
        if (productIds == null) return;
        Log.d(LOG_TAG, "Query Play Store for " + productIds.inAppIds.size() + " in-apps and " + productIds.subIds.size() + " subs");
        for (Object productId : productIds.inAppIds) {
            Log.d(LOG_TAG, "inapp: " + productId);
        }
        for (Object object : productIds.subIds) {
            Log.d(LOG_TAG, "sub: " + object);
        }

        final AtomicInteger queriesPending = new AtomicInteger(0);
        // Once any response fails, this stays false for the rest of this lookup.
        final AtomicBoolean success = new AtomicBoolean(true);
        // Filled by both responses; it becomes visible through skuDetailsList only after the last
        // one.
        final List skuList = new ArrayList();

        final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List skuDetailsList) {
                if (billingResult.getResponseCode() != 0) {
                    Log.e(LOG_TAG, "Error getting sku details: " + billingResult.getDebugMessage());
                    success.set(false);
                } else {
                    Log.d(LOG_TAG, "Got sku details response with " + skuDetailsList.size() + " items");
                    skuList.addAll(skuDetailsList);
                }

                if (queriesPending.decrementAndGet() <= 0 && success.get()) {
                    BillingBridge.this.skuDetailsList = skuList;
                    Log.d(LOG_TAG, "Received product data for " + skuList.size() + " products");
                    BillingBridge.this.onPurchaseDataReady();
                }
            }
        };

        if (productIds.inAppIds.size() > 0) {
            final SkuDetailsParams inappSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(productIds.inAppIds)
                    .setType("inapp")
                    .build();
            // Incremented before the query is queued, so the count already covers this query when
            // its response arrives.
            queriesPending.getAndIncrement();
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    billingClient.querySkuDetailsAsync(inappSkuDetailsParams, listener);
                }
            });
        }

        if (productIds.subIds.size() > 0) {
            final SkuDetailsParams subSkuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(productIds.subIds)
                    .setType("subs")
                    .build();
            queriesPending.getAndIncrement();
            runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    billingClient.querySkuDetailsAsync(subSkuDetailsParams, listener);
                }
            });
        }
    }

    /**
     * Builds the JSON on the calling thread and hands it to the UI thread; activity must already
     * be set.
     */
    private void sendPurchases(List purchases) {
        final JSONObject jsonResult = purchasesToJson(purchases);
        activity.runOnUiThread(() -> sendPurchasesToWeb(jsonResult));
    }

    /**
     * Starts a new connection attempt on each call. Only a success code sets billingReady and runs
     * onConnected; after a failed setup, queued tasks wait for a later attempt. A disconnect
     * clears billingReady, so the next runWhenConnected queues its task and reconnects.
     */
    private void startBillingConnection(Runnable onConnected) {
        Log.d(LOG_TAG, "Start billing connection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "Billing setup finished. Response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == 0) {
                    BillingBridge.this.billingReady = true;
                    if (onConnected != null) onConnected.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(LOG_TAG, "Billing service disconnected.");
                BillingBridge.this.billingReady = false;
            }
        });
    }

    /**
     * Turns purchases into an object with platform, libraryVersion and allPurchases, each entry
     * being the purchase's own JSON plus readable fields. libraryVersion is 4 in direct mode and 6
     * otherwise. Only a null list yields null; an empty list gives an empty allPurchases array. A
     * JSON error is logged, and the partly built object is still returned.
     */
    private JSONObject purchasesToJson(List purchases) {
        if (purchases == null) return null;

        final JSONObject jsonResult = new JSONObject();
        try {
            JSONArray jsonPurchases = new JSONArray();
            for (Object p : purchases) {
                Purchase purchase = (Purchase) p;
                JSONObject jsonPurchase = new JSONObject(purchase.getOriginalJson());

                // Only positive times get purchaseTimeString; for example 1000 gives
                // 1970-01-01T00:00:01.000.
                if (jsonPurchase.has("purchaseTime")) {
                    long purchaseTime = jsonPurchase.optLong("purchaseTime", 0);

                    if (purchaseTime > 0) {
                        jsonPurchase.put("purchaseTimeString", formatDate(purchaseTime));
                    }
                }

                // Maps the JSON state codes 0, 1 and 2 to purchased, canceled and pending. Any
                // other value, including a non-numeric one read as Integer.MIN_VALUE, becomes
                // unknown.
                if (jsonPurchase.has("purchaseState")) {
                    int purchaseState = jsonPurchase.optInt("purchaseState", Integer.MIN_VALUE);

                    jsonPurchase.put("purchaseStateString", purchaseState == 0
                            ? "purchased"
                            : purchaseState == 1
                            ? "canceled"
                            : purchaseState == 2
                            ? "pending"
                            : "unknown");
                }

                // productID is the first product, or an empty string when the purchase lists none;
                // productIDs carries all of them.
                jsonPurchase.put("productID", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0));
                jsonPurchase.put("productIDs", new JSONArray(purchase.getProducts()));
                Log.d(LOG_TAG, "Purchase Token received");
                jsonPurchases.put(jsonPurchase);
            }

            jsonResult.put("platform", "GooglePlay");
            if (useDirectBilling) {
                jsonResult.put("libraryVersion", 4);
            } else {
                jsonResult.put("libraryVersion", 6);
            }
            jsonResult.put("allPurchases", jsonPurchases);
        } catch (JSONException e) {
            Log.d(LOG_TAG, "convertPurchasesToJSON: ", e);
        }

        return jsonResult;
    }

    /**
     * Hands the download to the single executor thread, so repeated refreshes wait in line behind
     * each other.
     */
    private void fetchProductsAsync(String productsUrl) {
        executor.execute(() -> {
            downloadProducts(productsUrl);
        });
    }

    /**
     * Creates a new formatter on each call; the output is in UTC with milliseconds and has no zone
     * suffix.
     */
    private String formatDate(long utcMillis) {
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(utcMillis));
    }

    /**
     * Called from setProductsUrl, from /refresh, and when /info finds no product data yet.
     */
    private void refreshProducts() {
        if (TextUtils.isEmpty(productsUrl)) return;
        fetchProductsAsync(productsUrl);
    }

    /**
     * Starts the on-request purchase chain: the in-app query, then querySubscriptions, then
     * finishPurchaseQuery, which replies to the callback. A null activity or blank callback means
     * no reply at all. It calls the client directly rather than through runWhenConnected.
     */
    private void queryInAppPurchases(final Activity a, final String callback) {
        if (a == null || TextUtils.isEmpty(callback)) return;

        final List inAppPurchaseList = new ArrayList();

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, purchases) -> querySubscriptions(a, callback, inAppPurchaseList, result, purchases));
    }

    /**
     * Only purchases whose state is 1 go on; all others are left as they are.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != 1) return;

        // Acknowledge purchase if needed
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            // Acknowledgement waits for a connection, and its result is only logged by
            // AcknowledgeCallback.
            runWhenConnected(() -> acknowledgePurchase(acknowledgePurchaseParams));
        }
    }

    /**
     * Dispatches a page request by URL host and path. The purchase host takes the product ID as
     * its single path segment; the iap host covers subscription pages, product info, refresh and
     * purchase listing. Options such as callback come from urlJson, and unknown hosts or paths are
     * ignored. For example, host purchase with path /gold buys gold, while a path with zero or two
     * segments gets an Invalid product id error.
     */
    void handleUrl(Uri url, Activity a, JSONObject urlJson) {
        if ("purchase".equals(url.getHost())) {
            List<String> path = url.getPathSegments();
            if (path.size() == 1) {
                String productId = path.get(0);

                String previousPurchaseToken = urlJson.optString("previousPurchaseToken");
                String prorationMode = urlJson.optString("prorationMode");
                String callback = urlJson.optString("callback");

                if (useDirectBilling) {
                    startPurchase(a, productId, previousPurchaseToken, prorationMode, callback);
                } else if (productManager != null){
                    // Only the ProductManager path reads offerToken and replacementMode; direct
                    // mode uses prorationMode instead.
                    String offerToken = urlJson.optString("offerToken");
                    String replacementMode = urlJson.optString("replacementMode");
                    productManager.purchase(a, productId, offerToken, previousPurchaseToken, replacementMode, callback);
                }
            } else {
                ResultSender.sendError(a, urlJson.optString("callback"), "Invalid product id");
            }
        }

        if ("iap".equals(url.getHost())) {
            if ("/manageAllSubscriptions".equals(url.getPath())) {
                openUrl("http://play.google.com/store/account/subscriptions", a);
            } else if ("/manageSubscription".equals(url.getPath())) {
                final String productId = urlJson.optString("productID");
                final String packageName = context.getPackageName();
                // Both values are needed to build the page for one subscription; if either is
                // empty, nothing opens.
                if (productId == null || productId.isEmpty() || packageName == null || packageName.isEmpty()) return;

                String subscriptionUrl = "https://play.google.com/store/account/subscriptions?sku="
                        + productId
                        + "&package="
                        + packageName;
                openUrl(subscriptionUrl, a);
            } else if ("/info".equals(url.getPath()) && urlJson != null) {
                final String callback = urlJson.optString("callback", "");
                if (TextUtils.isEmpty(callback)) return;

                // Replies at once only when product data exists. Otherwise it starts a download
                // and sends no reply to this callback; the data reaches the page later through the
                // info-ready notice, if that is still pending.
                JSONObject products = null;
                if (useDirectBilling) {
                    products = buildSkuDetailsJson();
                } else if (productManager != null) {
                    products = productManager.buildProductsJson();
                }

                if (products == null) {
                    refreshProducts();
                } else {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("inAppPurchases", products);
                        ResultSender.sendResult(a, callback, result);
                    } catch (JSONException ignore) {}
                }

                return;
            } else if ("/refresh".equals(url.getPath())) {
                refreshProducts();
                return;
            } else if ("/purchases".equals(url.getPath()) && urlJson != null) {
                // Replies through the named callback, unlike the push made by queryPurchases.
                queryInAppPurchases(a, urlJson.optString("callback"));
            }
        }
    }

    /**
     * Public entry for sending the purchase list to the page again; it is queued until the client
     * is connected.
     */
    public void refreshPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        });
    }

    /**
     * Sends the info-ready notice only while it is pending. infoPending is cleared first, and
     * sendIapInfoReady sets it again only if no product data can be built. Because the flag is
     * cleared before the activity check, a call made while no activity is set clears it without
     * sending.
     */
    public void onPurchaseDataReady() {
        if (!infoPending) return;
        infoPending = false;

        if (activity == null) return;

        // Posted to the main thread, since callers include billing listeners.
        mainHandler.post(() -> notifyInfoReady());
    }

    /**
     * Starts the background refresh chain: the in-app query, then querySubsThenMerge, then
     * mergePurchases, which pushes the combined list. Callers reach it through runWhenConnected,
     * except the call in onPurchasesUpdated.
     */
    void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                (result, inAppPurchases) -> querySubsThenMerge(result, inAppPurchases));

    }

    /**
     * Sends the product JSON to the page under two fixed callback names. With no product data yet,
     * it sets infoPending again so the next onPurchaseDataReady retries.
     */
    public void sendIapInfoReady(Activity a) {
        JSONObject products = null;
        if (useDirectBilling) {
            products = buildSkuDetailsJson();
        } else {
            // No null check on productManager here. It is null whenever direct billing is on, but
            // that branch is never reached in that case.
            products = productManager.buildProductsJson();
        }

        if (products == null) {
            infoPending = true;
            return;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("inAppPurchases", products);
            ResultSender.sendResult(a, "median_info_ready", result);
            ResultSender.sendResult(a, "gonative_info_ready", result);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "runIapInfoReady: ", e);
        }
    }

    /**
     * Must be called before purchase pushes and the info-ready notice; the same activity is used
     * as the WebViewHost.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the URL and immediately starts a background download of the product IDs.
     */
    void setProductsUrl(String productsUrl) {
        this.productsUrl = productsUrl;
        refreshProducts();
    }

    /**
     * Called by the billing client after a purchase flow. Code 1 gets no action, and other
     * non-zero codes are only logged. On success, each purchase is checked for acknowledgement,
     * and then the full purchase list is queried again and pushed to the page, so the page sees
     * every owned item, not only this update.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List purchases) {
        if (billingResult.getResponseCode() == 1) {
            // User canceled the purchase
        } else if (billingResult.getResponseCode() != 0) {
            // Handle error
            Log.e(LOG_TAG, "Purchase error: " + billingResult.getDebugMessage());
        } else if (purchases == null) {
            return;
        } else {
            for (Purchase purchase : (List<Purchase>) purchases) {
                handlePurchase(purchase);
            }

            queryPurchases();
        }
    }

    /**
     * Runs the task now if connected. Otherwise it queues the task and starts a new connection
     * whose success drains the whole queue in order. Tasks queued by several such calls all run on
     * whichever attempt succeeds first, and later successes find the queue empty. After a failed
     * attempt, tasks stay queued until another call starts a new attempt.
     */
    public void runWhenConnected(Runnable task) {
        if (billingReady) {
            task.run();
        } else {
            pendingTasks.add(task);
            startBillingConnection(new Runnable() {
                @Override
                public void run() {
                    while (!pendingTasks.isEmpty()) {
                        Runnable r = pendingTasks.removeFirst();
                        r.run();
                    }
                }
            });
        }
    }

    /**
     * Returns null until a direct-mode product query has succeeded, which callers treat as not
     * ready. Each product is its original details JSON without skuDetailsToken, plus productID. An
     * empty list still yields an object with an empty products array.
     */
    JSONObject buildSkuDetailsJson() {
        if (this.skuDetailsList == null) return null;

        try {
            JSONArray jsonArray = new JSONArray();
            for (Object skuDetailsObject : skuDetailsList) {
                SkuDetails skuDetails = (SkuDetails)skuDetailsObject;
                JSONObject jsonObject = new JSONObject(skuDetails.getOriginalJson());
                jsonObject.remove("skuDetailsToken");
                jsonObject.put("productID", skuDetails.getSku());
                jsonArray.put(jsonObject);
            }

            JSONObject result = new JSONObject();
            result.put("platform", "GooglePlay");
            result.put("libraryVersion", 4);
            result.put("products", jsonArray);
            return result;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error creating sku details json", e);
            return null;
        }
    }


    /**
     * Holds the downloaded IDs; when built by downloadProducts, both lists are non-null.
     */
    static class ProductIds {
        List<String> inAppIds, subIds;
    }

    /**
     * Error replies for startPurchase; each repeats the text logged just before it.
     */
    private static void sendSkuError(Activity a, String callback, BillingResult billingResult) {
        ResultSender.sendError(a, callback, "Error getting sku details: " + billingResult.getDebugMessage());
    }

    private static void sendNotFound(Activity a, String callback, String productId) {
        ResultSender.sendError(a, callback, "Could not find details for product " + productId);
    }

    private static void sendPurchaseError(Activity a, String callback, BillingResult launchResult) {
        ResultSender.sendError(a, callback, "Error initiating purchase: " + launchResult.getDebugMessage());
    }

    /**
     * This success only reports that the purchase screen was launched.
     */
    private static void sendSuccess(Activity a, String callback) {
        final JSONObject result = ResultSender.singleValueJson("success", true);
        ResultSender.sendResult(a, callback, result);
    }
}
