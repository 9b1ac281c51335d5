/*
 * Everything SugarActivity asks of an ad network: banner visibility, full-screen ads chosen by an
 * int type whose meaning each implementation sets, GDPR consent, and the activity lifecycle
 * forwarded call by call.
 */
package com.teltano.ad;

import android.app.Activity;

/**
 * The ad network behind SugarActivity's ad calls and lifecycle.
 */
public interface AdProvider {
    void showBannerAd();

    void hideBannerAd();

    boolean isBannerEnabled();

    boolean isAdReady(int type);

    void showAd(int type);

    void grantGdprConsent();

    void revokeGdprConsent();

    void onBackPressed(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);
}
