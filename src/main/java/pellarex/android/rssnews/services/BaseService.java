/*
 * Gives services a task base class that can run the service in the foreground.
 * ForegroundTask.startForeground renders the application icon into a bitmap, builds an ongoing
 * notification around it and posts it through the service's own startForeground, and
 * stopForeground takes that notification down. The bitmap lives in the task between these calls,
 * and each later start, or the stop, recycles the one it replaces, so a task should end with
 * stopForeground to release its last bitmap.
 */
package pellarex.android.rssnews.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import bratania.android.underdogs.DrawableRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.WakeLockService;

public class BaseService extends WakeLockService {

    /**
     * Inner, not static, so it can reach BaseService.this for the package manager, the context and
     * the service's foreground calls.
     */
    protected abstract class ForegroundTask extends CommandHandler {

        public ForegroundTask(@NonNull Intent intent) {
            super(intent);
        }

        public ForegroundTask(@NonNull Intent intent, int flags) {
            super(intent, flags);
        }

        public ForegroundTask(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        /** Bitmap of large icon. */
        private Bitmap bmpLargeIcon;

        /**
         * @param tickerText     A CharSequence to put in the status bar briefly.
         * @param smallIconResId It is recommendation to have this.
         * @param contentTitle   Title of this message.
         * @param contentText    Details of this message.
         */
        protected void startForeground(int id,
                                       @DrawableRes int smallIconResId,
                                       @NonNull PendingIntent contentIntent,
                                       @Nullable CharSequence tickerText,
                                       @Nullable CharSequence contentTitle,
                                       @Nullable CharSequence contentText) {
            // The previous bitmap is held until the new notification has been posted, so the
            // bitmap of the notification still on screen is not recycled while it is shown.
            final Bitmap tmpBmp = bmpLargeIcon;

            PackageManager pm = BaseService.this.getPackageManager();
            Drawable d = BaseService.this.getApplicationInfo().loadIcon(pm);
            // The bitmap matches the icon's intrinsic size at four bytes per pixel, e.g. a 96x96
            // icon takes 96 * 96 * 4 = 36,864 bytes.
            bmpLargeIcon = Bitmap.createBitmap(d.getIntrinsicWidth(),
                    d.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmpLargeIcon);
            // Bounds must cover the whole bitmap, because a drawable with empty bounds draws
            // nothing onto the canvas.
            d.setBounds(0, 0, bmpLargeIcon.getWidth(), bmpLargeIcon.getHeight());
            d.draw(canvas);

            // Ongoing and not auto-cancelled, so the user cannot dismiss the notification while
            // the service is in the foreground.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(BaseService.this.getContext())
                            .setContentIntent(contentIntent)
                            .setContentTitle(contentTitle)
                            .setContentText(contentText)
                            .setAutoCancel(false)
                            .setWhen(System.currentTimeMillis())
                            .setOngoing(true);
            // The ticker is set only when there is text to show.
            if (!TextUtils.isEmpty(tickerText))
                builder.setTicker(tickerText);
            if (bmpLargeIcon != null)
                builder.setLargeIcon(bmpLargeIcon);
            // Resource ID 0 is never a valid resource, so it means no small icon is set.
            if (smallIconResId != 0)
                builder.setSmallIcon(smallIconResId);

            // Posting again with the same id replaces the notification already shown for this
            // service.
            BaseService.this.startForeground(id, builder.build());

            if (tmpBmp != null) tmpBmp.recycle();
        }

        protected void stopForeground() {
            // Passing true removes the notification first. The bitmap it used is then recycled,
            // and the field is cleared so that a later start or stop does not recycle it a second
            // time.
            BaseService.this.stopForeground(true);

            final Bitmap tmpBmp = bmpLargeIcon;
            bmpLargeIcon = null;
            if (tmpBmp != null) tmpBmp.recycle();
        }
    }
}
