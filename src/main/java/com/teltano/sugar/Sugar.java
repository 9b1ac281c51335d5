/*
 * Static bridge between the game's native code and the running SugarActivity. The native
 * declarations are implemented in a native library and carry results, such as sign-in failures and
 * purchase outcomes, back to it. The other methods forward requests to SugarActivity.instance, and
 * those that start activities or touch the UI are posted with runOnUiThread. Every method except
 * vibrate assumes instance is set. External links go through launchWithChooser, which keeps this
 * app's own activities out of the choice.
 */
package com.teltano.sugar;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import sdk.sugar.plugin.SugarPlugin;

public class Sugar {
    // Interface Methods

    public static native void onFacebookRsp(String id, String name, String url, String imageFilePath);
    /**
     * Calling a native method before its library is loaded throws UnsatisfiedLinkError.
     */
    public static native boolean canShowOpenAd();
    public static native boolean isAdEnabled();
    public static native boolean isInLoadingScreen();
    public static native void onSignInFailed();
    public static native void openUrl(String url);
    public static native long getFirstLaunchTime();
    public static native String getAdjustEventToken(String eventName);
    public static native String getInstallVersion();
    public static native String getUserToken();

    // IAP Callbacks

    static native void onPayResult(String productId, boolean success, int fromVersion);
    /**
     * These are package-private, so only classes in com.teltano.sugar can report purchase results.
     */
    static native void onIapRestoreFinish();
    static native void setSubscriptionExpired(String productId, boolean expired);

    // Internal Methods

    static void launchIntent(Intent intent) {
        // Used by openLink, openFbPage and sendFeedback.
        launchWithChooser(intent);
    }

