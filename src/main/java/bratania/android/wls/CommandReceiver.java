package bratania.android.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Param;

/**
 * Built-in broadcast receiver uses for running scheduled commands.
 * <p>
 * <b>Notes:</b>
 * <ul>
 * <li>On {@linkplain android.os.Build.VERSION_CODES#O Android Oreo} and above,
 * the command is dispatched via {@link JobDispatcherService} instead of being
 * sent directly.</li>
 * </ul>
 * </p>
 */
public class CommandReceiver extends BroadcastReceiver
{
    private static final String CLASSNAME = CommandReceiver.class.getName();

    /**
     * PendingIntent matching compares action, data and component but not extras. The per-signature
     * path and query built from this URI are what keep different commands apart.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()//
            .authority("wake-lock-service.4c470c59-48c7-4d3b-b9a5-726baad3e29e")//
            .appendPath(CLASSNAME)//
            .build();

    /**
     * Action: runs a command.
     */
    private static final String ACTION_RUN_COMMAND = CLASSNAME + ".RUN_COMMAND";

    /**
     * Extra param: command to be executed. This is a {@link PendingIntent}.
     * Default value is {@code null}. Take a look at method
     * {@link CommandReceiver#getPendingIntentForCommand(Context, PendingIntent,
     * Object, long)}.
     */
    @Param(dataTypes = {
        PendingIntent.class
    }, required = true, type = Param.Type.INPUT)
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";

    /**
     * Extra param: {@code WAKEUP_TIME}. Default value is {@code 0}.
     */
    @Param(dataTypes = {
        long.class
    }, type = Param.Type.INPUT)
    private static final String EXTRA_WAKEUP_TIME = CLASSNAME + ".WAKEUP_TIME";

    /**
     * Creates a {@link PendingIntent} for repeating commands.
     * 
     * @param context
     *            context.
     * @param intentHandlerCommandIntent
     *            the {@code Intent} that will execute the command.
     * @param signature
     *            this is used for building {@code Uri}. Make sure it is
     *            <b>unique</b> for scheduling commands.
     * @param wakeupTime
     *            see {@link WakeLockService#acquirePartialWakeLock(Context, Object, long)}.
     * @return the {@link PendingIntent} object.
     */
    @NonNull
    public static PendingIntent getPendingIntentForCommand(@NonNull Context context,
        @NonNull PendingIntent intentHandlerCommandIntent,
        @NonNull Object signature,
        long wakeupTime)
    {
        // The signature goes into the data URI so each signature gets its own PendingIntent. The
        // real command and the wakeup time travel as extras.
        final Intent i = new Intent(ACTION_RUN_COMMAND, DUMMY_URI
                .buildUpon()//
                .appendPath(ACTION_RUN_COMMAND)//
                .appendQueryParameter(EXTRA_COMMAND, signature.toString())//
                .build(), context, CommandReceiver.class)//
                        .putExtra(EXTRA_COMMAND, intentHandlerCommandIntent)//
                        .putExtra(EXTRA_WAKEUP_TIME, wakeupTime);
        // Request code 0 with FLAG_UPDATE_CURRENT means the same signature reuses one
        // PendingIntent. Its extras are replaced by the latest call.
        return PendingIntent.getBroadcast(//
                context,//
                0,//
                i,//
                PendingIntent.FLAG_UPDATE_CURRENT);
    }// getPendingIntentForCommand()

    /**
     * <p>
     * Schedules a command. The device will be awaken at the scheduled time.
     * </p>
     * <p>
     * e.g. you have a command that will be run at 13:00, and before 13:00
     * device is sleeping. When it's 13:00, the device will be awaken to trigger
     * the command (assume that the user didn't restart the device)
     * </p>
     * 
     * @param context
     *            context.
     * @param intentHandlerCommandIntent
     *            the {@code Intent} that will execute the command.
     * @param signature
     *            this is used for building {@code Uri}. Make sure it is
     *            <b>unique</b> for scheduling commands.
     * @param atTimeInMillis
     *            see {@link AlarmManager#set(int, long, PendingIntent)}.
     * @param wakeupDurationInMillis
     *            see {@link WakeLockService#acquirePartialWakeLock(Context, Object, long)}.
     */
    public static void scheduleCommand(@NonNull Context context,
        @NonNull PendingIntent intentHandlerCommandIntent,
        @NonNull Object signature,
        long atTimeInMillis,
        long wakeupDurationInMillis)
    {
        // A negative wakeup duration selects RTC, which does not wake the device. Zero or above
        // selects RTC_WAKEUP.
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19, set() may be delayed by the system; setExact keeps the requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(//
                    wakeupDurationInMillis < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,//
                    atTimeInMillis,//
                    getPendingIntentForCommand(//
                            context,//
                            intentHandlerCommandIntent,//
                            signature,//
                            wakeupDurationInMillis));
        } else {
            // Before API 19, set() already fires at the requested time.
            am.set(//
                    wakeupDurationInMillis < 0 ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP,//
                    atTimeInMillis,//
                    getPendingIntentForCommand(//
                            context,//
                            intentHandlerCommandIntent,//
                            signature,//
                            wakeupDurationInMillis));
        }
    }// scheduleCommand()

    /**
     * Cancels a schedule of a command.
     * 
     * @param context
     *            context.
     * @param intentHandlerCommandIntent
     *            the {@code Intent} that will execute the command.
     * @param signature
     *            this is used for building {@code Uri}. Make sure it is
     *            <b>unique</b> for scheduling commands.
     */
    public static void cancelScheduleForCommand(@NonNull Context context,
        @NonNull PendingIntent intentHandlerCommandIntent,
        @NonNull Object signature)
    {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The wakeup time 0 does not matter here, because extras are not part of PendingIntent
        // matching. Only the command's action, data and component must match the scheduled one.
        am.cancel(getPendingIntentForCommand(context, intentHandlerCommandIntent, signature, 0));
    }// cancelScheduleForCommand()

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Other actions are ignored.
        if (ACTION_RUN_COMMAND.equals(intent.getAction())) {

            final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
            // The wake lock is only attempted when the app holds WAKE_LOCK. The command is still
            // run without it.
            final int wakeLockPermission = context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK);
            if (wakeLockPermission == PackageManager.PERMISSION_GRANTED) {
                final long wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, 0);
                // Only a positive duration takes a wake lock, so 0 (the default) and negative
                // values skip it.
                if (wakeupTime > 0) {
                    // The signature is read back from the data URI built in
                    // getPendingIntentForCommand.
                    final String signature = intent.getData().getQueryParameter(EXTRA_COMMAND).trim();
                    Log.i("WLS::AA65E7A2::12.13.0", CLASSNAME + "#onReceive() >> acquiring partial wake lock in "
                            + wakeupTime + "ms, for " + signature);
                    WakeLockService.acquirePartialWakeLock//
                    (//
                            context,//
                            signature,//
                            wakeupTime);
                }
            }

            // From API 26 the command is handed to JobDispatcherService instead of being sent from
            // the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) /* Let JobService handle this */
            {
                JobDispatcherService.dispatchJob(context, command);
            } else {
                try
                {
                    // Sending a canceled PendingIntent throws. It is logged and the broadcast ends
                    // normally.
                    command.send();
                } catch (final PendingIntent.CanceledException e) {
                    Log.e("WLS::AA65E7A2::12.13.0", e.getMessage(), e);
                }
            }
        }
    }// onReceive()
}
