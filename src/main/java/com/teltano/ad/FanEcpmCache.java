/*
 * Keeps a table of placement and cost-per-thousand values by country and ad unit, used to override
 * the revenue of impressions whose bidding network and placement are reported as undisclosed. init
 * creates the single instance, whose constructor queues loadCache on a one-thread executor.
 * loadCache restores the table from the app's private "fan_ecpm.json" file, and when it was not
 * fetched today, fetchRemote downloads a fresh one with OkHttp. getEcpmOverride reads the table on
 * the caller's thread and also triggers that daily fetch lazily. cacheJson and cacheTimestamp are
 * read and replaced under the instance lock, while the fetching flag guards against overlapping
 * requests.
 */
package com.teltano.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mopub.network.ImpressionData;
import com.teltano.sugar.AssetZipReader;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FanEcpmCache {
    /**
     * 604,800,000 ms; a stored table older than this is discarded outright rather than used until
     * a fetch succeeds.
     */
    private static final long CACHE_DURATION = 1000 * 60 * 60 * 24 * 7; // 1 tuần

    /**
     * Stays null until init runs, and getInstance returns it as is, so callers must handle null.
     */
    private static FanEcpmCache instance;

    private JSONObject cacheJson;
    private long cacheTimestamp;

    private Context context;

    /**
     * Set before a request is enqueued and cleared in both OkHttp callbacks; volatile because
     * those callbacks clear it on OkHttp's threads outside the lock.
     */
    private volatile boolean fetching;

    private ExecutorService executor;

    private FanEcpmCache(Context context) {
        this.context = context;
        // Loading runs off the calling thread, so getEcpmOverride may find an empty table right
        // after init.
        runAsync(this::loadCache);
    }

    public static FanEcpmCache getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Only the first call creates the instance; later contexts are ignored.
        if (instance != null) {
            return;
        }
        instance = new FanEcpmCache(context);
    }

    /**
     * Any read or parse failure, including a missing file, leaves ts at 0 and data null. That
     * state counts as stale, so a fetch follows. Data that a fetch already stored is newer and is
     * kept.
     */
    private synchronized void loadCache() {
        FileInputStream input = null;
        try {
            StringBuilder sb = new StringBuilder();
            input = context.openFileInput("fan_ecpm.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
            JSONObject json = new JSONObject(sb.toString());
            // optLong yields 0 for a missing or unreadable ts, which never beats the current
            // timestamp, so such a file is ignored.
            if (json.optLong("ts") > cacheTimestamp) {
                cacheTimestamp = json.optLong("ts");
                cacheJson = json.optJSONObject("data");
            }
        } catch (Exception ignore) {

        } finally {
            AssetZipReader.closeQuietly(input);
        }

        // 丢弃超过7天的缓存
        if (System.currentTimeMillis() - cacheTimestamp > CACHE_DURATION) {
            cacheTimestamp = 0;
            cacheJson = null;
        }
        // This and getEcpmOverride both check fetching under the instance lock, and fetchRemote
        // sets it before returning, so a second call cannot start another request meanwhile.
        if (!isSameDay(cacheTimestamp) && !fetching) {
            fetchRemote();
        }
    }

    private void saveCache() {
        FileOutputStream output = null;
        try {
            JSONObject json = new JSONObject();
            // The stored ts is the time of writing, which follows the fetch that set cacheJson, so
            // a restart later that UTC day finds a same-day table and skips the fetch.
            json.put("ts", System.currentTimeMillis());
            json.put("data", cacheJson);
            output = context.openFileOutput("fan_ecpm.json", Context.MODE_PRIVATE);
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AssetZipReader.closeQuietly(output);
        }
    }


    /**
     * True only when all four match: a non-Banner format, group type advanced_bidding_network, and
     * both network name and placement ID equal to undisclosed. Any other impression keeps its own
     * figures.
     */
    private boolean isFanBidding(ImpressionData impression) {
        if (impression == null) {
            return false;
        }
        String format = impression.getAdUnitFormat();
        if ("Banner".equals(format)) { // Banner就不忽略
            return false;
        }
        String type = impression.getAdGroupType();
        if (!"advanced_bidding_network".equals(type)) { // 不是Bidding，不忽略
            return false;
        }
        String name = impression.getNetworkName();
        if (!"undisclosed".equals(name)) {
            return false;
        }
        String id = impression.getNetworkPlacementId();
        if (!"undisclosed".equals(id)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null whenever any lookup step misses, and the caller then keeps the impression's own
     * values.
     */
    public synchronized JSONObject getEcpmOverride(ImpressionData impression) {
        if (!isFanBidding(impression)) {
            return null;
        }
        // A stale table still answers this call; the fetch is asynchronous, and only later lookups
        // see its result.
        if (!isSameDay(cacheTimestamp) && !fetching) {
            fetchRemote();
        }
        if (cacheJson == null) {
            return null;
        }
        String country = impression.getCountry();
        if (TextUtils.isEmpty(country)) {
            return null;
        }
        // The table nests the country string, then the ad unit ID, then an object with placement
        // and ecpm fields.
        JSONObject info = cacheJson.optJSONObject(country);
        if (info == null) {
            return null;
        }
        String unitId = impression.getAdUnitId();
        if (TextUtils.isEmpty(unitId)) {
            return null;
        }
        JSONObject data = info.optJSONObject(unitId);
        if (data == null) {
            return null;
        }
        String placementId = data.optString("placement");
        // optDouble gives NaN for a missing or non-numeric ecpm, which the next check rejects, as
        // it does an empty placement.
        double ecpm = data.optDouble("ecpm");
        if (TextUtils.isEmpty(placementId) || Double.isNaN(ecpm)) {
            return null;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("network_name", "FANBidding");
            result.put("network_placement_id", placementId);
            // Cost is per thousand impressions, so one impression earns a thousandth of it: an
            // ecpm of 2.5 gives 0.0025.
            result.put("publisher_revenue", ecpm / 1000.0);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    private void fetchRemote() {
        fetching = true;
        // A new client is built for each fetch; the request URL carries the package name, so each
        // app gets its own table.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        // 用包名做区分，方便区分多个应用的数据源
        builder.url(String.format("https://ads.example/fan_cpm_%s_android.json", context.getPackageName()));

        okHttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("FanEcpmCache", "onFailure", e);
                // A failed request leaves the timestamp as it was, so the first lookup after the
                // flag clears starts another fetch.
                fetching = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-success status is handled like a failure: the table and timestamp stay
                    // unchanged.
                    if (response.isSuccessful()) {
                        String responseData = response.body().string();
                        try {
                            // The whole response object becomes the table, replacing the old one
                            // rather than merging into it.
                            JSONObject json = new JSONObject(responseData);
                            // The table and its timestamp change together under the lock, so a
                            // lookup never pairs a new table with an old time.
                            synchronized (FanEcpmCache.this) {
                                cacheJson = json;
                                cacheTimestamp = System.currentTimeMillis();
                            }
                            // Writing the file is handed to the executor, queued behind any
                            // pending load.
                            runAsync(FanEcpmCache.this::saveCache);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Runs on every path, including a JSON error, so the flag is cleared once any
                    // response is handled.
                    response.close();
                    fetching = false;
                }
            }
        });
    }

    private boolean isSameDay(long timestamp) {
        // Same UTC-day test as in AdRevenueTracker: milliseconds divided by 86,400,000.
        long day1 = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
        long day2 = timestamp / (1000 * 60 * 60 * 24);
        return day1 == day2;
    }

    private void runAsync(Runnable runnable) {
        // Created on first use; its one thread runs loads and saves in the order submitted.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(runnable);
    }
}
