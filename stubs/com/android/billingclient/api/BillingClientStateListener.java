package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's listener (see BillingClient).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
