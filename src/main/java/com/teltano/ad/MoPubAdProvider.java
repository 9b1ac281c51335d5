/*
 * MoPub starts asynchronously, so the banner setup, the interstitial and the first loads all
 * happen in the initialization callback. Until then interstitial is null and isAdReady(0) is
 * false. bannerEnabled records the game's wish at any time; both that callback and onResume check
 * it before resuming the banners, while onPause always pauses them. Impression data goes to the
 * AdRevenueTracker from construction until onDestroy removes it.
 */
package com.teltano.ad;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedAds;
import com.mopub.network.ImpressionsEmitter;
import com.teltano.sugar.SugarActivity;

/**
 * The ads behind SugarActivity's calls: the two banners of MoPubBannerManager, an interstitial
 * and a rewarded ad. For isAdReady and showAd, type 0 is the interstitial and any other type
 * the rewarded ad.
 */
public class MoPubAdProvider implements AdProvider {
    private static final String BANNER_ID = "banner-XXXXXXXXXXXXXXXXXXXXXXXXX";
    private static final String INTERSTITIAL_ID = "interstitial-XXXXXXXXXXXXXXXXXXX";
    private static final String REWARDED_ID = "rewarded-XXXXXXXXXXXXXXXXXXXXXXX";

    private final AdRevenueTracker revenueTracker;
    private MoPubInterstitial interstitial;
    /**
     * Whether the game wants the banner on screen.
     */
    private boolean bannerEnabled;

    public MoPubAdProvider(SugarActivity activity) {
        revenueTracker = new AdRevenueTracker(activity.getApplicationContext());
        ImpressionsEmitter.addListener(revenueTracker);
        // BANNER_ID also serves as the ad unit that the SDK is initialized with.
        MoPub.initializeSdk(activity, BANNER_ID, () -> {
            MoPubBannerManager.getInstance().setup(activity, BANNER_ID);
            // Handles a showBannerAd that arrived before this callback, so the banners appear once
            // they are set up.
            if (bannerEnabled) {
                MoPubBannerManager.getInstance().resume();
            }
            interstitial = new MoPubInterstitial(activity, INTERSTITIAL_ID);
            // A shown ad is used up, so the next one loads once it is dismissed.
            interstitial.setInterstitialAdListener(MoPubInterstitial::load);
            interstitial.load();
            // The rewarded listener starts the next load in the same way, keyed by REWARDED_ID.
            MoPubRewardedAds.setRewardedAdListener(MoPubRewardedAds::loadRewardedAd);
            MoPubRewardedAds.loadRewardedAd(REWARDED_ID);
        });
    }

    @Override
    public void showBannerAd() {
        bannerEnabled = true;
        MoPubBannerManager.getInstance().resume();
    }

    @Override
    public void hideBannerAd() {
        bannerEnabled = false;
        MoPubBannerManager.getInstance().pause();
    }

    @Override
    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    @Override
    public boolean isAdReady(int type) {
        if (type == 0) {
            // The null check answers false while the SDK is still initializing.
            return interstitial != null && interstitial.isReady();
        }
        return MoPubRewardedAds.hasRewardedAd(REWARDED_ID);
    }

    @Override
    public void showAd(int type) {
        // Checking readiness first means that showAd on an ad not yet loaded, or before
        // initialization, makes no show call at all.
        if (!isAdReady(type)) {
            return;
        }
        if (type == 0) {
            interstitial.show();
        } else {
            MoPubRewardedAds.showRewardedAd(REWARDED_ID);
        }
    }

    @Override
    public void grantGdprConsent() {
        MoPub.getPersonalInformationManager().grantConsent();
    }

    @Override
    public void revokeGdprConsent() {
        MoPub.getPersonalInformationManager().revokeConsent();
    }

    @Override
    public void onBackPressed(Activity activity) {
        MoPub.onBackPressed(activity);
    }

    @Override
    public void onStart(Activity activity) {
        MoPub.onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        MoPub.onRestart(activity);
    }

    @Override
    public void onResume(Activity activity) {
        MoPub.onResume(activity);
        // Resumes only if the game wants banners. Because onPause pauses them unconditionally, a
        // hidden banner stays hidden across the pause and resume cycle.
        if (bannerEnabled) {
            MoPubBannerManager.getInstance().resume();
        }
    }

    @Override
    public void onPause(Activity activity) {
        MoPub.onPause(activity);
        MoPubBannerManager.getInstance().pause();
    }

    @Override
    public void onStop(Activity activity) {
        MoPub.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        MoPub.onDestroy(activity);
        // Pairs with the addListener call in the constructor.
        ImpressionsEmitter.removeListener(revenueTracker);
        MoPubBannerManager.getInstance().destroy();
        // Still null if the activity is destroyed before initialization completed.
        if (interstitial != null) {
            interstitial.destroy();
        }
    }
}
