package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Stand-in for a past purchase, read from its JSON (see BillingClient).
 */
public class PurchaseHistoryRecord {
    private final JSONObject json;

    PurchaseHistoryRecord(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }
}
