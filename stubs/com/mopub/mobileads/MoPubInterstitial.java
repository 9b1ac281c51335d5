package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for MoPub's interstitial (see MoPub): it loads a blank ad; a shown ad is written to the
 * log, hands ImpressionsEmitter its impression and is dismissed at once. Each impression of a shown
 * ad (interstitial or rewarded) is from a bidder that does not disclose itself, in the device's
 * country, with a nominal publisher revenue of 0.001 USD.
 */
public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // Nothing is requested: ready turns true on the next main-thread turn, with no loaded
        // callback, unlike MoPub, which loads over the network and tells the listener.
        handler.post(() -> ready = true);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        Log.i("MoPub", "interstitial shown " + adUnitId);
        sendImpression(adUnitId, "Fullscreen");
        // No ad appears; the dismissal is posted at once, not when the user closes the ad.
        handler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }

    public void destroy() {
        ready = false;
        listener = null;
    }

    static void sendImpression(String adUnitId, String format) {
        try {
            ImpressionsEmitter.send(adUnitId, ImpressionData.create(new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("adunit_id", adUnitId).put("adunit_format", format)
                    .put("country", Locale.getDefault().getCountry()).put("currency", "USD").put("publisher_revenue", 0.001)
                    .put("adgroup_type", "advanced_bidding_network").put("network_name", "undisclosed")
                    .put("network_placement_id", "undisclosed")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
