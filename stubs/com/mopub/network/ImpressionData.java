package com.mopub.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for MoPub's impression data (see MoPub): the fields of an impression given as JSON.
 */
public class ImpressionData {
    private final JSONObject json;

    private ImpressionData(JSONObject json) {
        this.json = json;
    }

    public static ImpressionData create(JSONObject json) {
        return new ImpressionData(json);
    }

    private String text(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public String getAppVersion() {
        return text("app_version");
    }

    public String getAdUnitId() {
        return text("adunit_id");
    }

    public String getAdUnitName() {
        return text("adunit_name");
    }

    public String getAdUnitFormat() {
        return text("adunit_format");
    }

    public String getImpressionId() {
        return text("id");
    }

    public String getCurrency() {
        return text("currency");
    }

    public Double getPublisherRevenue() {
        return json.isNull("publisher_revenue") ? null : json.optDouble("publisher_revenue");
    }

    public String getAdGroupId() {
        return text("adgroup_id");
    }

    public String getAdGroupName() {
        return text("adgroup_name");
    }

    public String getAdGroupType() {
        return text("adgroup_type");
    }

    public Integer getAdGroupPriority() {
        return json.isNull("adgroup_priority") ? null : json.optInt("adgroup_priority");
    }

    public String getCountry() {
        return text("country");
    }

    public String getPrecision() {
        return text("precision");
    }

    public String getNetworkName() {
        return text("network_name");
    }

    public String getNetworkPlacementId() {
        return text("network_placement_id");
    }

    /**
     * A copy, so that changing it leaves the impression as it was.
     */
    public JSONObject getJsonRepresentation() {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
