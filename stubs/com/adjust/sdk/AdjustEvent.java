package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Adjust's event (see Adjust).
 */
public class AdjustEvent {
    private final String token;
    private Double revenue;
    private String currency;
    private String orderId;
    private final Map<String, String> callbackParameters = new LinkedHashMap<>();

    public AdjustEvent(String eventToken) {
        this.token = eventToken;
    }

    /**
     * Keeps any amount and currency unchecked; Adjust's SDK rejects a negative revenue or an empty
     * currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    @Override
    public String toString() {
        return "token=" + token
                + (revenue == null ? "" : " revenue=" + revenue + " " + currency)
                + (orderId == null ? "" : " order=" + orderId)
                + (callbackParameters.isEmpty() ? "" : " callback=" + callbackParameters);
    }
}
