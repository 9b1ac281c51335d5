/*
 * Registers for activity lifecycle callbacks on the Application and counts started activities to
 * tell a real return to the foreground from a switch between activities. Only such a return calls
 * showAdIfAllowed, and only when an ad is already loaded. The ad is taken out of the field before
 * it is shown, and its dismissal callback starts the next load.
 */
package com.teltano.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.teltano.sugar.Sugar;

/**
 * Shows an app-open ad when the app comes back to the foreground, if the game allows it and is
 * not on its loading screen. One ad is kept loaded; the next loads after one is dismissed.
 */
public class AdMobAppOpenAd implements Application.ActivityLifecycleCallbacks {
    private final Application application;
    private final String adUnitId;
    private AppOpenAd appOpenAd;
    /**
     * True from a load request until its ad arrives, which stops a second load from overlapping
     * the first.
     */
    private boolean loading;
    private Activity currentActivity;
    /**
     * Counts activities that are started but not yet stopped. Moving from activity A to B starts B
     * before A stops, so the count never reaches zero during the switch.
     */
    private int startedActivities;
    /**
     * Set only when the count reaches zero. At a cold start the flag is still false, so no ad is
     * shown then.
     */
    private boolean inBackground;

    public AdMobAppOpenAd(Application application, String adUnitId) {
        this.application = application;
        this.adUnitId = adUnitId;
        application.registerActivityLifecycleCallbacks(this);
        loadAd();
    }

    private void loadAd() {
        if (loading || appOpenAd != null) {
            return;
        }
        loading = true;
        AppOpenAd.load(application, adUnitId, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                loading = false;
                appOpenAd = ad;
            }
        });
    }

    private void showAdIfAllowed() {
        if (appOpenAd == null || currentActivity == null || !Sugar.canShowOpenAd() || Sugar.isInLoadingScreen()) {
            return;
        }
        AppOpenAd ad = appOpenAd;
        // Clearing the field first means an ad that has been shown can't be shown again on a later
        // return.
        appOpenAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                loadAd();
            }
        });
        ad.show(currentActivity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        if (++startedActivities == 1 && inBackground) {
            inBackground = false;
            showAdIfAllowed();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Forgets only the activity being destroyed, keeping any newer one that onActivityStarted
        // has already recorded.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
