package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's listener (see BillingClient).
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details);
}
