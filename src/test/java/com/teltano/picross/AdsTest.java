/*
 * Robolectric tests, set up by AppTestBase, that drive the ad code through Sugar's static calls,
 * the activity controller and impressions sent into MoPub's ImpressionsEmitter. They read the
 * outcome from the frame layout's banner children, from the log lines recorded under each
 * library's tag and from the requests GameServers received. The eCPM table is exercised both
 * through fetches, which GameServers can cut short, and through a fan_ecpm.json cache written
 * before launch with a chosen age.
 */
package com.teltano.picross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionsEmitter;
import com.teltano.ad.MoPubBannerManager;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.json.JSONObject;
import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import servers.example.GameServers;

public class AdsTest extends AppTestBase {
    private static final String INTERSTITIAL = "interstitial-XXXXXXXXXXXXXXXXXXX";
    /**
     * A cache payload keyed by country and then by ad unit; todaysCacheIsUsedWithoutFetching
     * recognises it by the fan-us placement in the revenue event.
     */
    private static final String FAN_US = "{\"US\":{\"" + INTERSTITIAL + "\":{\"placement\":\"fan-us\",\"ecpm\":12.5}}}";

    private MainActivity activity;

    private void launchAds() {
        activity = launch();
        idle();
    }

    /**
     * Children 1 and 2 of the frame layout are the two rotating banners.
     */
    private boolean visible(int banner) {
        return activity.getFrameLayout().getChildAt(banner).getVisibility() == View.VISIBLE;
    }

    private static void impression(double revenue, String format, String network, String country) throws Exception {
        // Builds MoPub impression JSON for the interstitial unit. The tests read the logs right
        // after sending, so they rely on the listeners having run by then.
        ImpressionsEmitter.send(INTERSTITIAL, ImpressionData.create(new JSONObject().put("publisher_revenue", revenue)
                .put("adunit_id", INTERSTITIAL).put("adunit_format", format).put("adgroup_type", "advanced_bidding_network")
                .put("network_name", network).put("network_placement_id", "undisclosed").put("country", country)));
    }

    /** Sends interstitial impressions from an undisclosed bidder in the US until done. */
    private static void impressionsUntil(BooleanSupplier done) {
        await(() -> {
            try {
                impression(0.001, "Fullscreen", "undisclosed", "US");
            } catch (Exception e) {
                // The supplier can't throw checked exceptions, so a failure surfaces as an
                // assertion error.
                throw new AssertionError(e);
            }
            return done.getAsBoolean();
        });
    }

    private static String lastRevenue() {
        List<String> lines = log("FirebaseAnalytics");
        // Keeps only revenue events; if none were logged, the get below throws.
        lines.removeIf(line -> !line.startsWith("Ad_Impression_Revenue"));
        return lines.get(lines.size() - 1);
    }

    private static long count(String event) {
        // The trailing space stops an event name from matching a longer name that starts with it.
        return log("FirebaseAnalytics").stream().filter(line -> line.startsWith(event + " ")).count();
    }

