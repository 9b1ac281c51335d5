/*
 * Base activity that reacts to launch intents and schedules notification alarms. On creation and
 * on each new intent it logs a click event when the intent carries a notification type. It then
 * opens the page extra, or else the intent's data string, through openUrlDelayed. Scheduling sets
 * an AlarmManager alarm that starts PicrossService with the title, content and type. Cancelling
 * rebuilds an intent with the same action and data so it matches the scheduled PendingIntent.
 */
package com.teltano.picross;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltano.stats.Stats;
import com.teltano.sugar.SugarActivity;

public abstract class PicrossBaseActivity extends SugarActivity {
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        int type = NotificationHelper.getNotificationType(intent);

        if (type > 0) {
            Stats.onEvent(NotificationHelper.getClickEventName(type));
        }

        String page = intent.getStringExtra("page");

        if (!TextUtils.isEmpty(page)) {
            this.openUrlDelayed(page);
            return;
        }

        String data = intent.getDataString();

        if (data != null) {
            this.openUrlDelayed(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public void scheduleNotification(int type, int delay, String title, String content, boolean repeat) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            return;
        }

        // delay is in seconds and is multiplied as a long; for example, 3600 becomes 3,600,000 ms
        // after now.
        long millis = System.currentTimeMillis() + delay * 1000L;

        Intent intent = new Intent(this, PicrossService.class);
        intent.setAction("ACTION_NOTIFICATION");
        // One URI per type keeps each type's PendingIntent separate even though all use request
        // code 0, and scheduling the same type again replaces its alarm.
        intent.setData(Uri.parse("picross://notification/" + type));
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_content", content);
        intent.putExtra("extra_type", type);

        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (repeat) {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, millis, AlarmManager.INTERVAL_DAY, pending);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, millis, pending);
        }
    }

    @Override
    public void cancelNotification(int type) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            return;
        }

        // Extras are left out because PendingIntent matching ignores them; the action, data and
        // component must match the scheduled intent.
        Intent intent = new Intent(this, PicrossService.class);
        intent.setAction("ACTION_NOTIFICATION");
        intent.setData(Uri.parse("picross://notification/" + type));

        PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pending);
    }

    @Override
    public String getBuild() {
        return "80";
    }

    @Override
    public String getVersion() {
        return "1.5.0";
    }
}
