/*
 * Checks what MainActivity and the Sugar bridge do once launched: which plugins, billing and ads a
 * root launch sets up, how notification links are logged and passed to the game after a delay, and
 * how calls to the game are held until the activity is both resumed and focused. It also covers
 * device and app facts, zip assets, haptics, exit, activity results reaching plugins, and
 * lifecycle events reaching the ads layer. The last test checks that the IOIface binder proxies
 * write their transactions and that the stubs dispatch them. Every test starts from
 * AppTestBase.launch and reads what the game received from ShadowSugar.calls.
 */
package com.teltano.picross;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.view.HapticFeedbackConstants;

import com.adjust.sdk.Adjust;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.Sugar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.zaldanor.ipc.IOIfaceNotifier;
import app.zaldanor.ipc.IOIfaceService;
import sdk.sugar.plugin.SugarPlugin;

public class LaunchTest extends AppTestBase {
    @Test
    public void rootLaunchSetsUpConfigBillingPluginsAndAds() {
        MainActivity activity = launch();
        // A root launch registers plugins under ids 1 and 3. In the non-root case below, id 1 is
        // null.
        assertNotNull(activity.getPlugin(1));
        assertNotNull(activity.getPlugin(3));
        assertNotNull(activity.getGameHelper());
        assertTrue(Sugar.isIapEnabled());
        // The same key reads as the string "0.4" here, while getIntConfig returns 0 for it in
        // deviceAndAppFacts.
        assertEquals("0.4", Sugar.getStringConfig("s_ad_top10percent"));
        Sugar.showBannerAd();
        // showBannerAd posts its work, so idle must run before the banner flag is read.
        idle();
        assertTrue(Sugar.isBannerEnabled());
    }

    @Test
    public void secondInstanceAboveTheRootSkipsSetUp() {
        MainActivity root = launch();
        // Built but not yet set up, so setIsTaskRoot(false) takes effect before onCreate reads it.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        // The non-root instance skips plugin and game-helper set-up. Facebook stays enabled, and
        // SugarActivity.instance still points at the root, so the second create does not replace
        // it.
        assertNull(second.get().getPlugin(1));
        assertNull(second.get().getGameHelper());
        assertTrue(Sugar.isFacebookEnabled());
        assertEquals(root, com.teltano.sugar.SugarActivity.instance);
    }

