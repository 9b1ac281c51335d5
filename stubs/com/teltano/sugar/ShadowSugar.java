package com.teltano.sugar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the native game behind Sugar's native methods: a Robolectric shadow, named in
 * robolectric.properties. It answers the game's questions as a player's game would (ads on, open
 * ad allowed, not loading, no user token, no Adjust event tokens, first launched and installed at
 * version 1.5.0 when reset), and records in order each call the app makes into the game.
 */
@Implements(Sugar.class)
public class ShadowSugar {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static boolean adEnabled;
    public static boolean openAdAllowed;
    public static boolean inLoadingScreen;
    public static String userToken;
    public static final Map<String, String> adjustEventTokens = new HashMap<>();
    public static long firstLaunchTime;
    public static String installVersion;

    static {
        reset();
    }

    public static void reset() {
        calls.clear();
        adEnabled = true;
        openAdAllowed = true;
        inLoadingScreen = false;
        userToken = "";
        adjustEventTokens.clear();
        firstLaunchTime = System.currentTimeMillis() / 1000;
        installVersion = "1.5.0";
    }

    private static void record(String name, Object... args) {
        calls.add(name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
    }

    @Implementation
    protected static void onFacebookRsp(String id, String name, String url, String imageFilePath) {
        record("onFacebookRsp", id, name, url, imageFilePath);
    }

    @Implementation
    protected static boolean canShowOpenAd() {
        return openAdAllowed;
    }

    @Implementation
    protected static boolean isAdEnabled() {
        return adEnabled;
    }

    @Implementation
    protected static boolean isInLoadingScreen() {
        return inLoadingScreen;
    }

    @Implementation
    protected static void onSignInFailed() {
        record("onSignInFailed");
    }

    @Implementation
    protected static void openUrl(String url) {
        record("openUrl", url);
    }

    @Implementation
    protected static long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    @Implementation
    protected static String getAdjustEventToken(String eventName) {
        return adjustEventTokens.get(eventName);
    }

    @Implementation
    protected static String getInstallVersion() {
        return installVersion;
    }

    @Implementation
    protected static String getUserToken() {
        return userToken;
    }

    @Implementation
    protected static void onPayResult(String productId, boolean success, int fromVersion) {
        record("onPayResult", productId, success, fromVersion);
    }

    @Implementation
    protected static void onIapRestoreFinish() {
        record("onIapRestoreFinish");
    }

    @Implementation
    protected static void setSubscriptionExpired(String productId, boolean expired) {
        record("setSubscriptionExpired", productId, expired);
    }
}
