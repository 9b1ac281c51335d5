/*
 * Reports each ad impression's revenue to Adjust and Firebase Analytics, and keeps a running
 * per-day revenue total that fires one-time milestone events. onImpression wraps the impression in
 * ImpressionRevenueInfo, which may replace the network name, placement and revenue with values
 * from FanEcpmCache, so both reports use the same adjusted figures. trackRevenue then adds that
 * revenue, as integer millionths, to a total kept in the "ad_revenue" preferences. It sends the
 * milestone event for each threshold the addition crosses. The constructor initializes the
 * FanEcpmCache singleton that ImpressionRevenueInfo consults.
 */
package com.teltano.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.network.ImpressionData;
import com.mopub.network.ImpressionListener;
import com.teltano.sugar.Sugar;

public class AdRevenueTracker implements ImpressionListener {
    private static void logDebug(String content) {
    }

    private Context context;

    /**
     * Parallel arrays indexed by milestone level: the event name, the remote config key holding
     * its threshold and the fallback threshold all share one index, so their order and lengths
     * must stay aligned.
     */
    private static final String[] ltvEventNames = {
            "AdLTV_OneDay_Top10Percent",
            "AdLTV_OneDay_Top20Percent",
            "AdLTV_OneDay_Top30Percent",
            "AdLTV_OneDay_Top40Percent"
    };

    private static final String[] ltvRemoteKeys = {
            "s_ad_top10percent",
            "s_ad_top20percent",
            "s_ad_top30percent",
            "s_ad_top40percent"
    };


    private static final double[] ltvDefaults = {0.4, 0.3, 0.2, 0.1};

    public AdRevenueTracker(Context context) {
        this.context = context;
        // Creates the shared cost cache only once; later trackers reuse the first instance and its
        // context, since init returns early when one exists.
        FanEcpmCache.init(context);
    }

    @Override
    public void onImpression(String adUnitId, ImpressionData impressionData) {
        // A null impression is dropped before anything is reported or added to the daily total.
        if (impressionData == null) {
            logDebug("onImpression => null");
            return;
        }

        // ImpressionRevenueInfo处理了FAN的异常数据
        ImpressionRevenueInfo info = new ImpressionRevenueInfo(impressionData);

        // adjust 回传
        Adjust.trackAdRevenue("mopub", info.toJsonWithOverrides());

        // google firebase 回传
        Bundle data = new Bundle();
        data.putString("app_version", impressionData.getAppVersion());
        data.putString("adunit_id", impressionData.getAdUnitId()); //       广告单元ID
        data.putString("adunit_name", impressionData.getAdUnitName()); //       广告单元名称
        data.putString("adunit_format", impressionData.getAdUnitFormat()); //     广告单元格式
        data.putString("id", impressionData.getImpressionId()); //       impressionId
        data.putString("currency", impressionData.getCurrency()); //       交易货币(USD)
        // Uses the possibly overridden revenue, not the raw impression value, so it matches what
        // Adjust and the daily total receive.
        data.putDouble("value", info.getPublisherRevenue()); //       收益
        data.putString("adgroup_id", impressionData.getAdGroupId()); //       广告分组ID
        data.putString("adgroup_name", impressionData.getAdGroupName()); //     获取广告的分组名称，即“Ads On MoPub”等。
        data.putString("adgroup_type", impressionData.getAdGroupType());
        // The priority is a boxed Integer; a null would throw on unboxing, so 0 is stored instead.
        data.putInt("adgroup_priority", impressionData.getAdGroupPriority() != null ? impressionData.getAdGroupPriority() : 0);
        data.putString("country", impressionData.getCountry()); //       国家
        data.putString("precision", impressionData.getPrecision()); //        精度
        // 下层网络信息
        data.putString("network_name", info.getNetworkName()); //       网络名称
        data.putString("network_placement_id", info.getNetworkPlacementId()); //   ID
        FirebaseAnalytics.getInstance(context).logEvent("Ad_Impression_Revenue", data);

        // Runs after both per-impression reports, so milestone events for this impression follow
        // its revenue events.
        trackRevenue(info);
    }


