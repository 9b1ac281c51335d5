/*
 * Builds the banner keyword string from the install age and the install version that Sugar
 * reports, served from a lazily created shared instance.
 */
package com.teltano.ad;

import com.teltano.sugar.Sugar;

/**
 * Targeting keywords for the banners, from what the game knows of the player's install.
 */
public class AdConfigManager {
    private static AdConfigManager instance;

    public static AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    /**
     * For example "install_days:3,install_version:1.4.0". The first launch time is in seconds;
     * days count whole days since then.
     */
    public String getKeywords(String adUnitId) {
        // Integer division truncates, so 3.5 days after the first launch gives 3; a first launch
        // time ahead of the clock gives a negative count, which Math.max turns into 0.
        long days = (System.currentTimeMillis() / 1000 - Sugar.getFirstLaunchTime()) / (60 * 60 * 24);
        return "install_days:" + Math.max(days, 0) + ",install_version:" + Sugar.getInstallVersion();
    }
}
