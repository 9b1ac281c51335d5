package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the MoPub ad network's SDK (an ad service, not rebuilt): it starts at once, keeps
 * the consent state, and writes the lifecycle it is told of to the log.
 */
public class MoPub {
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static void initializeSdk(Context context, String adUnitId, Runnable onInitialized) {
        Log.i("MoPub", "initialized with " + adUnitId);
        // No SDK starts: the callback is only posted to the main thread, unlike MoPub, which
        // initializes in the background first.
        new Handler(Looper.getMainLooper()).post(onInitialized);
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    private static void lifecycle(String event, Activity activity) {
        // Lifecycle calls are only logged here; MoPub passes them on to its ad adapters.
        Log.i("MoPub", event + " " + activity.getClass().getSimpleName());
    }

    public static void onStart(Activity activity) {
        lifecycle("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        lifecycle("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        lifecycle("onResume", activity);
    }

    public static void onPause(Activity activity) {
        lifecycle("onPause", activity);
    }

    public static void onStop(Activity activity) {
        lifecycle("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        lifecycle("onDestroy", activity);
    }

    public static void onBackPressed(Activity activity) {
        lifecycle("onBackPressed", activity);
    }
}