    private void trackRevenue(ImpressionRevenueInfo info) {

        Double priceValue = info.getPublisherRevenue();
        // Zero or negative revenue leaves the total and its timestamp untouched, so it cannot
        // start a new day's total either.
        if (priceValue == null || priceValue <= 0) {
            return;
        }
        // Revenue is kept in millionths and truncated by the cast: 0.5 becomes 500000, and
        // anything below 0.000001 adds nothing.
        long increment = (long) (priceValue * 1000000.0d);
        logDebug("revenue +" + increment / 1000000.0d);

        // A total saved on an earlier day reads as 0, so the first impression of a new day starts
        // from this increment alone; saving then stamps the new day.
        long oldRevenue = getDailyRevenue();
        long revenue = oldRevenue + increment;
        saveRevenue(revenue);
        logDebug("revenue => " + revenue / 1000000.0d);

        // 如果没有上传过广告收益，则将广告收益上传
        for (int i = 0; i < ltvEventNames.length; i++) {
            long threshold = getThreshold(i);
            // A milestone fires only on the impression whose addition crosses it: with the first
            // level's default of 0.4, that is 400000, going from 390000 to 410000 sends it, while
            // later impressions already start above it. One large increment can cross, and send,
            // several levels at once.
            if (oldRevenue < threshold && revenue >= threshold) {
                sendReport(ltvEventNames[i], revenue);
            }
        }
    }

    /**
     * A missing timestamp of 0 falls on the epoch's first day, so a fresh install reads 0.
     */
    private long getDailyRevenue() {
        SharedPreferences prefs = getPrefs();
        long lastTime = prefs.getLong("lastTime", 0);
        if (!isSameDay(lastTime)) {
            return 0;
        }
        return prefs.getLong("lastValue", 0);
    }

    /**
     * Every save stamps the current time, which keeps the total valid for the rest of that day;
     * apply writes asynchronously.
     */
    private void saveRevenue(long revenue) {
        SharedPreferences prefs = getPrefs();
        prefs.edit()
                .putLong("lastTime", System.currentTimeMillis())
                .putLong("lastValue", revenue)
                .apply();
    }

    /**
     * Reports the running total, not the increment, converted back from millionths. The Adjust
     * copy is sent only when Sugar returns a nonempty token for this event name.
     */
    private void sendReport(String eventName, long revenue) {
        logDebug("send report:" + eventName + " value=" + revenue / 1000000d);
        Bundle bundle = new Bundle();
        bundle.putDouble("Ad_User_Revenue", revenue / 1000000d);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
        String token = Sugar.getAdjustEventToken(eventName);
        if (!TextUtils.isEmpty(token)) {
            AdjustEvent event = new AdjustEvent(token);
            event.addCallbackParameter("Ad_User_Revenue", "" + (revenue / 1000000d));
            Adjust.trackEvent(event);
        }
    }

    /**
     * Out-of-range levels get Long.MAX_VALUE, a threshold no total can reach. A config value of
     * zero or below, which Remote Config returns for a key with no value, falls back to the
     * default: 0.3 becomes 300000.
     */
    private long getThreshold(int level) {
        if (level < 0 || level >= ltvRemoteKeys.length) {
            return Long.MAX_VALUE;
        }
        String key = ltvRemoteKeys[level];
        double value = FirebaseRemoteConfig.getInstance().getDouble(key);
        if (value <= 0.0) {
            value = ltvDefaults[level];
        }
        return (long) (value * 1000000.0);
    }

    private boolean isSameDay(long time) {
        // Days are whole multiples of 86,400,000 ms since the epoch, so the total resets at UTC
        // midnight, not local midnight.
        long day1 = time / (1000 * 60 * 60 * 24);
        long day2 = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        return day1 == day2;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("ad_revenue", Context.MODE_PRIVATE);
    }
}
