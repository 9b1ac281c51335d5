package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's listener (see BillingClient).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
