/*
 * Shows a bottom banner by alternating two MoPub views in the activity's frame layout, so one can
 * load while the other is on screen. Each view's state lives in stateOne and stateTwo. A load
 * shows that view while running if the other is not showing, and each show queues message 100 to
 * switch to the other view 20 seconds later. That switch happens only if the other view holds a
 * LOADED ad. setup must run before pause, resume or destroy do any view work, which ready records.
 */
package com.teltano.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.teltano.sugar.SugarActivity;

public class MoPubBannerManager implements MoPubView.BannerAdListener {
    private static void logDebug(String content) {
    }

    @SuppressLint("StaticFieldLeak")
    private static MoPubBannerManager instance;
    /**
     * Starts true so the first resume takes effect, even when it comes before setup.
     */
    private boolean paused = true;
    /**
     * Set by setup and cleared by destroy; pause, resume and destroy skip view work while it is
     * false.
     */
    private boolean ready = false;
    private MoPubView bannerOne;
    private MoPubView bannerTwo;
    private BannerState stateOne;
    private BannerState stateTwo;
    private String adUnitId;
    /**
     * Created in setup on the main looper; message 100 carries the view to rotate to.
     */
    private Handler handler;

    public static MoPubBannerManager getInstance() {
        if (instance == null) {
            instance = new MoPubBannerManager();
        }
        return instance;
    }

    private MoPubBannerManager() {
        stateOne = stateTwo = BannerState.INIT;
    }

    /**
     * A LOADED view keeps its unseen ad by stopping refresh. A SHOWING view keeps refreshing and
     * drops to LOADING, so its next load waits as the next rotation.
     */
    private void hideBanner(MoPubView banner) {
        banner.setVisibility(View.INVISIBLE);
        BannerState state = getState(banner);
        if (state == BannerState.LOADED) {
            banner.setAutorefreshEnabled(false);
        } else if (state == BannerState.SHOWING) {
            setState(banner, BannerState.LOADING);
        }
    }

    private void updateKeywords(MoPubView banner) {
        String keywords = AdConfigManager.getInstance().getKeywords(adUnitId);
        logDebug("Banner keywords =>" + keywords);
        banner.setKeywords(keywords);
    }

    private void showBanner(MoPubView banner) {
        logDebug(banner == bannerOne ? "Show Banner 1" : "Show Banner 2");
        ViewGroup.LayoutParams params = banner.getLayoutParams();
        // The cast relies on createBanner having added the view to a FrameLayout; reapplying the
        // params lays it out again before it is shown.
        FrameLayout parent = (FrameLayout) banner.getParent();
        if (parent != null) {
            parent.updateViewLayout(banner, params);
        }
        banner.setVisibility(View.VISIBLE);
        banner.setAutorefreshEnabled(true);
        setState(banner, BannerState.SHOWING);
        // Clearing first leaves at most one pending rotation, so each show restarts the 20-second
        // count.
        handler.removeMessages(100);
        Message message = Message.obtain(handler, 100, getOtherBanner(banner));
        handler.sendMessageDelayed(message, 20000L); // switch to the other banner after 20 seconds
    }

    public void setup(SugarActivity activity, String adUnitID) {
        // States move to LOADING before the views are built, since createBanner starts each load
        // immediately.
        handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        adUnitId = adUnitID;
        stateOne = stateTwo = BannerState.LOADING;
        bannerOne = createBanner(activity);
        bannerTwo = createBanner(activity);
        ready = true;
    }

    public void pause() {
        paused = true;
        if (!ready) {
            return;
        }
        // Hiding also stops refresh on a loaded view, so its ad waits for resume.
        hideBanner(bannerOne);
        hideBanner(bannerTwo);
        handler.removeMessages(100);
    }

    public void resume() {
        // Repeated resume calls do nothing; only the first after a pause shows a banner,
        // preferring view one when both are LOADED.
        if (!paused) {
            return;
        }
        paused = false;
        if (!ready) {
            return;
        }
        if (getState(bannerOne) == BannerState.LOADED) {
            showBanner(bannerOne);
        } else if (getState(bannerTwo) == BannerState.LOADED) {
            showBanner(bannerTwo);
        }
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode moPubErrorCode) {
        // Refresh stays on so the view retries; FAILED is not LOADED, so rotation skips it
        // meanwhile.
        updateKeywords(banner);
        setState(banner, BannerState.FAILED);
        banner.setAutorefreshEnabled(true);
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        logDebug(banner == bannerOne ? "Banner 1 loaded" : "Banner 2 loaded");
        updateKeywords(banner);
        setState(banner, BannerState.LOADED);
        // A new ad shows at once only while running and while the other banner is not showing; the
        // other is hidden, since one that failed a refresh stays on screen. Otherwise refresh is
        // turned off, so the ad is kept for the next rotation.
        if (!paused && getOtherState(banner) != BannerState.SHOWING) {
            showBanner(banner);
            hideBanner(getOtherBanner(banner));
        } else {
            banner.setAutorefreshEnabled(false);
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
    }


    private MoPubView getOtherBanner(MoPubView banner) {
        return banner == bannerOne ? bannerTwo : bannerOne;
    }

    private BannerState getState(MoPubView view) {
        // Any view that is not bannerOne, null included, maps to the second state.
        if (view == bannerOne) {
            return stateOne;
        } else {
            return stateTwo;
        }
    }

    private BannerState getOtherState(MoPubView view) {
        if (view == bannerOne) {
            return stateTwo;
        } else {
            return stateOne;
        }
    }


    public void destroy() {
        // After destroy, later calls skip view work until setup runs again.
        if (!ready) {
            return;
        }
        bannerOne.destroy();
        bannerOne = null;
        bannerTwo.destroy();
        bannerTwo = null;
        ready = false;
    }

    private AdSize createAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // The ad width in dp is the screen width in pixels over the density: 1080 pixels at
        // density 3.0 gives 360.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private MoPubView createBanner(SugarActivity activity) {
        FrameLayout layout = activity.getFrameLayout();
        // Without a frame layout no view is created, and null is returned.
        if (layout == null) {
            return null;
        }
        MoPubView banner = new MoPubView(activity);
        banner.setAdUnitId(adUnitId);
        banner.setAdSize(MoPubView.MoPubAdSize.MATCH_VIEW);
        // Created invisible with refresh on; it becomes visible only when showBanner runs after a
        // load.
        banner.setAutorefreshEnabled(true);
        AdSize adSize = createAdSize(activity);
        int height = adSize.getHeightInPixels(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layout.addView(banner, params);
        banner.setBannerAdListener(this);
        banner.setVisibility(View.INVISIBLE);
        banner.loadAd();
        return banner;
    }

    enum BannerState {
        INIT,
        LOADING,
        LOADED,
        SHOWING,
        FAILED,
    }

    private void setState(MoPubView banner, BannerState state) {
        if (banner == bannerOne) {
            stateOne = state;
            logDebug("State 1 => " + stateOne);
        } else {
            stateTwo = state;
            logDebug("State 2 => " + stateTwo);
        }
    }

    private void rotateBanner(MoPubView banner) {
        // A rotation to a view without a loaded ad does nothing and queues no further message, so
        // the shown view stays until a later onBannerLoaded calls showBanner.
        if (getState(banner) == BannerState.LOADED) {
            showBanner(banner);
            hideBanner(getOtherBanner(banner));
        }
    }

    private boolean handleMessage(Message message) {
        // Returning true marks message 100 as handled; other codes fall through to the handler's
        // default handling.
        if (message.what == 100) {
            rotateBanner((MoPubView) message.obj);
            return true;
        }
        return false;
    }
}
