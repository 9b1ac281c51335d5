/*
 * Checks local notifications end to end. Sugar.scheduleNotification sets one alarm per
 * notification id, AppTestBase.deliverAlarms fires due alarms into PicrossService as the device
 * would, and the service posts the notification with a tap intent back to MainActivity. It also
 * checks that Stats events reach the analytics, Facebook and Adjust logs with their parameters
 * converted.
 */
package com.teltano.picross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.teltano.stats.Stats;
import com.teltano.sugar.Sugar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.List;

public class NotificationStatsTest extends AppTestBase {
    private List<ScheduledAlarm> alarms(Context context) {
        // Reads the alarms fresh on each call, so counts reflect cancels and reschedules.
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    @Test
    public void scheduledNotificationIsPostedByPicrossServiceWhenDue() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        Sugar.scheduleNotification(2, 60, "Hello", "Back", false);
        // Scheduling the same id twice leaves one alarm, and the later title and text win.
        Sugar.scheduleNotification(2, 60, "Hi", "Again", false);
        assertEquals(1, alarms(activity).size());
        ScheduledAlarm alarm = alarms(activity).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is about 60 s after the time read before scheduling. The 5 s upper margin
        // allows for time passing during the test.
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 65000);

        // 59 s is before the trigger, so nothing is posted. 61 s delivers the alarm.
        deliverAlarms(now + 59000);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        deliverAlarms(now + 61000);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hi", shadowOf(notification).getContentTitle());
        assertEquals("Again", shadowOf(notification).getContentText());
        assertEquals("picross_default", notification.getChannelId());
        assertEquals(0xFF76B7DF, notification.color);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets MainActivity with the picross notification link, which
        // NotificationHelper.getNotificationType parses back into 2.
        assertEquals("picross://notification/2", tap.getDataString());
        assertTrue(log("FirebaseAnalytics").contains("Notification_push_daily"));
        // A non-repeating alarm is not set again after delivery.
        assertTrue(alarms(activity).isEmpty());
    }

    @Test
    public void repeatingAndLongDelays() {
        MainActivity activity = launch();
        long now = System.currentTimeMillis();
        // Thirty days in seconds. In milliseconds that is 2,592,000,000, beyond the int range, so
        // the trigger check shows the delay is not cut short.
        Sugar.scheduleNotification(1, 30 * 24 * 60 * 60, "Gems", "Full", true);
        ScheduledAlarm alarm = alarms(activity).get(0);
        // The repeat flag sets a daily interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime >= now + 30L * AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void cancelNotificationCancelsThatAlarmOnly() {
        MainActivity activity = launch();
        Sugar.scheduleNotification(1, 60, "a", "b", false);
        Sugar.scheduleNotification(2, 60, "c", "d", true);
        // Cancelling by id removes only that id's alarm. The survivor is identified by its
        // intent's data.
        Sugar.cancelNotification(2);
        assertEquals(1, alarms(activity).size());
        assertEquals("picross://notification/1", shadowOf(alarms(activity).get(0).operation).getSavedIntent().getDataString());
    }

    @Test
    public void statsReachFirebaseFacebookAndAdjust() {
        launch();
        Stats.onEvent("Tutorial_finish");
        // Numbers become doubles (3 is logged as 3.0), and keys with empty-string values are
        // dropped.
        Stats.onEvent("Level_start", "{\"level\":3,\"mode\":\"daily\",\"empty\":\"\"}");
        // Malformed JSON still logs the event under its name.
        Stats.onEvent("Broken", "{not json");
        Stats.onFbEvent("First_day_long_time");
        Stats.onAdjustEvent("tok42");
        List<String> firebase = log("FirebaseAnalytics");
        assertTrue(firebase.contains("Tutorial_finish"));
        assertTrue(firebase.contains("Broken"));
        String levelStart = firebase.stream().filter(line -> line.startsWith("Level_start")).findFirst().get();
        assertTrue(levelStart.contains("level=3.0") && levelStart.contains("mode=daily") && !levelStart.contains("empty"));
        // Known names map to Facebook event names. Other names pass through unchanged, as "Broken"
        // shows.
        assertTrue(log("AppEventsLogger").containsAll(Arrays.asList("fb_mobile_tutorial_completion",
                "fb_mobile_achievement_unlocked", "Broken")));
        assertTrue(log("Adjust").contains("event token=tok42"));
    }
}