    /**
     * Collects every activity outside this app that can handle the intent. If the system's
     * resolved default is one of them, the intent starts directly; otherwise a chooser lists them.
     * For example, two browsers with no default give a chooser with the first as target and the
     * second as an extra entry. Nothing starts when only this app matches or nothing resolves.
     */
    private static void launchWithChooser(Intent intent) {
        try {
            ArrayList<Intent> altIntents = new ArrayList<>();
            HashSet<String> altPackages = new HashSet<>();
            PackageManager pm = SugarActivity.instance.getPackageManager();

            for (ResolveInfo resInfo : pm.queryIntentActivities(intent, 0)) {
                if (!resInfo.activityInfo.packageName.equals(SugarActivity.instance.getPackageName())) {
                    Intent copy = new Intent(intent);
                    copy.setPackage(resInfo.activityInfo.packageName);
                    altPackages.add(resInfo.activityInfo.packageName);
                    altIntents.add(copy);
                }
            }

            ResolveInfo defInfo = pm.resolveActivity(intent, 0);

            if (defInfo != null && !altPackages.isEmpty()) {
                if (altPackages.contains(defInfo.activityInfo.packageName)) {
                    SugarActivity.instance.startActivity(intent);
                } else {
                    // Removing the first copy makes it the chooser target, so it is not listed
                    // again among the initial intents.
                    Intent chooser = Intent.createChooser(altIntents.remove(0), "");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, altIntents.toArray(new Parcelable[0]));
                    SugarActivity.instance.startActivity(chooser);
                }
            }
        } catch (Exception e) {
            Log.e("Sugars", "startActivity", e);
        }
    }

    // Useful Methods

    public static void cancelNotification(int id) {
        SugarActivity.instance.cancelNotification(id);
    }

    public static void exit() {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SugarActivity.instance.finish();
            }
        });
    }

    public static String getAdjustId() {
        return SugarActivity.instance.getAdjustId();
    }

    public static int getBannerHeight() {
        // The 59 dp value is converted by DeviceUtils and truncated by the int cast.
        return (int) DeviceUtils.dpToPx(SugarActivity.instance, 59.0F);
    }

    public static String getBuild() {
        return SugarActivity.instance.getBuild();
    }

    public static String getChannel() {
        PackageManager pkgManager = SugarActivity.instance.getPackageManager();

        try {
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(
                    SugarActivity.instance.getPackageName(),
                    PackageManager.GET_META_DATA);

            // Returns the channel meta-data value; the empty string comes back only when the
            // package lookup fails.
            return appInfo.metaData.getString("UMENG_CHANNEL");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getCountry() {
        // Region code of the default locale, which is empty when the locale has none.
        return Locale.getDefault().getCountry();
    }

    public static int getIntConfig(String key) {
        return SugarActivity.instance.getIntConfig(key);
    }

    public static String getModel() {
        return DeviceUtils.getDeviceName();
    }

    public static String getOsVersion() {
        // The API level as text, for example "30".
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getPackage() {
        return SugarActivity.instance.getPackageName();
    }

    public static String getPrice(String productId) {
        // The product's price text comes from the plugin string query keyed by product id.
        return SugarActivity.instance.queryPluginString(productId);
    }

    public static String getStringConfig(String key) {
        return SugarActivity.instance.getConfigValue(key);
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getVersion() {
        return SugarActivity.instance.getVersion();
    }

    public static void grantGdprConsent() {
        SugarActivity.instance.grantGdprConsent();
    }

    public static void hideBannerAd() {
        SugarActivity.instance.hideBannerAd();
    }

    public static boolean isAdReady(int type) {
        return SugarActivity.instance.isAdReady(type);
    }

    public static boolean isBannerEnabled() {
        return SugarActivity.instance.isBannerEnabled();
    }

    public static boolean isFacebookEnabled() {
        // Id 1 is where MainActivity registers FacebookHelper.
        return SugarActivity.instance.getPlugin(1) != null;
    }

    public static boolean isIapEnabled() {
        // Set only when MainActivity, as task root, installs PurchaseManager.
        return SugarActivity.instance.pluginBridge != null;
    }

    public static void openFbPage(String facebookId, String fbSuffix) {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pkgManager = SugarActivity.instance.getPackageManager();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("fb://page/" + facebookId));

                if (!pkgManager.queryIntentActivities(intent, 0).isEmpty()) {
                    launchIntent(intent);
                }
                else {
                    intent.setData(Uri.parse("https://www.facebook.com/" + fbSuffix));
                    launchIntent(intent);
                }
            }
        });
    }

    public static void openInstagram(String userId) {
        SugarActivity.instance.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://instagram.com/_u/" + userId));
            // Pinned to the Instagram app; if no such activity exists, the catch falls back to the
            // web profile through the chooser logic.
            intent.setPackage("com.instagram.android");

            try {
                SugarActivity.instance.startActivity(intent);

            } catch (ActivityNotFoundException anfe) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("http://instagram.com/" + userId));
                launchWithChooser(intent2);
            }
        });
    }

    public static void openLink(String url) {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The url is parsed as given; if nothing outside this app handles it, nothing
                // opens.
                intent.setData(Uri.parse(url));
                launchIntent(intent);
            }
        });
    }

    public static void pay(String productId) {
        SugarActivity.instance.sendPluginMessage(productId);
    }

    public static void rateApp() {
        SugarActivity.instance.rateApp();
    }

    /**
     * Returns null both on a read failure and when the entry is absent.
     */
    public static byte[] readZipEntry(String zipName, String entryName) {
        try {
            return AssetZipReader.readZipEntry(SugarActivity.instance, zipName, entryName);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void restorePurchase() {
        SugarActivity.instance.restorePurchases();
    }

    public static void revokeGdprConsent() {
        SugarActivity.instance.revokeGdprConsent();
    }

    public static void scheduleNotification(int id, int delay, String title, String msg, boolean isRepeat) {
        // delay is in seconds, since scheduleNotification in PicrossBaseActivity multiplies it by
        // 1000.
        SugarActivity.instance.scheduleNotification(id, delay, title, msg, isRepeat);
    }

    public static void sendFeedback() {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ACTION_SENDTO with a mailto URI limits handlers to email apps, and the subject
                // carries the app name and version.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:feedback@studio.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, SugarActivity.instance.getAppNameAndVersion());
                launchIntent(intent);
            }
        });
    }

    public static void share(int pluginID, String caption, String text, String link, String imagePath) {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SugarPlugin helper = SugarActivity.instance.getPlugin(pluginID);
                // Falls back to the game helper when no plugin is registered under pluginID; with
                // neither, the share is dropped.
                if (helper == null) {
                    helper = SugarActivity.instance.getGameHelper();
                }

                if (helper != null) {
                    helper.share(pluginID, caption, text, link, imagePath);
                }
            }
        });
    }

    public static void showAd(int type) {
        SugarActivity.instance.showAd(type);
    }

    public static void showBannerAd() {
        SugarActivity.instance.showBannerAd();
    }

    public static void signIn(int pluginId) {
        SugarActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SugarPlugin helper = SugarActivity.instance.getPlugin(pluginId);

                // A missing plugin is reported as a failed sign-in rather than ignored.
                if (helper != null) {
                    helper.signIn();
                }
                else {
                    SugarActivity.instance.notifySignInFailed();
                }
            }
        });
    }

    public static void vibrate() {
        SugarActivity activity = SugarActivity.instance;

        // This is the only method here that checks for a missing activity; without one the call
        // does nothing.
        if (activity != null) {
            activity.performHapticFeedback();
        }
    }
}
