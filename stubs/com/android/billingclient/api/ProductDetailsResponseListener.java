package com.android.billingclient.api;

import java.util.List;

/** Billing stand-in: the answer to a ProductDetails query. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
