package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for an owned purchase, read from its JSON (see BillingClient).
 */
public class Purchase {
    private final JSONObject json;

    /**
     * Takes parsed JSON and no signature, unlike Play Billing's Purchase, which parses a JSON
     * string and keeps its signature.
     */
    Purchase(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
