package com.android.billingclient.api;

import java.util.List;

/** Billing stand-in: the purchases that the store reports. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