    private static void writeCache(long age, String data) throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("fan_ecpm.json", Context.MODE_PRIVATE)) {
            // ts is the write time minus age in milliseconds, so age 0 is fresh and 2 * 24 * 60 *
            // 60 * 1000 is two days old.
            out.write(("{\"ts\":" + (System.currentTimeMillis() - age) + ",\"data\":" + data + "}").getBytes());
        }
    }

    private static boolean fetched() {
        return GameServers.received().stream().anyMatch(line -> line.startsWith("GET /fan_cpm_"));
    }

    @Test
    public void bannersShowHideAndTakeTurnsWithKeywords() {
        launchAds();
        assertFalse(Sugar.isBannerEnabled());
        Sugar.showBannerAd();
        assertTrue(Sugar.isBannerEnabled());
        assertTrue(visible(1) && !visible(2));
        // Each 20 s of app time switches which single banner is visible.
        pass(20000);
        assertTrue(!visible(1) && visible(2));
        pass(20000);
        assertTrue(visible(1) && !visible(2));
        // A fresh install reports day 0 in the banner keywords.
        assertTrue(log("MoPub").contains("banner loaded banner-XXXXXXXXXXXXXXXXXXXXXXXXX keywords install_days:0,install_version:1.5.0"));
        // After banner 1 fails with no fill and banner 2 loads, only banner 2 shows.
        MoPubBannerManager.getInstance().onBannerFailed((MoPubView) activity.getFrameLayout().getChildAt(1), MoPubErrorCode.NO_FILL);
        ((MoPubView) activity.getFrameLayout().getChildAt(2)).loadAd();
        idle();
        assertTrue(!visible(1) && visible(2));
        Sugar.hideBannerAd();
        idle();
        assertFalse(Sugar.isBannerEnabled());
        assertTrue(!visible(1) && !visible(2));
    }

    @Test
    public void pauseHidesBothResumeShowsALoadedOneAndAnUnloadedOneWaits() {
        launchAds();
        Sugar.showBannerAd();
        controller.pause();
        // Pausing hides both banners even though the game still wants them.
        assertTrue(!visible(1) && !visible(2));
        controller.resume();
        // On resume only banner 2 shows, and 20 s later the rotation has still not moved to banner
        // 1.
        assertTrue(!visible(1) && visible(2));
        pass(20000);
        assertTrue(!visible(1) && visible(2));
    }

    @Test
    public void fullScreenAdsByType() {
        launchAds();
        assertTrue(Sugar.isAdReady(0));
        assertTrue(Sugar.isAdReady(1));
        Sugar.showAd(0);
        // Showing uses the ad up until the next load finishes.
        assertFalse(Sugar.isAdReady(0));
        Sugar.showAd(1);
        assertFalse(Sugar.isAdReady(1));
        assertTrue(log("MoPub").contains("interstitial shown " + INTERSTITIAL));
        assertTrue(log("MoPub").contains("rewarded ad shown rewarded-XXXXXXXXXXXXXXXXXXXXXXX"));
        idle();
        assertTrue(Sugar.isAdReady(0) && Sugar.isAdReady(1));
    }

    @Test
    public void gdprConsentReachesTheAdNetwork() {
        launchAds();
        Sugar.grantGdprConsent();
        assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
        Sugar.revokeGdprConsent();
        assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
    }

    @Test
    public void appOpenAdOnReturnToForegroundWhenTheGameAllows() {
        launchAds();
        ShadowSugar.openAdAllowed = false;
        // stop drops the started count to zero and restart starts the activity again, which
        // AdMobAppOpenAd treats as a return to the foreground; this first time the game refuses
        // the ad.
        controller.pause().stop().restart().resume();
        ShadowSugar.openAdAllowed = true;
        ShadowSugar.inLoadingScreen = true;
        controller.pause().stop().restart().resume();
        // Neither the refusal nor the loading screen lets an ad through.
        assertTrue(log("AdMob").isEmpty());
        ShadowSugar.inLoadingScreen = false;
        controller.pause().stop().restart().resume();
        // The third return adds exactly one AdMob log line; after idling, the fourth return adds a
        // second.
        assertEquals(1, log("AdMob").size());
        idle();
        controller.pause().stop().restart().resume();
        assertEquals(2, log("AdMob").size());
    }

    @Test
    public void impressionsReachAdjustAndFirebaseAndLtvEventsFireOncePerCrossing() throws Exception {
        // Maps the LTV event name to the Adjust token that appears in the event's log line.
        ShadowSugar.adjustEventTokens.put("AdLTV_OneDay_Top40Percent", "ltv40");
        launchAds();
        impression(0.15, "Banner", "Facebook", "US");
        assertTrue(log("Adjust").stream().anyMatch(line -> line.startsWith("ad revenue mopub {") && line.contains("\"publisher_revenue\":0.15")));
        assertTrue(lastRevenue().contains("value=0.15"));
        // The first 0.15 already crosses the Top40 step, which is sent to Adjust with its token
        // and the day's revenue.
        assertTrue(log("Adjust").contains("event token=ltv40 callback={Ad_User_Revenue=0.15}"));
        impression(0.1, "Banner", "Facebook", "US");
        impression(0.2, "Banner", "Facebook", "US");
        impression(0.1, "Banner", "Facebook", "US");
        // Running totals of 0.15, 0.25, 0.45 and 0.55 cross each of the four steps, and none fires
        // twice.
        for (int i = 1; i <= 4; i++) {
            assertEquals(1, count("AdLTV_OneDay_Top" + i + "0Percent"));
        }
        // Moving lastTime back a day starts a new day's total, and commit writes it before the
        // next impression is handled.
        activity.getSharedPreferences("ad_revenue", Context.MODE_PRIVATE).edit()
                .putLong("lastTime", System.currentTimeMillis() - 24 * 60 * 60 * 1000L).commit();
        impression(0.15, "Banner", "Facebook", "US");
        // The new day's 0.15 crosses Top40 again but not Top30, which shows that the total was
        // reset.
        assertEquals(2, count("AdLTV_OneDay_Top40Percent"));
        assertEquals(1, count("AdLTV_OneDay_Top30Percent"));
    }

    @Test
    public void fetchedEcpmOverridesUndisclosedBiddingOnly() throws Exception {
        launchAds();
        // Waits until the fetched table has been saved before sending any impressions.
        await(() -> activity.getFileStreamPath("fan_ecpm.json").exists());
        impression(0.001, "Fullscreen", "undisclosed", "US");
        // Only a fullscreen undisclosed bid from the US takes the table's revenue and placement;
        // the banner, FR and Facebook impressions keep their reported 0.001.
        assertTrue(lastRevenue().contains("value=0.0125") && lastRevenue().contains("network_name=FANBidding"));
        assertTrue(log("Adjust").stream().anyMatch(line -> line.contains("\"network_placement_id\":\"fan-interstitial-us\"")));
        impression(0.001, "Banner", "undisclosed", "US");
        assertTrue(lastRevenue().contains("value=0.001"));
        impression(0.001, "Fullscreen", "undisclosed", "FR");
        assertTrue(lastRevenue().contains("value=0.001"));
        impression(0.001, "Fullscreen", "Facebook", "US");
        assertTrue(lastRevenue().contains("value=0.001"));
    }

    @Test
    public void aFetchCutOffMidwayIsRetriedOnTheNextImpression() {
        GameServers.cutNextTable();
        launchAds();
        // After the first fetch is cut off, a second GET follows once impressions keep arriving.
        impressionsUntil(() -> GameServers.received().stream().filter(line -> line.startsWith("GET /fan_cpm_")).count() >= 2);
    }

    @Test
    public void todaysCacheIsUsedWithoutFetching() throws Exception {
        writeCache(0, FAN_US);
        launchAds();
        impressionsUntil(() -> lastRevenue().contains("network_placement_id=fan-us"));
        // Leaves time for any fetch to reach GameServers before asserting that none did.
        Thread.sleep(300);
        assertFalse(fetched());
    }

    @Test
    public void olderCacheIsRefetchedAndOneOverAWeekDropped() throws Exception {
        writeCache(2 * 24 * 60 * 60 * 1000L, FAN_US);
        launchAds();
        // The cache written here is about 100 bytes, so the next wait's threshold of 200 bytes
        // passes only once the fetched table has replaced it.
        await(AdsTest::fetched);
        // The refetched table is saved before the next launch.
        await(() -> activity.getFileStreamPath("fan_ecpm.json").length() > 200);
        closeApp();
        resetStandIns();
        // At eight days old, the cache is past a week and must not be applied.
        writeCache(8 * 24 * 60 * 60 * 1000L, FAN_US);
        String proxy = System.getProperty("https.proxyHost");
        System.clearProperty("https.proxyHost");
        try {
            launchAds();
            Thread.sleep(500);
            impression(0.001, "Fullscreen", "undisclosed", "US");
            // With https.proxyHost cleared for this launch, the reported 0.001 still standing
            // shows that the week-old cache was dropped rather than used.
            assertTrue(lastRevenue().contains("value=0.001"));
        } finally {
            System.setProperty("https.proxyHost", proxy);
        }
    }
}
