/*
 * Started by the notification alarm. For ACTION_NOTIFICATION it posts the notification from the
 * intent's title, content and URI, then logs the show event for its type. It stops itself after
 * every command, and START_NOT_STICKY keeps the system from restarting it.
 */
package com.teltano.picross;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.teltano.stats.Stats;

public class PicrossService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("ACTION_NOTIFICATION".equals(action)) {
                CharSequence title = intent.getStringExtra("extra_title");
                CharSequence content = intent.getStringExtra("extra_content");
                Uri uri = intent.getData();

                NotificationHelper.showNotification(this, title, content, uri);
                Stats.onEvent(NotificationHelper.getShowEventName(NotificationHelper.getNotificationType(intent)));
            }
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
