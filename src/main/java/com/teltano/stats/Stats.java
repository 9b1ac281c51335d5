/*
 * Sends named analytics events to Firebase Analytics and Facebook App Events, with separate Adjust
 * and Facebook-only variants. Parameters may come as a Bundle or as a JSON object string, which is
 * converted to a Bundle first. Both sinks need the PicrossApp instance, and while it is null their
 * events are dropped.
 */
package com.teltano.stats;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.teltano.picross.PicrossApp;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
    /**
     * Created on first use and then reused; stays null until the app instance exists.
     */
    private static AppEventsLogger facebookLogger;

    private static void logFacebookEvent(String name, Bundle params) {
        if (facebookLogger == null) {
            Application app = PicrossApp.getInstance();
            if (app == null) {
                return;
            }

            facebookLogger = AppEventsLogger.newLogger(app);
        }

        // Only the Facebook copy is renamed; Firebase still receives the original name, such as
        // Level_clear_15.
        if ("Tutorial_finish".equals(name)) {
            name = "fb_mobile_tutorial_completion";

        } else if ("Level_clear_15".equals(name)) {
            name = "fb_mobile_level_achieved";

        } else if ("First_day_long_time".equals(name)) {
            name = "fb_mobile_achievement_unlocked";
        }

        facebookLogger.logEvent(name, params);
    }

    private static void logFirebaseEvent(String name, Bundle params) {
        Application app = PicrossApp.getInstance();
        if (app == null) {
            return;
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        analytics.logEvent(name, params);
    }

    public static void onAdjustEvent(String name) {
        AdjustEvent event = new AdjustEvent(name);
        Adjust.trackEvent(event);
    }

    public static void onEvent(String name) {
        onEvent(name, (Bundle) null);
    }

    public static void onFbEvent(String name) {
        logFacebookEvent(name, null);
    }

    /**
     * Numbers become doubles and other values become their string form, with empty strings
     * dropped. For example, {"level":3,"mode":"daily","tag":""} gives level=3.0 and mode=daily. If
     * the text does not parse, params stays null and the event is logged without parameters.
     */
    public static void onEvent(String name, String paramJson) {
        Bundle params = null;

        if (!TextUtils.isEmpty(paramJson)) {
            try {
                JSONObject json = new JSONObject(paramJson);
                params = new Bundle();

                Iterator<String> keys = json.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.opt(key);

                    if (value instanceof Number) {
                        params.putDouble(key, ((Number) value).doubleValue());

                    } else {
                        String strValue = json.optString(key);
                        if (!TextUtils.isEmpty(strValue)) {
                            params.putString(key, strValue);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        onEvent(name, params);
    }

    /**
     * Errors from either sink are logged and swallowed, and a Firebase failure also skips the
     * Facebook call.
     */
    public static void onEvent(String name, Bundle params) {
        try {
            logFirebaseEvent(name, params);
            logFacebookEvent(name, params);

        } catch (Exception ex) {
            Log.e("Stats", "onEvent error", ex);
        }
    }
}
