/*
 * Sets up the game's main activity. Only when it is the root of its task does it prepare Firebase
 * Remote Config, create an app-open ad if native code reports ads enabled, create the MoPub ad
 * provider, install PurchaseManager as the plugin bridge, register two plugins and retry pending
 * purchase reports. A second instance stacked in an existing task runs only the base setup. Config
 * lookups for the rest of the app read the Remote Config singleton directly.
 */
package com.teltano.picross;

import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.teltano.ad.AdMobAppOpenAd;
import com.teltano.ad.MoPubAdProvider;
import com.teltano.sugar.Sugar;

import app.iap.IapReporter;
import app.iap.PurchaseManager;
import app.sdk.plugins.ExtraPluginHelper;
import app.sdk.plugins.FacebookHelper;

import nonogram.logicpuzzles.picturecross.pixel.R;

public class MainActivity extends PicrossBaseActivity {
    private void initRemoteConfig() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        // A fetch within an hour of the last successful one is answered from the cached values.
        builder.setMinimumFetchIntervalInSeconds(3600L);
        config.setConfigSettingsAsync(builder.build());

        config.setDefaultsAsync(R.xml.remote_config_defaults);
        config.fetch();
        config.activate();
    }

    @Override
    public int getIntConfig(String key) {
        // getLong is narrowed by a cast, so a value beyond int range wraps; for example,
        // 4294967297 becomes 1.
        return (int) FirebaseRemoteConfig.getInstance().getLong(key);
    }

    @Override
    public String getConfigValue(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the config exists before any base-class startup code runs.
        if (isTaskRoot()) {
            initRemoteConfig();
        }

        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            return;
        }

        if (Sugar.isAdEnabled()) {
            new AdMobAppOpenAd(getApplication(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        this.handler.post(() -> this.setAdProvider(new MoPubAdProvider(MainActivity.this)));

        this.pluginBridge = new PurchaseManager(this);

        // Id 1 is the slot Sugar.isFacebookEnabled checks.
        registerPlugin(1, new FacebookHelper(this));
        registerPlugin(3, new ExtraPluginHelper(this));

        IapReporter.getInstance().retryPendingRequests();
    }

    @Override
    public String getAdjustId() {
        return Adjust.getAdid();
    }
}
