package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Billing stand-in: a product as the store's JSON with its id and type. */
public class SkuDetails {
    private final String json;
    private final JSONObject parsed;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getType() {
        return parsed.optString("type");
    }
}
