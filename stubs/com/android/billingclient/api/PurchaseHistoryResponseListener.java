package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's listener (see BillingClient).
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records);
}
