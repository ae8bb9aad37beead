package com.android.billingclient.api;

import java.util.List;

/** Billing stand-in: the answer to a SkuDetails query. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
