/*
 * Pairs a MoPub impression with the override, if any, that FanEcpmCache returns for it, looked up
 * once at construction. The getters and the JSON export prefer the override's values, so every
 * report of one impression agrees.
 */
package com.teltano.ad;

import com.mopub.network.ImpressionData;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionRevenueInfo {

    private ImpressionData impression;
    private JSONObject overrides;


    public ImpressionRevenueInfo(ImpressionData data) {
        this.impression = data;
        FanEcpmCache cache = FanEcpmCache.getInstance();
        // With no cache set up, overrides stays null and every getter falls back to the
        // impression.
        if (cache != null) {
            this.overrides = cache.getEcpmOverride(data);
        }
    }

    public JSONObject toJsonWithOverrides() {
        JSONObject info = impression.getJsonRepresentation();
        if (overrides != null) {
            try {
                // Override keys replace same-named keys in the impression's JSON; a JSONException
                // stops the copy, keeping the keys already put.
                Iterator<String> keys = overrides.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    info.put(key, overrides.get(key));
                }
            } catch (JSONException ignore) {
            }
        }
        return info;
    }

    public String getNetworkName() {
        if (overrides != null) {
            return overrides.optString("network_name");
        }
        return impression.getNetworkName();
    }

    public String getNetworkPlacementId() {
        if (overrides != null) {
            return overrides.optString("network_placement_id");
        }
        return impression.getNetworkPlacementId();
    }

    /**
     * Never returns null: a missing override value reads as 0, as does a null impression revenue.
     */
    public Double getPublisherRevenue() {
        if (overrides != null) {
            return overrides.optDouble("publisher_revenue", 0);
        }
        Double val = impression.getPublisherRevenue();
        return val != null ? val : 0;
    }
}
