/* Small replacement of the Android support library's NotificationCompat, which can't be had here: the framework's
 * Notification.Builder builds the notification; on API 26+ a builder given a channel id makes sure the channel
 * exists (named after the app) and posts to it. */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
    public static final String CATEGORY_REMINDER = Notification.CATEGORY_REMINDER;

    public static class Builder {

        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                final NotificationManager nm = context.getSystemService(NotificationManager.class);
                // Unlike the support library, whose builder only records the channel id, this
                // creates the channel when it is missing, named after the app's label and at
                // default importance; an existing channel is left as it is.
                if (nm.getNotificationChannel(channelId) == null)
                    nm.createNotificationChannel(new NotificationChannel(channelId,
                            context.getApplicationInfo().loadLabel(context.getPackageManager()),
                            NotificationManager.IMPORTANCE_DEFAULT));
                b = new Notification.Builder(context, channelId);
            } else
                b = new Notification.Builder(context);
        }

        /** With no channel, as the support library does. */
        @Deprecated
        public Builder(Context context) {
            b = new Notification.Builder(context);
        }

        public Builder setPriority(int priority) {
            b.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            b.setCategory(category);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            b.setContentIntent(intent);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            b.setContent(views);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            b.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setWhen(long when) {
            b.setWhen(when);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            b.setOngoing(ongoing);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            b.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            b.setTicker(ticker);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            b.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            b.setContentText(text);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            b.setLargeIcon(icon);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            b.setVibrate(pattern);
            return this;
        }

        public Builder setSound(Uri sound) {
            b.setSound(sound);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
