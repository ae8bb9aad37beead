package com.android.billingclient.api;

import java.util.List;

/** Billing stand-in: the answer to a purchase query. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
