/*
 * Robolectric tests that start IapPlugin through ExampleHost and check what it sends to the page.
 * Page calls are read back from HostActivity.scripts: last finds the newest call of a function and
 * parses its JSON argument, and ask sends a bridge URL with a fresh callback name and waits for
 * the answer. Store state comes from BillingClient: addPurchase seeds purchases, reportPurchases
 * delivers updates and lastFlow holds the last launched purchase flow.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.ExampleHost;
import example.HostActivity;

/** The plug-in's jobs, driven as the example's host drives them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Only coins (in-app) and pro (subscription) are listed, so gems in CATALOG stays hidden until
     * a test serves a list that includes it.
     */
    static final String PRODUCTS = "{\"inappProducts\":[\"coins\"],\"subProducts\":[\"pro\"]}";
    /**
     * pro has one offer, token pro-offer, priced at 1990000 micros per P1M period; coins and gems
     * have no subscriptionOfferDetails key.
     */
    static final String CATALOG = "[{\"productId\":\"coins\",\"type\":\"inapp\",\"title\":\"Coins\"},"
            + "{\"productId\":\"gems\",\"type\":\"inapp\",\"title\":\"Gems\"},"
            + "{\"productId\":\"pro\",\"type\":\"subs\",\"title\":\"Pro\",\"subscriptionOfferDetails\":[{\"offerToken\":\"pro-offer\","
            + "\"basePlanId\":\"monthly\",\"pricingPhases\":[{\"priceAmountMicros\":1990000,\"billingPeriod\":\"P1M\"}]}]}]";

    final IapPlugin plugin = new IapPlugin();
    HostActivity page;
    /**
     * JUnit makes a new instance for each test, so callback names restart at answer1 in every
     * test.
     */
    int callbacks;

    HostActivity start(boolean direct, boolean waitForProducts) throws Exception {
        page = ExampleHost.start(plugin, PRODUCTS, new JSONArray(CATALOG), direct);
        // The tests take gonative_info_ready as the sign that the products are loaded.
        if (waitForProducts) ExampleHost.runUntil(() -> last("gonative_info_ready") != null, 5000);
        return page;
    }

    /** The JSON of the last call of that page function, or null. */
    JSONObject last(String function) {
        // Scans from the newest script back. The ( after the name keeps answer1 from matching
        // answer10(, and the argument runs to the last );, e.g. median_info_ready({"a":1}); yields
        // {"a":1}.
        for (int i = page.scripts.size() - 1; i >= 0; i--) {
            String js = page.scripts.get(i);
            int at = js.indexOf(function + "(");
            if (at >= 0) return json(js.substring(at + function.length() + 1, js.lastIndexOf(");")));
        }
        return null;
    }

    /**
     * Turns a malformed payload into an assertion failure instead of a checked exception.
     */
    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a bridge request with a new callback and returns its answer, or null when none lands. */
    JSONObject ask(String url, String params) throws Exception {
        String callback = "answer" + ++callbacks;
        JSONObject json = new JSONObject(params).put("callback", callback);
        // Every bridge URL the tests send must be claimed by the plug-in, whether or not it
        // answers.
        assertTrue(plugin.shouldOverrideUrlLoading(page, Uri.parse(url), json));
        // A timeout is not a failure here: the caller gets null and decides what that means.
        ExampleHost.runUntil(() -> last(callback) != null, 2000);
        return last(callback);
    }

    JSONArray products(JSONObject answer) {
        return answer.optJSONObject("inAppPurchases").optJSONArray("products");
    }

    void settle() throws Exception {
        ExampleHost.runUntil(() -> false, 300);
    }

    static JSONObject purchase(String token, int state, String productIds) {
        // A null productIds leaves the key out, giving a purchase with no product ids.
        return json("{\"purchaseToken\":\"" + token + "\",\"purchaseState\":" + state
                + (productIds == null ? "" : ",\"productIds\":" + productIds) + "}");
    }

    @Test
    public void j1LoadsProductDetailsWithOffersWhenDirectBillingIsOff() throws Exception {
        start(false, true);
        // With direct billing off, the test expects library version 6 and products in list order,
        // coins then pro.
        JSONObject info = last("median_info_ready").getJSONObject("inAppPurchases");
        assertEquals(6, info.getInt("libraryVersion"));
        JSONArray products = info.getJSONArray("products");
        assertEquals("coins", products.getJSONObject(0).getString("productID"));
        // A product without offers still gets an empty subscriptionOfferDetails array rather than
        // a missing key.
        assertEquals(0, products.getJSONObject(0).getJSONArray("subscriptionOfferDetails").length());
        JSONObject offer = products.getJSONObject(1).getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("pro-offer", offer.getString("offerToken"));
        assertEquals(1990000, offer.getJSONArray("pricingPhases").getJSONObject(0).getLong("priceAmountMicros"));
    }

    @Test
    public void j2BothInfoReadyEventsCarrySkuDetailsAndFollowWindowFocus() throws Exception {
        start(true, true);
        JSONObject info = last("median_info_ready").getJSONObject("inAppPurchases");
        assertEquals(4, info.getInt("libraryVersion"));
        assertEquals("pro", info.getJSONArray("products").getJSONObject(1).getString("productID"));
        // Both event names must carry the same payload, compared as serialized JSON.
        assertEquals(info.toString(), last("gonative_info_ready").getJSONObject("inAppPurchases").toString());

        // Clearing first shows that the focus gain alone sends the event again, with both listed
        // products.
        page.scripts.clear();
        plugin.onWindowFocusChanged(page, true);
        assertEquals(2, products(last("median_info_ready")).length());
    }

    @Test
    public void j3InfoStartsADownloadUntilProductsAreLoaded() throws Exception {
        start(true, false);
        // Before the list arrives, info gives no answer within ask's 2 s; once median_info_ready
        // lands, the same request answers.
        assertNull(ask("app://iap/info", "{}"));
        ExampleHost.runUntil(() -> last("median_info_ready") != null, 5000);
        assertEquals("coins", products(ask("app://iap/info", "{}")).getJSONObject(0).getString("productID"));
    }

    @Test
    public void j4RefreshDownloadsTheListAgain() throws Exception {
        start(true, true);
        // The served list now adds gems; after the refresh, info is polled up to 50 more times
        // until three products come back.
        ExampleHost.productIds = "{\"inappProducts\":[\"coins\",\"gems\"],\"subProducts\":[\"pro\"]}";
        plugin.shouldOverrideUrlLoading(page, Uri.parse("app://iap/refresh"), new JSONObject());
        JSONArray products = products(ask("app://iap/info", "{}"));
        for (int i = 0; i < 50 && products.length() < 3; i++) {
            ExampleHost.runUntil(() -> false, 100);
            products = products(ask("app://iap/info", "{}"));
        }
        assertEquals("gems", products.getJSONObject(1).getString("productID"));
    }

    @Test
    public void j5DirectPurchaseLaunchesASubscriptionChange() throws Exception {
        start(true, true);
        // With direct billing on, pro launches from its SKU details; the test expects the old
        // token to pass through and DEFERRED to become proration mode 4.
        JSONObject answer = ask("app://purchase/pro", "{\"previousPurchaseToken\":\"old\",\"prorationMode\":\"DEFERRED\"}");
        assertTrue(answer.getBoolean("success"));
        BillingFlowParams flow = BillingClient.lastFlow;
        assertEquals("pro", flow.skuDetails.getSku());
        assertEquals("old", flow.subscriptionUpdateParams.oldPurchaseToken);
        assertEquals(4, flow.subscriptionUpdateParams.prorationMode);
    }

    @Test
    public void j6ProductDetailsPurchaseLaunchesTheOffer() throws Exception {
        start(false, true);
        // Product-details billing picks the offer by offerToken, and the test expects DEFERRED to
        // become replacement mode 6.
        JSONObject answer = ask("app://purchase/pro",
                "{\"offerToken\":\"pro-offer\",\"previousPurchaseToken\":\"old\",\"replacementMode\":\"DEFERRED\"}");
        assertTrue(answer.getBoolean("success"));
        BillingFlowParams flow = BillingClient.lastFlow;
        assertEquals("pro-offer", flow.productDetailsParamsList.get(0).offerToken);
        assertEquals("pro", flow.productDetailsParamsList.get(0).productDetails.getProductId());
        assertEquals(6, flow.subscriptionUpdateParams.replacementMode);
    }

    @Test
    public void j7PurchasesJsonListsInAppThenSubscriptions() throws Exception {
        start(true, true);
        // Subscriptions are added first, yet the answer lists the in-app purchase first. States
        // map 0 to purchased, 1 to canceled, 2 to pending and anything else, here 9, to unknown;
        // s1 has no product ids, so its productID is empty.
        BillingClient.addPurchase("subs", purchase("s1", 1, null));
        BillingClient.addPurchase("subs", purchase("s2", 2, "[\"pro\"]"));
        BillingClient.addPurchase("subs", purchase("s3", 9, "[\"pro\"]"));
        BillingClient.addPurchase("inapp", purchase("i1", 0, "[\"coins\",\"gems\"]").put("purchaseTime", 1700000000123L));
        JSONArray all = ask("app://iap/purchases", "{}").getJSONArray("allPurchases");
        JSONObject inApp = all.getJSONObject(0);
        // 1700000000123 ms must come back as a date-time string that keeps the .123 milliseconds.
        assertEquals("2023-11-14T22:13:20.123", inApp.getString("purchaseTimeString"));
        assertEquals("purchased", inApp.getString("purchaseStateString"));
        // productID is the first entry of productIDs, which keeps both ids.
        assertEquals("coins", inApp.getString("productID"));
        assertEquals(2, inApp.getJSONArray("productIDs").length());
        assertEquals("canceled", all.getJSONObject(1).getString("purchaseStateString"));
        assertEquals("", all.getJSONObject(1).getString("productID"));
        assertEquals("pending", all.getJSONObject(2).getString("purchaseStateString"));
        assertEquals("unknown", all.getJSONObject(3).getString("purchaseStateString"));
    }

    @Test
    public void j8ManageSubscriptionsOpensTheStorePages() throws Exception {
        start(true, true);
        plugin.shouldOverrideUrlLoading(page, Uri.parse("app://iap/manageAllSubscriptions"), null);
        assertEquals("http://play.google.com/store/account/subscriptions", shadowOf(page).getNextStartedActivity().getDataString());
        plugin.shouldOverrideUrlLoading(page, Uri.parse("app://iap/manageSubscription"), new JSONObject("{\"productID\":\"pro\"}"));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // manageSubscription opens a view intent that carries the product id and the app's package
        // name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=pro&package=" + page.getPackageName(), opened.getDataString());
    }

    @Test
    public void j9PurchasedUpdatesAreAcknowledgedAndPushed() throws Exception {
        start(true, true);
        Purchase bought = BillingClient.addPurchase("inapp", purchase("i1", 0, "[\"coins\"]"));
        Purchase pending = BillingClient.addPurchase("inapp", purchase("i2", 2, "[\"coins\"]"));
        page.scripts.clear();
        // Code 0 with two purchases: only the purchased one (state 0) is acknowledged, the pending
        // one (state 2) is not, and the update is pushed under both event names.
        BillingClient.reportPurchases(0, bought, pending);
        assertTrue(ExampleHost.runUntil(() -> last("gonative_iap_purchases") != null, 2000));
        assertTrue(bought.isAcknowledged());
        assertFalse(pending.isAcknowledged());
        JSONArray pushed = last("median_iap_purchases").getJSONArray("allPurchases");
        // The pushed list already shows the acknowledgement, so the push comes after it.
        assertTrue(pushed.getJSONObject(0).getBoolean("acknowledged"));
    }

    @Test
    public void j9UserCancelAndRefusedPagesGetNoPush() throws Exception {
        start(true, true);
        Purchase bought = BillingClient.addPurchase("inapp", purchase("i1", 0, "[\"coins\"]"));
        page.scripts.clear();
        // Code 1, user canceled, must neither acknowledge nor push.
        BillingClient.reportPurchases(1, bought);
        settle();
        assertFalse(bought.isAcknowledged());
        assertNull(last("median_iap_purchases"));

        // Once the WebView is on a local asset page, a code 0 update is still acknowledged but no
        // longer pushed.
        page.getWebView().loadUrl("file:///android_asset/index.html");
        BillingClient.reportPurchases(0, bought);
        settle();
        assertTrue(bought.isAcknowledged());
        assertNull(last("median_iap_purchases"));
    }

    @Test
    public void j10ResumeHandsOverThePageAndPausePushesPurchases() throws Exception {
        start(true, true);
        HostActivity next = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Resuming a second activity hands the page over to it; the purchase added afterwards must
        // be pushed to that page on pause.
        plugin.onActivityResume(next, true);
        BillingClient.addPurchase("subs", purchase("s1", 0, "[\"pro\"]"));
        plugin.onActivityPause(next);
        page = next;
        assertTrue(ExampleHost.runUntil(() -> last("gonative_iap_purchases") != null, 2000));
        assertEquals("pro", last("median_iap_purchases").getJSONArray("allPurchases").getJSONObject(0).getString("productID"));
        // Ordinary web URLs are left to the WebView, which the false return shows.
        assertFalse(plugin.shouldOverrideUrlLoading(next, Uri.parse("https://example.com/page"), null));
    }

    @Test
    public void directPurchaseErrors() throws Exception {
        start(true, false);
        // Started without waiting, so this purchase arrives before any SKU details exist.
        assertEquals("Attempt to purchase item without skuDetails", ask("app://purchase/pro", "{}").getString("error"));
        ExampleHost.runUntil(() -> last("median_info_ready") != null, 5000);
        // An extra path segment is rejected as an invalid id; gold is in neither the list nor the
        // catalog.
        assertEquals("Invalid product id", ask("app://purchase/pro/monthly", "{}").getString("error"));
        assertEquals("Could not find details for product gold", ask("app://purchase/gold", "{}").getString("error"));
        // A launch that answers 7 must fail with the error prefix followed by that result's debug
        // message, Response code 7.
        BillingClient.launchResponseCode = 7;
        JSONObject answer = ask("app://purchase/coins", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Error initiating purchase: Response code 7", answer.getString("error"));
    }

    @Test
    public void productDetailsPurchaseErrors() throws Exception {
        start(false, false);
        assertEquals("Attempt to purchase item without productDetails",
                ask("app://purchase/pro", "{\"offerToken\":\"pro-offer\"}").getString("error"));
        ExampleHost.runUntil(() -> last("median_info_ready") != null, 5000);
        // Once products are loaded, a purchase without offerToken stops; coins, an in-app product
        // with no offers, rejects an offer token.
        assertEquals("Missing 'offerToken', could not continue purchase", ask("app://purchase/pro", "{}").getString("error"));
        assertEquals("Subscription Offer Details is null",
                ask("app://purchase/coins", "{\"offerToken\":\"pro-offer\"}").getString("error"));
    }
}
