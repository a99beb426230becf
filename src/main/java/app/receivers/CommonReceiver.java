/*
 * Reacts to four broadcasts: device boot, an internal action it schedules for itself, replacement
 * of one fixed app package, and phone call state changes. No branch does long work here; each
 * builds pending intents through the services' IntentBuilders and hands them to
 * JobDispatcherService or CommandReceiver. At boot, scheduleToUpdateRadioChannels arms a repeating
 * wake-up alarm whose broadcast comes back to this receiver with
 * INTERNAL_ACTION_UPDATE_RADIO_CHANNELS, and that branch then dispatches a forced refresh of all
 * regions under a short wake lock.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.JobDispatcherService;
import bratania.android.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

import static android.app.AlarmManager.RTC_WAKEUP;
import static android.app.PendingIntent.FLAG_CANCEL_CURRENT;
import static android.content.Context.ALARM_SERVICE;
import static android.content.Context.TELEPHONY_SERVICE;
import static java.lang.System.currentTimeMillis;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.getInstance;

/**
 * This is a common receiver, we use it to "listen" to similar events like boot completed, etc...
 * <p>
 * <h3>1. Boot completed</h3>
 * We do the following:
 * <ul>
 * <li>Call {@link #scheduleToUpdateRadioChannels(Context)}.</li>
 * <li>Run {@link JobService} with {@link JobService.IntentBuilder#newAppUseReminderUpdater(Context)
 * JobService.IntentBuilder.newAppUseReminderUpdater(Context)}
 * <li>Run {@link JobService} with {@link JobService.IntentBuilder#newAlarmsUpdaterForRadioSchedules(Context)
 * JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(Context)}
 * </ul>
 * <h3>2. Update Radio Channels</h3>
 * <p>
 * Launches {@link RadioChannelsUpdaterService} to update all regions.
 * <h3>3. Package replaced</h3>
 * <p>
 * When this application is updated, run {@link RadioChannelsUpdaterService} and {@link PodcastUpdaterService} to update
 * database.
 * <h3>4. Phone state</h3>
 * <p>
 * When the call state becomes idle, we schedule resuming the last play of {@link RadioChannelPlayerService}.
 */
public final class CommonReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommonReceiver.class.getName();

    /**
     * Built from the class name so it cannot clash with platform actions; the alarm set in
     * scheduleToUpdateRadioChannels delivers it back to this receiver.
     */
    private static final String INTERNAL_ACTION_UPDATE_RADIO_CHANNELS = CLASSNAME + ".INTERNAL.UPDATE_RADIO_CHANNELS";

    /** One day, in milliseconds. */
    private static final int DAY = 24 * 60 * 60 * 1000;

    private final Go go = App.newGo("CommonReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // AlarmManager alarms are dropped on reboot, so the channel update alarm is re-armed here
        // before the two startup jobs are dispatched.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduleToUpdateRadioChannels(context);

            JobDispatcherService.dispatchJob(context, JobService.IntentBuilder.newAppUseReminderUpdater(context)
                    .buildPendingIntent(0, FLAG_CANCEL_CURRENT));

            JobDispatcherService.dispatchJob(context, JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(context)
                    .buildPendingIntent(0, FLAG_CANCEL_CURRENT));
        } else if (INTERNAL_ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            // The alarm's own wake hold ends when onReceive returns; the 10 000 ms partial wake
            // lock keeps the CPU running while the dispatched job starts.
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 10 * 1000L);
            // Unlike the package-replaced branch below, this refresh sets
            // setAlwaysUpdateFromServer(true).
            JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder
                    .newAllRegionsUpdater(context)
                    .setAlwaysUpdateFromServer(true)
                    .setUpdateOnAllAvailableNetworks(true)
                    .buildPendingIntent(0, FLAG_CANCEL_CURRENT));
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The data of this broadcast is a package URI, so its scheme-specific part is the
            // package name; a missing URI gives null, which the equals call below rejects.
            final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            // Replacement of any other package is ignored.
            if ("com.freeradioNigeria".equals(packageName)) {
                go.i("#onReceive() >> " + intent
                        + " >> starting RadioChannelsUpdaterService & PodcastUpdaterService to update databases...");
                JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder
                        .newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true)
                        .buildPendingIntent(0, FLAG_CANCEL_CURRENT));
                JobDispatcherService.dispatchJob(context, PodcastUpdaterService.IntentBuilder
                        .newAllPodcastsUpdater(context)
                        .buildPendingIntent(0, FLAG_CANCEL_CURRENT));
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            // Only CALL_STATE_IDLE is handled; ringing and off-hook states leave the switch with
            // no effect.
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Two layers of pending intent: the player's last-play resumer is wrapped in a
                    // JobService runner, and that runner is scheduled under a fresh random UUID to
                    // start one second from now, with 3 000 ms passed as the last argument.
                    CommandReceiver.scheduleCommand(context,
                            JobService.IntentBuilder.newPendingIntentRunner(context,
                                    RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context)
                                            .buildPendingIntent(0, FLAG_CANCEL_CURRENT))
                                    .buildPendingIntent(0, FLAG_CANCEL_CURRENT),
                            UUID.randomUUID(),
                            currentTimeMillis() + 1000L, 3 * 1000L);
                    break;
            }
        }
    }

    /**
     * We run this at boot completed.
     * <p>
     * Schedules a repeating alarm (every two days, starting at the next 05:00) to update radio channels.
     */
    public static void scheduleToUpdateRadioChannels(@NonNull final Context context) {
        // Moves the calendar to 05:00:00.000 of today, then to tomorrow if that moment is not in
        // the future. At 14:30 today's 05:00 has passed, so one DAY is added; at 03:00 it stays
        // today.
        final Calendar c = getInstance();
        for (final int f : new int[]{MILLISECOND, SECOND, MINUTE})
            c.set(f, 0);
        c.set(HOUR_OF_DAY, 5);
        if (c.getTimeInMillis() <= currentTimeMillis())
            c.add(MILLISECOND, DAY);
        // Same component, action and request code on every call, so FLAG_CANCEL_CURRENT cancels
        // the pending intent from an earlier call and the old alarm stops firing.
        final PendingIntent
                pendingIntent =
                PendingIntent
                        .getBroadcast(context,
                                0,
                                new Intent(context, CommonReceiver.class).setAction(INTERNAL_ACTION_UPDATE_RADIO_CHANNELS),
                                FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; the 2L makes the interval 172 800
        // 000 ms computed as a long.
        alarmManager.setRepeating(RTC_WAKEUP, c.getTimeInMillis(), 2L * DAY, pendingIntent);
    }

}
