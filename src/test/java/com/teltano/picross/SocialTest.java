/*
 * Checks the Sugar bridge's outward social paths: sharing, Facebook sign-in with the profile
 * picture download, links, pages and profiles opened through other apps, feedback mail, store
 * rating and the WeChat entry activity. Package-manager entries installed in each test decide
 * which apps can resolve each intent. started and viewed read back the next activity the app asked
 * to start, unwrapping a chooser where one was used.
 */
package com.teltano.picross;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.facebook.Profile;
import com.teltano.sugar.BaseWXEntryActivity;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import sdk.sugar.plugin.SugarPlugin;
import servers.example.GameServers;

public class SocialTest extends AppTestBase {
    private MainActivity activity;

    private Intent started() {
        // The app posts its startActivity calls, so idle runs first. The result is null when
        // nothing was started, and each call consumes one entry.
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The URL of the started activity, through the chooser where one was shown. */
    private String viewed() {
        Intent intent = started();
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString() : intent.getDataString();
    }

    /** Installs a package's activity that views URLs of the scheme. */
    private void installViewer(String pkg, String scheme) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The app's own package gets priority 1, so it ranks first when both match.
        filter.setPriority(pkg.equals(activity.getPackageName()) ? 1 : 0);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void shareGoesToThePluginElseTheSystemShareSheet() {
        activity = launch();
        // Type 1 goes to a plugin's share dialog, seen in its log.
        Sugar.share(1, "Puzzle", "Solved it", "https://picross.example/p/1", "");
        idle();
        assertTrue(log("ShareDialog").contains("share https://picross.example/p/1 Solved it"));

        // Any other type starts ACTION_SEND inside a chooser. The text is the message and URL
        // joined by a space, and the image path becomes a file URI.
        Sugar.share(9, "Puzzle", "Solved it", "https://picross.example/p/1", "/data/shot.png");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Puzzle", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Solved it https://picross.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file:///data/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void signInReportsTheProfileOrFailure() throws Exception {
        activity = launch();
        assertTrue(Sugar.isFacebookEnabled());
        // With no current profile, every sign-in type fails, including the unknown 9.
        Sugar.signIn(1);
        Sugar.signIn(3);
        Sugar.signIn(9);
        idle();
        assertEquals("[onSignInFailed(), onSignInFailed(), onSignInFailed()]", ShadowSugar.calls.toString());
        ShadowSugar.calls.clear();
        // With a profile, sign-in answers with id, name, link and the path of a 200 by 200 picture
        // fetched from the game servers into the cache dir.
        Profile.setCurrentProfile(new Profile("42", "Ann", Uri.parse("https://facebook.example/ann")));
        Sugar.signIn(1);
        await(() -> !ShadowSugar.calls.isEmpty());
        String call = ShadowSugar.calls.get(0);
        String prefix = "onFacebookRsp(42, Ann, https://facebook.example/ann, ";
        assertTrue(call, call.startsWith(prefix));
        // The picture path is the last argument, found by dropping the prefix and the closing
        // parenthesis.
        File picture = new File(call.substring(prefix.length(), call.length() - 1));
        assertEquals(activity.getCacheDir(), picture.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/profile_picture.png")), Files.readAllBytes(picture.toPath()));
        assertTrue(GameServers.received().contains("GET /42/picture?width=200&height=200"));

        ShadowSugar.calls.clear();
        String proxy = System.getProperty("https.proxyHost");
        // If the picture cannot be fetched, the answer still arrives, with an empty path.
        System.clearProperty("https.proxyHost");
        try {
            Sugar.signIn(1);
            await(() -> !ShadowSugar.calls.isEmpty());
        } finally {
            System.setProperty("https.proxyHost", proxy);
        }
        // The sleep and idle give a late second call time to arrive, so the equality shows only
        // one answer was made.
        Thread.sleep(100);
        idle();
        assertEquals("[onFacebookRsp(42, Ann, https://facebook.example/ann, )]", ShadowSugar.calls.toString());
    }

    @Test
    public void linksOpenOnlyThroughOtherPackages() {
        activity = launch();
        installViewer(activity.getPackageName(), "https");
        Sugar.openLink("https://picross.example/help");
        // A viewer in the app's own package alone is not used, so nothing is started.
        assertNull(started());
        installViewer("com.example.browser", "https");
        Sugar.openLink("https://picross.example/help");
        // Once another package resolves, a chooser is started with the link bound to that package.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.browser", link.getPackage());
        assertEquals("https://picross.example/help", link.getDataString());

        Sugar.openFbPage("123", "picross");
        // Without an fb viewer the page opens on the web. Once one is installed, the fb page URI
        // with the id is used.
        assertEquals("https://www.facebook.com/picross", viewed());
        installViewer("com.example.fb", "fb");
        Sugar.openFbPage("123", "picross");
        assertEquals("fb://page/123", viewed());

        // From here, starting an unresolvable activity throws, so the instagram paths must start
        // only intents some package resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        installViewer("com.example.browser", "http");
        Sugar.openInstagram("picross");
        assertEquals("http://instagram.com/picross", viewed());
        installViewer("com.instagram.android", "https");
        Sugar.openInstagram("picross");
        // With the instagram package installed, the intent is bound to it and uses the _u path.
        Intent app = started();
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals("https://instagram.com/_u/picross", app.getDataString());
    }

    @Test
    public void feedbackMailAndRating() {
        activity = launch();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, filter);
        Sugar.sendFeedback();
        Intent feedback = started();
        assertEquals("mailto:feedback@studio.example", feedback.getDataString());
        // The subject is the app name with version and build in parentheses.
        assertEquals("Picross 1.5.0(80)", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Sugar.rateApp();
        assertEquals("market://details?id=nonogram.logicpuzzles.picturecross.pixel", started().getDataString());
    }

    @Test
    public void weChatEntryHandsItsIntentToThePluginAt12AndFinishes() {
        activity = launch();
        Intent intent = new Intent("wechat.RESP");
        // With no plugin at 12, the entry activity still finishes.
        assertTrue(Robolectric.buildActivity(BaseWXEntryActivity.class, intent).create().get().isFinishing());
        List<Intent> handled = new ArrayList<>();
        activity.registerPlugin(12, new SugarPlugin(activity) {
            @Override
            public void handleIntent(Intent received) {
                handled.add(received);
            }
        });
        // Once plugin 12 exists, it gets the entry's intent before the activity finishes.
        assertTrue(Robolectric.buildActivity(BaseWXEntryActivity.class, intent).create().get().isFinishing());
        assertEquals("wechat.RESP", handled.get(0).getAction());
    }
}
