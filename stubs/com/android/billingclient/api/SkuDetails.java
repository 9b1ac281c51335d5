package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Stand-in for a Play Store product, read from its JSON (see BillingClient).
 */
public class SkuDetails {
    private final JSONObject json;

    /**
     * Takes parsed JSON; Play Billing's public constructor parses a JSON string.
     */
    SkuDetails(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
