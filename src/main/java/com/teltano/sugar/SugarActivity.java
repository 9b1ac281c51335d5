/*
 * Abstract Cocos2d-x activity base that links the game engine to ads, billing and registered
 * plugins, leaving version, config and notification details to subclasses. Each lifecycle step is
 * forwarded to the ad provider when one is set. Callbacks to the game go through runOnGameThread.
 * That method runs them on the GL thread only while the activity is both resumed and focused, and
 * queues them otherwise. The queue is flushed by onResume or by a focus gain, whichever makes both
 * flags true last. Ad and billing calls are posted to the UI thread. When no provider or bridge is
 * set, they do nothing or report a failure to the game.
 */
package com.teltano.sugar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.widget.FrameLayout;

import com.teltano.ad.AdProvider;

import app.iap.core.BillingBase;
import sdk.sugar.plugin.GameHelper;
import sdk.sugar.plugin.SugarPlugin;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;


@SuppressLint("Registered")
public abstract class SugarActivity extends Cocos2dxActivity {

    /**
     * Set in onCreate only while empty and cleared in onDestroy only by the same activity, so the
     * first live activity keeps this slot.
     */
    public static SugarActivity instance = null;
    protected Handler handler;
    /**
     * Written by onResume and onPause, and read by runOnGameThread and flushPendingTasks to decide
     * between running and queueing.
     */
    protected boolean resumed;
    /**
     * Tracks the latest window focus change. A task runs immediately only when both this flag and
     * resumed are true.
     */
    protected boolean focused;
    /**
     * When null, purchases report a failure, restores report finished at once, and price queries
     * return null.
     */
    protected BillingBase pluginBridge;
    private AdProvider adProvider;
    private SugarPlugin gameHelper;
    /**
     * Maps plugin ids to plugins. Registering an id that is already present replaces the earlier
     * plugin.
     */
    private SparseArray<SugarPlugin> pluginMap = new SparseArray<SugarPlugin>();
    /**
     * Tasks from runOnGameThread that arrived while the activity was paused or unfocused. They run
     * in the order they were added. Guarded by this activity, since the game thread adds to it.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<>();

    public abstract String getVersion();

    public abstract String getAdjustId();

    public abstract String getConfigValue(String name);

    public abstract int getIntConfig(String key);

    public abstract void scheduleNotification(int type, int delay, String title, String content, boolean repeat);

    /**
     * Goes straight to the GL thread and does not wait for resume or focus, unlike
     * runOnGameThread.
     */
    private void openUrl(final String url) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Sugar.openUrl(url);
            }
        });
    }

    /**
     * Synchronized with runOnGameThread, so no task can be added between posting the queue and
     * clearing it. Tasks are posted in the order they were added, and the list is cleared only
     * after every task has been handed to the GL thread.
     */
    private synchronized void flushPendingTasks() {
        if (!this.resumed || !this.focused) {
            return;
        }
        for (Runnable task : this.pendingTasks) {
            runOnGLThread(task);
        }
        this.pendingTasks.clear();
    }

    public abstract String getBuild();

    public abstract void cancelNotification(int type);

    public SugarPlugin getPlugin(int pluginId) {
        return this.pluginMap.get(pluginId);
    }

    public boolean isAdReady(int type) {
        return this.adProvider != null && this.adProvider.isAdReady(type);
    }

    public SugarPlugin getGameHelper() {
        return this.gameHelper;
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    public void grantGdprConsent() {
        if (this.adProvider != null) {
            this.adProvider.grantGdprConsent();
        }
    }

    public void hideBannerAd() {
        if (this.adProvider == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adProvider.hideBannerAd();
            }
        });
    }

    public boolean isBannerEnabled() {
        return this.adProvider != null && this.adProvider.isBannerEnabled();
    }

    public boolean isActivityResumed() {
        return this.resumed;
    }

    /**
     * Goes through runOnGameThread, so it waits in the queue while the activity is paused or
     * unfocused.
     */
    public void notifyIapRestoreFinish() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onIapRestoreFinish();
            }
        });
    }

    public void notifySignInFailed() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onSignInFailed();
            }
        });
    }

    public void rateApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent rateIntent = new Intent("android.intent.action.VIEW");
                // A market scheme URI for this package. If no app handles it, startActivity throws
                // and the exception is only logged.
                Uri itemUri = Uri.parse("market://details?id=" + instance.getPackageName());
                rateIntent.setData(itemUri);
                try {
                    instance.startActivity(rateIntent);
                } catch (Exception e) {
                    Log.e("Sugars", "startActivity", e);
                }
            }
        });
    }

    public void restorePurchases() {
        if (this.pluginBridge == null) {
            // Without a billing bridge, the game is told at once that the restore has finished, so
            // it does not wait for a result that will never come.
            notifyIapRestoreFinish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pluginBridge.queryPurchaseHistory();
                }
            });
        }
    }

    public void revokeGdprConsent() {
        if (this.adProvider != null) {
            this.adProvider.revokeGdprConsent();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every registered plugin receives every result and checks the request code itself.
        for (int i = 0; i < this.pluginMap.size(); i++) {
            SugarPlugin plugin = this.pluginMap.get(this.pluginMap.keyAt(i));
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.adProvider != null) {
            this.adProvider.onBackPressed(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (instance == null) {
            instance = this;
        }
        // Created on the main looper before the superclass's onCreate runs, so the handler exists
        // from that point on.
        this.handler = new Handler(Looper.getMainLooper());
        super.onCreate(savedInstanceState);
        // When this activity is not the task root, GL view setup is skipped and gameHelper stays
        // null.
        if (!isTaskRoot()) {
            return;
        }
        getGLSurfaceView().setMultipleTouchEnabled(false);
        getGLSurfaceView().setKeepScreenOn(true);
        this.gameHelper = new GameHelper(this);
    }

    @Override
    protected void onDestroy() {
        if (this.adProvider != null) {
            this.adProvider.onDestroy(this);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
        // Ends the whole process after teardown, so static state such as instance does not carry
        // into a later launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, runOnGameThread queues tasks until the activity is resumed and focused
        // again.
        this.resumed = false;
        if (this.adProvider != null) {
            this.adProvider.onPause(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.adProvider != null) {
            this.adProvider.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the flush, because flushPendingTasks returns early unless both
        // resumed and focused are true.
        this.resumed = true;
        if (this.adProvider != null) {
            this.adProvider.onResume(this);
        }
        flushPendingTasks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (this.adProvider != null) {
            this.adProvider.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        if (this.adProvider != null) {
            this.adProvider.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus makes new tasks queue. Gaining focus flushes the queue, which only runs if
        // the activity is also resumed.
        this.focused = hasFocus;
        if (hasFocus) {
            flushPendingTasks();
        }
    }

    public void showBannerAd() {
        if (this.adProvider == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adProvider.showBannerAd();
            }
        });
    }

    /**
     * Does nothing when the frame layout is null.
     */
    public void performHapticFeedback() {
        FrameLayout layout = getFrameLayout();
        if (layout != null) {
            layout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Asks the billing bridge for the price string of the given item message. Returns null without
     * a bridge.
     */
    public String queryPluginString(String message) {
        if (this.pluginBridge == null) {
            return null;
        }
        return this.pluginBridge.getPrice(message);
    }

    public void openUrlDelayed(final String url) {
        // Runs on the main thread 500 ms later, and openUrl then moves the call onto the GL
        // thread.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openUrl(url);
            }
        }, 500);
    }

    public void sendPluginMessage(final String message) {
        if (this.pluginBridge == null) {
            // Without a billing bridge, the purchase is reported as failed with code -1. The
            // result goes through the game-thread queue like a real result.
            notifyPayResult(message, false, -1);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pluginBridge.purchase(message);
                }
            });

        }
    }

    /**
     * Until a subclass calls this, the ad methods do nothing and the ad queries return false.
     */
    protected void setAdProvider(AdProvider adProvider) {
        this.adProvider = adProvider;
    }

    public void showAd(final int type) {
        if (this.adProvider == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adProvider.showAd(type);
            }
        });
    }

    public void registerPlugin(int key, SugarPlugin plugin) {
        this.pluginMap.put(key, plugin);
    }

    @SuppressLint("DefaultLocale")
    public String getAppNameAndVersion() {
        try {
            PackageManager pm = getPackageManager();
            String pn = getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(pn, 0);
            PackageInfo pi = pm.getPackageInfo(pn, 0);
            // Gives the label, then the version name, then the version code in parentheses, for
            // example "Game 1.2.3(45)". Returns an empty string if the package lookup fails.
            return String.format("%s %s(%d)", ai.loadLabel(pm), pi.versionName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            return "";
        }
    }

    public void notifyFacebookResult(final String id, final String name, final String url, final String imageFilePath) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onFacebookRsp(id, name, url, imageFilePath);
            }
        });
    }

    public void notifyPayResult(final String purchaseInfo, final boolean success, final int code) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.onPayResult(purchaseInfo, success, code);
            }
        });
    }

    public void setSubscriptionExpired(final String page, final boolean expired) {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Sugar.setSubscriptionExpired(page, expired);
            }
        });
    }

    /**
     * Runs the task on the GL thread if the activity is resumed and focused,
     * otherwise queues it until both are true.
     *
     * @param task the task to run on GL thread
     */
    public synchronized void runOnGameThread(Runnable task) {
        // For example, a pay result that arrives while the activity is paused is queued. It runs
        // on the GL thread once onResume and a focus gain have both happened.
        if (this.resumed && this.focused) {
            runOnGLThread(task);
        } else {
            this.pendingTasks.add(task);
        }
    }
}
