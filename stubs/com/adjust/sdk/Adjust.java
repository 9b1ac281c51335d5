package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for Adjust's ad-measurement SDK (its servers and Google Play services are not here):
 * events and ad revenue are written to the log. The device ids that those services hand out are
 * none until setIds sets them.
 */
public class Adjust {
    private static String adid;
    private static String googleAdId;

    public static void setIds(String adjustId, String gpsAdid) {
        adid = adjustId;
        googleAdId = gpsAdid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event);
    }

    public static void trackAdRevenue(String source, JSONObject payload) {
        Log.i("Adjust", "ad revenue " + source + " " + payload);
    }

    public static String getAdid() {
        return adid;
    }

    /**
     * Answers on the main thread, as Adjust's SDK does.
     */
    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        // The context is ignored and Play services are not asked; the answer is whatever setIds
        // last stored.
        String id = googleAdId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onGoogleAdIdRead(id));
    }
}
