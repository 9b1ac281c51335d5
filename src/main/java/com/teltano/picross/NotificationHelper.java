/*
 * Posts the game's local notification and turns notification type numbers into analytics event
 * names. Types 1 and 2 have fixed names, and any other type gets its number appended. A posted
 * notification opens MainActivity with the scheduling URI attached. getNotificationType later
 * recovers the type from that URI or from the extra_type extra, so the show and click events name
 * the same type.
 */
package com.teltano.picross;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.teltano.sugar.DeviceUtils;

import nonogram.logicpuzzles.picturecross.pixel.R;

public class NotificationHelper {
    /**
     * For example, type 5 gives Notification_click_5, and getShowEventName gives
     * Notification_show_5.
     */
    public static String getClickEventName(int type) {
        switch (type) {
            case 1: return "Notification_gem_full_click";
            case 2: return "Notification_push_daily_click";
        }

        return "Notification_click_" + type;
    }

    public static String getShowEventName(int type) {
        switch (type) {
            case 1: return "Notification_gem_full";
            case 2: return "Notification_push_daily";
        }

        return "Notification_show_" + type;
    }

    static void showNotification(Context context, CharSequence title, CharSequence content, Uri data) {
        showNotification(context, title, content, data, null);
    }

	static void showNotification(Context context, CharSequence title, CharSequence content, Uri data, Bundle extras) {
        String channelId = context.getString(R.string.default_notification_channel_id);

        Intent intent = new Intent(context, MainActivity.class);

        if (data != null) {
            intent.setData(data);
        }

        if (extras != null) {
            intent.putExtras(extras);
        }

        // If MainActivity is already in the task, the activities above it are removed rather than
        // a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Every notification uses request code 0, so PendingIntents are told apart by the intent's
        // data. For a matching one, FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(0xFF76B7DF);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        // Channels exist from API 26. Creating a channel whose id already exists keeps the
        // existing channel, so repeating this on each post is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, DeviceUtils.getAppLabel(context), NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }

        // The id is fixed at 0, so each new notification replaces whichever one is showing.
        nm.notify(0, builder.build());
    }

	public static int getNotificationType(Intent intent) {
        Uri data = intent.getData();

        if (data != null && "picross".equalsIgnoreCase(data.getScheme()))
        {
            try {
                return Integer.parseInt(data.getLastPathSegment());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns 0 when neither source carries a type; callers treat only positive values as
        // notifications.
        return intent.getIntExtra("extra_type", 0);
    }
}
