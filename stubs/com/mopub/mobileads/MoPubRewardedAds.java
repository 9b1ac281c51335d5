package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for MoPub's rewarded ads (see MoPub): a unit loads a blank ad; a shown ad is written to
 * the log, hands ImpressionsEmitter its impression (see MoPubInterstitial) and is closed at once.
 */
public class MoPubRewardedAds {
    public interface RewardedAdListener {
        void onRewardedAdClosed(String adUnitId);
    }

    private static final Set<String> loaded = new HashSet<>();
    private static RewardedAdListener listener;

    public static void setRewardedAdListener(RewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    public static void loadRewardedAd(String adUnitId) {
        // No request is made; the unit counts as loaded on the next main-thread turn.
        new Handler(Looper.getMainLooper()).post(() -> loaded.add(adUnitId));
    }

    public static boolean hasRewardedAd(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedAd(String adUnitId) {
        if (!loaded.remove(adUnitId)) {
            return;
        }
        Log.i("MoPub", "rewarded ad shown " + adUnitId);
        MoPubInterstitial.sendImpression(adUnitId, "Rewarded Video");
        RewardedAdListener current = listener;
        // The close is posted at once, with no reward callback, unlike MoPub.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) {
                current.onRewardedAdClosed(adUnitId);
            }
        });
    }
}
