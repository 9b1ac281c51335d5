package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config (not served here). There is no config server, so a fetch
 * brings nothing and the defaults read from the app's XML are the active values.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /**
     * Sets the defaults from an XML resource: entries of a key and a value in a defaultsMap.
     */
    public void setDefaultsAsync(int resourceId) {
        // Defaults are read at once on the calling thread and nothing is returned, unlike
        // Firebase, which sets them asynchronously and returns a Task.
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText().trim());
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "defaults", e);
        }
    }

    /**
     * Fetches; with no config server nothing arrives.
     */
    public void fetch() {
        // Nothing is fetched and the interval is only logged, unlike Firebase, whose fetch
        // downloads the server's values and returns a Task.
        Log.i("FirebaseRemoteConfig", "fetch: no config server, minimum interval "
                + settings.minimumFetchIntervalInSeconds + " s");
    }

    /**
     * Activates what the last fetch brought: nothing.
     */
    public void activate() {
    }

    /**
     * The key's value as a long; 0 when absent or not a whole number.
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
