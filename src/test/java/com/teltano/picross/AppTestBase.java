/*
 * Gives every app test a shared harness. A static block starts GameServers once for the whole test
 * run, and the @Before step clears static state that would otherwise leak from one test into the
 * next. launch then builds MainActivity through create, start and resume, gives it window focus
 * and drains the main looper. Tests drive the main looper with idle and pass, poll work done on
 * other threads with await, and hand due alarms to PicrossService with deliverAlarms. After each
 * test, closeApp tears down whatever launch created.
 */
package com.teltano.picross;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.Store;
import com.facebook.Profile;
import com.teltano.ad.FanEcpmCache;
import com.teltano.sugar.ShadowSugar;
import com.teltano.sugar.SugarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import servers.example.GameServers;

/**
 * Launches the app as a launcher does, with the stand-ins reset and the game servers' stand-in
 * reached through the app's own HTTP clients.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static {
        // The static initialiser runs once, when the class loads, so every test shares the same
        // servers. A static block cannot throw checked exceptions, so a start failure is rethrown
        // unchecked and fails class loading.
        try {
            GameServers.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the activity launched last. closeApp uses it for teardown, and tests use it to send
     * new intents or lifecycle steps.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void resetStandIns() throws Exception {
        ShadowSugar.reset();
        Store.reset();
        GameServers.clear();
        Adjust.setIds(null, null);
        Profile.setCurrentProfile(null);
        // App statics outlive a launch here, as they would not in a new process.
        SugarActivity.instance = null;
        // The FanEcpmCache singleton field is private, so it is cleared by reflection.
        // getDeclaredField throws if the field is renamed, which would fail every test at setup.
        Field cache = FanEcpmCache.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void closeApp() {
        // JUnit makes a new instance for each test, so controller is still null here unless this
        // test launched.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected MainActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible. Focus is given last because
        // calls to the game wait for both resume and focus, as LaunchTest shows.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        // Runs what the launch posted for now. Work posted with a delay still needs pass.
        idle();
        return controller.get();
    }

    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected static void idle() {
        // Runs every task on the main looper that is due at the current looper time, without
        // moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock pass. */
    protected static void pass(long millis) {
        // Moves the looper clock forward and runs tasks as they fall due. A task posted with a 500
        // ms delay does not run on pass(400) but does run on a following pass(100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app's work on other threads, running what it posts to the main thread. */
    protected static void await(BooleanSupplier done) {
        // Wall time is used because background threads run in real time, not looper time. Ten
        // seconds bounds the wait.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling inside the loop lets results posted back to the main thread run. Without it,
            // a condition that only a main-thread callback sets would never become true.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The supplier loop cannot throw checked exceptions, so interruption becomes a
                // test failure.
                throw new AssertionError(e);
            }
        }
    }

    protected static void awaitCall(String call) {
        // Matches a whole recorded call string exactly, so the arguments must match too.
        await(() -> ShadowSugar.calls.contains(call));
    }

    /**
     * Delivers the alarms due by the given wall-clock time as the device does: each starts
     * PicrossService with its intent; a repeating one is set again one interval on.
     */
    protected static void deliverAlarms(long now) {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Alarms set later than now stay in place. A 60-second alarm survives
            // deliverAlarms(start + 59000).
            if (alarm.triggerAtTime > now) {
                continue;
            }
            // Cancelling first drops the delivered entry, so a one-shot alarm is gone afterwards.
            alarms.cancel(alarm.operation);
            if (alarm.interval > 0) {
                // A repeating alarm is set again from its own trigger time. A daily alarm due at T
                // is next due at T plus INTERVAL_DAY.
                alarms.setInexactRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
            }
            // The service is created from the intent saved in the alarm's PendingIntent and
            // started with flags 0 and start id 1.
            Robolectric.buildService(PicrossService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        }
    }

    protected static List<String> log(String tag) {
        // Returns only the message texts for the tag, in logging order.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
