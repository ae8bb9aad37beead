package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Billing stand-in: a product as the store's JSON; a() is that JSON, b() its id, c() its type. */
public class SkuDetails {
    private final String json;
    private final JSONObject parsed;

    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    public String a() {
        return json;
    }

    public String b() {
        return parsed.optString("productId");
    }

    public String c() {
        return parsed.optString("type");
    }
}
