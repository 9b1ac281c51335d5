package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for androidx.core's NotificationCompat (not served here), handing on to the
 * platform's Notification.Builder under the names the app calls.
 */
public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        }

        /** The small icon. */
        public Builder e(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** The priority. */
        public Builder c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** The accent colour. */
        public Builder a(int argb) {
            builder.setColor(argb);
            return this;
        }

        /** The title. */
        public Builder b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** The text. */
        public Builder a(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Whether a tap dismisses it. */
        public Builder a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** What a tap opens. */
        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
