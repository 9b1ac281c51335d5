package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for MoPub's banner view (see MoPub). An ad loads as a blank ad and tells the listener;
 * with auto-refresh on, the banner loads again at the network's refresh interval.
 */
public class MoPubView extends FrameLayout {
    public static final long REFRESH_INTERVAL_MS = 30000;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public enum MoPubAdSize {
        MATCH_VIEW
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private String adUnitId;
    private String keywords;
    private boolean autorefresh = true;
    private boolean destroyed;
    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The size is ignored, unlike MoPub, which lays out the banner by it.
     */
    public void setAdSize(MoPubAdSize adSize) {
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        autorefresh = enabled;
        scheduleRefresh();
    }

    public void loadAd() {
        handler.removeCallbacks(refresh);
        // No ad is requested and the view stays blank; loading always succeeds, so onBannerFailed
        // is never called.
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            Log.i("MoPub", "banner loaded " + adUnitId + " keywords " + keywords);
            if (listener != null) {
                listener.onBannerLoaded(this);
            }
            scheduleRefresh();
        });
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (autorefresh && !destroyed) {
            // The interval is fixed here; MoPub takes it from the ad server's response.
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
