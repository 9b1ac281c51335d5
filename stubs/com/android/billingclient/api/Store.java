package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play Store's side of billing: the catalogue, the owned purchases, the purchase
 * history and the outcome of the next purchase flow. It answers unpaid (no catalogue, nothing
 * owned, no history, a flow that the user cancels) until a test's own call sets them.
 */
public final class Store {
    private static final List<JSONObject> catalogue = new ArrayList<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static final List<JSONObject> history = new ArrayList<>();
    private static int nextFlowResult = BillingClient.BillingResponseCode.USER_CANCELED;
    private static int orders;

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        history.clear();
        nextFlowResult = BillingClient.BillingResponseCode.USER_CANCELED;
    }

    public static synchronized void addProduct(String type, String sku, String price, long micros, String currency) {
        catalogue.add(json("productId", sku, "type", type, "price", price,
                "price_amount_micros", micros, "price_currency_code", currency));
    }

    /**
     * Adds an owned purchase, as made on another device or before a reinstall.
     */
    public static synchronized void addOwned(String type, String sku, boolean acknowledged) {
        JSONObject purchase = newPurchase(type, sku);
        put(purchase, "acknowledged", acknowledged);
        owned.add(purchase);
        history.add(purchase);
    }

    public static synchronized void addHistory(String type, String sku) {
        history.add(newPurchase(type, sku));
    }

    /**
     * The response code with which the next purchase flow ends; OK buys the product.
     */
    public static synchronized void setNextFlowResult(int responseCode) {
        nextFlowResult = responseCode;
    }

    public static synchronized List<String> ownedSkus() {
        List<String> skus = new ArrayList<>();
        for (JSONObject purchase : owned) {
            skus.add(purchase.optString("productId") + (purchase.optBoolean("acknowledged") ? " acknowledged" : ""));
        }
        return skus;
    }

    static synchronized List<SkuDetails> products(String type, List<String> skus) {
        List<SkuDetails> found = new ArrayList<>();
        for (JSONObject product : ofType(catalogue, type)) {
            if (skus.contains(product.optString("productId"))) {
                found.add(new SkuDetails(product));
            }
        }
        return found;
    }

    static synchronized int takeNextFlowResult() {
        int code = nextFlowResult;
        nextFlowResult = BillingClient.BillingResponseCode.USER_CANCELED;
        return code;
    }

    /**
     * Adds a second purchase even when the product is already owned, where the Play Store ends
     * that flow with ITEM_ALREADY_OWNED; an unacknowledged purchase also stays owned here, where
     * the Play Store refunds and revokes it after three days.
     */
    static synchronized Purchase buy(String type, String sku) {
        JSONObject purchase = newPurchase(type, sku);
        owned.add(purchase);
        history.add(purchase);
        return new Purchase(copy(purchase));
    }

    static synchronized boolean consume(String token) {
        return owned.remove(find(token));
    }

    static synchronized boolean acknowledge(String token) {
        JSONObject purchase = find(token);
        if (purchase != null) {
            put(purchase, "acknowledged", true);
        }
        return purchase != null;
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> list = new ArrayList<>();
        for (JSONObject purchase : ofType(owned, type)) {
            list.add(new Purchase(purchase));
        }
        return list;
    }

    static synchronized List<PurchaseHistoryRecord> history(String type) {
        List<PurchaseHistoryRecord> list = new ArrayList<>();
        for (JSONObject purchase : ofType(history, type)) {
            list.add(new PurchaseHistoryRecord(purchase));
        }
        return list;
    }

    /** Copies of the entries of the type, so that later changes leave them as they were. */
    private static List<JSONObject> ofType(List<JSONObject> entries, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : entries) {
            if (entry.optString("type").equals(type)) {
                found.add(copy(entry));
            }
        }
        return found;
    }

    private static JSONObject find(String token) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("purchaseToken").equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static JSONObject newPurchase(String type, String sku) {
        return json("productId", sku, "type", type, "purchaseToken", UUID.randomUUID().toString(),
                "orderId", "GPA.0000-" + (++orders), "acknowledged", false);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(json, (String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