    @Test
    public void notificationLinkReachesTheGameAfterHalfASecond() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("picross://notification/2")));
        // The click event is logged during launch, before any delay.
        assertTrue(log("FirebaseAnalytics").contains("Notification_push_daily_click"));
        // The link reaches the game through a 500 ms delayed post: nothing at 400 ms, openUrl at
        // 500 ms.
        pass(400);
        assertTrue(ShadowSugar.calls.isEmpty());
        pass(100);
        assertEquals("[openUrl(picross://notification/2)]", ShadowSugar.calls.toString());

        // On a running activity, the "page" extra is passed instead of the https data, and
        // extra_type 1 picks the gem_full click event.
        controller.newIntent(new Intent().putExtra("page", "level/5").putExtra("extra_type", 1)
                .setData(Uri.parse("https://picross.example/x")));
        pass(500);
        assertTrue(log("FirebaseAnalytics").contains("Notification_gem_full_click"));
        assertEquals("openUrl(level/5)", ShadowSugar.calls.get(1));
    }

    @Test
    public void notificationTypeComesFromPicrossDataElseTheExtra() {
        // A picross scheme in any case, with a numeric last segment, gives the type. Otherwise
        // extra_type is used, and with neither the type is 0.
        assertEquals(7, NotificationHelper.getNotificationType(new Intent().setData(Uri.parse("PICROSS://notification/7"))));
        assertEquals(4, NotificationHelper.getNotificationType(new Intent().setData(Uri.parse("https://x.example/7")).putExtra("extra_type", 4)));
        // The segment "x" is not numeric, so the type falls back to extra_type, giving 3.
        assertEquals(3, NotificationHelper.getNotificationType(new Intent().setData(Uri.parse("picross://notification/x")).putExtra("extra_type", 3)));
        assertEquals(0, NotificationHelper.getNotificationType(new Intent()));
        assertEquals("Notification_click_5", NotificationHelper.getClickEventName(5));
        assertEquals("Notification_show_5", NotificationHelper.getShowEventName(5));
    }

    @Test
    public void gameThreadCallsWaitForResumeAndFocusThenRunInOrder() {
        MainActivity activity = launch();
        // After pause, calls bound for the game are held, not delivered.
        controller.pause();
        activity.notifySignInFailed();
        activity.notifyIapRestoreFinish();
        idle();
        assertTrue(ShadowSugar.calls.isEmpty());
        // Resumed without focus, they are still held. Only when focus returns do both run, in the
        // order they were made.
        controller.windowFocusChanged(false).resume();
        idle();
        assertTrue(ShadowSugar.calls.isEmpty());
        controller.windowFocusChanged(true);
        idle();
        assertEquals("[onSignInFailed(), onIapRestoreFinish()]", ShadowSugar.calls.toString());
        ShadowSugar.calls.clear();
        // A second thread sends 50000 calls while the main thread flips focus. The exact count
        // afterwards shows none are lost or doubled when holding and releasing race with focus
        // changes.
        Thread game = new Thread(() -> {
            for (int i = 0; i < 50000; i++) {
                activity.notifyIapRestoreFinish();
            }
        });
        game.start();
        while (game.isAlive()) {
            activity.onWindowFocusChanged(false);
            activity.onWindowFocusChanged(true);
        }
        // Delivers whatever was still held when the game thread ended.
        idle();
        assertEquals(50000, ShadowSugar.calls.size());
    }

    @Test
    public void deviceAndAppFacts() {
        MainActivity activity = launch();
        assertEquals(Locale.getDefault().getCountry(), Sugar.getCountry());
        assertFalse(Sugar.getModel().isEmpty());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), Sugar.getOsVersion());
        assertEquals("nonogram.logicpuzzles.picturecross.pixel", Sugar.getPackage());
        assertEquals(TimeZone.getDefault().getID(), Sugar.getTimeZone());
        assertEquals("1.5.0", Sugar.getVersion());
        assertEquals("80", Sugar.getBuild());
        assertEquals("google", Sugar.getChannel());
        // Null because @Before cleared the Adjust ids. The value comes from Adjust.setIds.
        assertNull(Sugar.getAdjustId());
        Adjust.setIds("adid-1", "gps-1");
        assertEquals("adid-1", Sugar.getAdjustId());
        // Banner height is 59 dp in pixels, truncated. For example, density 1.5 gives 88.
        assertEquals((int) (59 * activity.getResources().getDisplayMetrics().density), Sugar.getBannerHeight());
        assertEquals(0, Sugar.getIntConfig("s_ad_top10percent"));
        // A missing config key gives an empty string, not null.
        assertEquals("", Sugar.getStringConfig("absent"));
    }

    @Test
    public void readZipEntryFromAssets() {
        launch();
        assertArrayEquals("1.5.0\n".getBytes(), Sugar.readZipEntry("game.zip", "version.txt"));
        // A missing entry and a missing archive both give null, not an exception.
        assertNull(Sugar.readZipEntry("game.zip", "absent.txt"));
        assertNull(Sugar.readZipEntry("absent.zip", "version.txt"));
    }

    @Test
    public void vibrateAndExit() {
        MainActivity activity = launch();
        Sugar.vibrate();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(activity.getFrameLayout()).lastHapticFeedbackPerformed());
        Sugar.exit();
        // exit posts its finish, so isFinishing is true only after idle.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityResultsReachEveryPluginAndLifecycleReachesAds() {
        MainActivity activity = launch();
        List<Integer> seen = new ArrayList<>();
        // Registered after launch, under id 7, this plugin still receives the result. Results
        // therefore go to every registered plugin, not only the built-in ones.
        activity.registerPlugin(7, new SugarPlugin(activity) {
            @Override
            public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
                seen.add(requestCode);
            }
        });
        // With a current profile, the login result leads to an onFacebookRsp call made off the
        // main thread, hence await.
        Profile.setCurrentProfile(new Profile("42", "Ann", null));
        shadowOf(activity).callOnActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK, null);
        idle();
        assertEquals("[" + LoginManager.REQUEST_CODE + "]", seen.toString());
        await(() -> !ShadowSugar.calls.isEmpty());
        assertEquals("onFacebookRsp", ShadowSugar.calls.get(0).substring(0, 13));

        // Back presses and pause reach the ads layer, seen through its log tag.
        activity.onBackPressed();
        assertTrue(log("MoPub").contains("onBackPressed MainActivity"));
        controller.pause();
        assertTrue(log("MoPub").contains("onPause MainActivity"));
    }

    @Test
    public void binderInterfacesWriteAndDispatchTheirTransactions() throws Exception {
        List<String> seen = new ArrayList<>();
        // This local Binder acts as the remote service. It checks the interface token, then
        // records the code, the payload (for 154 whether a binder was written, otherwise the
        // string) and the flags.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.oppo.zaldanor.IOIfaceService");
                seen.add(code + (code == 154 ? " " + (data.readStrongBinder() != null) : " " + data.readString()) + " " + flags);
                // One-way transactions arrive with a null reply parcel, so a reply is written only
                // for two-way calls.
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
        };
        IOIfaceService service = IOIfaceService.Stub.asInterface(remote);
        List<String> notified = new ArrayList<>();
        IOIfaceNotifier.Stub notifier = new IOIfaceNotifier.Stub() {
            @Override
            public void onNotify(String action) {
                notified.add(action);
            }
        };
        service.registerNotifier(notifier);
        service.sendMessage("hello");
        // registerNotifier goes as a two-way call, code 154 with flags 0. sendMessage goes
        // one-way, code 155 with flags 1 (FLAG_ONEWAY).
        assertEquals("[154 true 0, 155 hello 1]", seen.toString());
        assertEquals(remote, service.asBinder());

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The parcel is built as a caller's proxy would write it: interface token, then the action
        // string, sent under code 1.
        data.writeInterfaceToken("com.oppo.zaldanor.IOIfaceNotifier");
        data.writeString("ping");
        assertTrue(notifier.transact(1, data, reply, 0));
        assertEquals("[ping]", notified.toString());
    }
}
