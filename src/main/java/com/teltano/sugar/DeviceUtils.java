/*
 * Static helpers that read the app's label from the package manager, turn density-independent
 * pixels into screen pixels, and build a readable device name from the build manufacturer and
 * model strings. The device name goes through a word-capitalizing pass that upper-cases the first
 * letter of each whitespace-separated word.
 */
package com.teltano.sugar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public class DeviceUtils {
    /**
     * Returns the label the package manager resolves for this app's own package, or an empty
     * string if the package lookup throws NameNotFoundException.
     */
    public static CharSequence getAppLabel(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String pn = context.getPackageName();
            ApplicationInfo ai = pm.getApplicationInfo(pn, 0);
            return ai.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            return "";
        }
    }

    /**
     * Scales by the display's density factor, so at a density of 2.0 a value of 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getDeviceName() {
        final String MANUFACTURER = Build.MANUFACTURER;
        final String MODEL = Build.MODEL;
        // The startsWith check is case-sensitive. A model "acme x100 pro" with manufacturer "acme"
        // returns "Acme X100 Pro". A model "x100" with the same manufacturer returns "Acme x100",
        // because the model part is not capitalized.
        if (MODEL.startsWith(MANUFACTURER)) {
            return capitalizeWords(MODEL);
        } else {
            return capitalizeWords(MANUFACTURER) + " " + MODEL;
        }
    }

    /**
     * Null or empty input comes back unchanged. Only letters are upper-cased, so with "9abc" the
     * pending flag passes the digit and the result is "9Abc".
     */
    private static String capitalizeWords(String word) {
        if (TextUtils.isEmpty(word)) {
            return word;
        }

        boolean capitalizeNext = true;

        final char[] chars = word.toCharArray();

        final StringBuilder phrase = new StringBuilder();
        for (char c : chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

}
