/*
 * Posts or cancels a notification by id, depending on the action of the start intent, and then
 * stops for that start. IntentBuilder builds those start intents. It stores the id as an extra and
 * gives each action and id pair its own data URI, so two intents that differ only in id are not
 * equal under Intent.filterEquals.
 */
package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Posts and cancels notifications for the intents it is started with.
 */
public class NotifService extends Service
{

    private static final String CLASSNAME = NotifService.class.getName();

    /** Action: posts the notification {@link #EXTRA_NOTIFICATION} with id {@link #EXTRA_NOTIF_ID}. */
    public static final String ACTION_NOTIFY = CLASSNAME + ".NOTIFY";

    /** Action: cancels the notification with id {@link #EXTRA_NOTIF_ID}. */
    public static final String ACTION_CANCEL = CLASSNAME + ".CANCEL";

    @Param(dataTypes = {
        Notification.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_NOTIFICATION = CLASSNAME + ".NOTIFICATION";

    @Param(dataTypes = {
        int.class
    }, required = true, type = Param.Type.INPUT)
    public static final String EXTRA_NOTIF_ID = CLASSNAME + ".NOTIF_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing id extra falls back to 0.
            final int id = intent.getIntExtra(EXTRA_NOTIF_ID, 0);
            if (ACTION_NOTIFY.equals(intent.getAction())) {
                final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
                // With no notification extra nothing is posted, and the start still ends normally
                // below.
                if (notification != null) nm.notify(id, notification);
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                nm.cancel(id);
            }
        }
        // stopSelf(startId) stops the service only if no later start has arrived, so a burst of
        // intents is handled before it stops; intents with other actions reach this line too.
        stopSelf(startId);
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }// onStartCommand()

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service cannot be bound and works only through started intents.
        return null;
    }// onBind()

    /**
     * Builds intents for {@link NotifService}.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        /** Base of the data URIs: one per action and notification id, so pending intents stay apart. */
        private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

        @NonNull
        public static IntentBuilder newNotifier(@NonNull Context context, @NonNull Notification notification, int notifId)
        {
            final IntentBuilder result = new IntentBuilder(context, ACTION_NOTIFY, notifId);
            // The constructor has already put the id extra; the notifier adds only the
            // notification itself.
            result.getIntent().putExtra(EXTRA_NOTIFICATION, notification);
            return result;
        }// newNotifier()

        @NonNull
        public static IntentBuilder newCanceller(@NonNull Context context, int notifId)
        {
            return new IntentBuilder(context, ACTION_CANCEL, notifId);
        }// newCanceller()

        private IntentBuilder(@NonNull Context context, @NonNull String action, int notifId)
        {
            // For example, ACTION_NOTIFY with id 7 gives a URI whose authority is CLASSNAME and
            // whose path segments are the full action string and "7".
            super(context, NotifService.class, action,
                    DUMMY_URI.buildUpon().appendPath(action).appendPath(Integer.toString(notifId)).build());
            getIntent().putExtra(EXTRA_NOTIF_ID, notifId);
        }// IntentBuilder()
    }// IntentBuilder
}
