package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' full-screen callback (see AppOpenAd).
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }
}
