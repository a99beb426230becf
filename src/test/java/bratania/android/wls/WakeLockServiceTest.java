/*
 * Robolectric tests that run the WakeLockService family end to end: a bound listener records the
 * states that MediaVolumeUpdaterService reports for one command, CommandReceiver turns repeated
 * schedules into a single alarm whose operation reaches a NotifService pending intent, and
 * ToastsService, NotifService and IntentExecutorService show toasts and post and cancel
 * notifications. The services finish their work asynchronously, so each test starts the work and
 * then polls with Host.runUntil for up to ten seconds before it asserts anything.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import app.Host;
import app.R;
import app.services.MediaVolumeUpdaterService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appServiceRunsItsCommandWorkingThenIdleAndABoundListenerHearsBoth() throws Exception {
        final Intent intent = MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app).build();
        final ServiceController<MediaVolumeUpdaterService> service =
                Robolectric.buildService(MediaVolumeUpdaterService.class, intent).create();
        // onBind is called directly rather than through bindService, and asInterface wraps that
        // binder, so the listener calls below reach the service without a real connection.
        final IWakeLockService binder = IWakeLockService.Stub.asInterface(service.get().onBind(intent));
        // The list is filled from the listener callback and read by the polling lambda, so a
        // copy-on-write list keeps each read of its size and contents whole.
        final List<Integer> states = new CopyOnWriteArrayList<>();
        binder.registerEventListener(new IWakeLockServiceEventListener.Stub() {
            @Override
            public void onStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onMessage(Message msg) {}
        });

        // Delivers the built intent as a start command with flags 0 and start id 1.
        service.startCommand(0, 1);
        // Three states are awaited, and the expected list begins with IDLE, so one state is heard
        // before the command's WORKING and IDLE.
        assertTrue(new Host().runUntil(() -> states.size() == 3, 10000));
        assertEquals(List.of(WakeLockService.SERVICE_STATE_IDLE, WakeLockService.SERVICE_STATE_WORKING,
                WakeLockService.SERVICE_STATE_IDLE), states);
        assertEquals(-1, binder.getServiceState());
    }

    @Test
    public void scheduledCommandFiresThroughCommandReceiverAndReachesItsPendingIntent() throws Exception {
        final Host host = new Host();
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent notifier = NotifService.IntentBuilder.newNotifier(app, notification("Scheduled"), 7)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        final long at = System.currentTimeMillis() + 60000;
        // Scheduling twice under the same signature "sig" leaves only the later one, which is why
        // exactly one alarm is later found at time at and none at at - 1000.
        CommandReceiver.scheduleCommand(app, notifier, "sig", at - 1000, 5000);
        CommandReceiver.scheduleCommand(app, notifier, "sig", at, 5000);
        CommandReceiver.scheduleCommand(app, notifier, "other", at + 1000, -1);
        // Cancelling by signature removes the "other" schedule, so it does not add a second alarm
        // carrying the same command.
        CommandReceiver.cancelScheduleForCommand(app, notifier, "other");
        // Alarms are matched to this test by the PendingIntent that CommandReceiver stores under
        // its COMMAND extra, not by time or type.
        final List<ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms().stream().filter(a -> notifier.equals(
                shadowOf(a.operation).getSavedIntent().getParcelableExtra("bratania.android.wls.CommandReceiver.COMMAND")))
                .collect(Collectors.toList());
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).type);
        assertEquals(at, alarms.get(0).triggerAtTime);

        // Sending the alarm's operation by hand stands for the alarm firing, so the command goes
        // through CommandReceiver to the notifier.
        alarms.get(0).operation.send();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(7) != null, 10000));
        assertEquals("Scheduled", shadowOf(nm).getNotification(7).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void toastsAndNotificationsAreShownThroughTheirServices() throws Exception {
        final Host host = new Host();
        ToastsService.startToShowLongToast(app, R.string.msg__channel_not_available);
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.msg__channel_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // toastShort is called from a plain worker thread and joined, so the second toast still
        // appears even though it was asked for off the main thread.
        final Thread worker = new Thread(() -> ToastsService.toastShort(app, R.string.msg__unknown_error_try_again));
        worker.start();
        worker.join();
        // The count reaches 2 only because the long toast from above is still counted alongside
        // the new short one.
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() == 2, 10000));
        assertEquals(app.getString(R.string.msg__unknown_error_try_again), ShadowToast.getTextOfLatestToast());

        // Posted, then cancelled the way the player's stop button does it: through IntentExecutorService.
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotifService.IntentBuilder.newNotifier(app, notification("Paused"), 1).start();
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(1) != null, 10000));
        // The canceller for notification id 1 is wrapped as a SERVICE target, so sending this
        // pending intent must start NotifService to remove the notification.
        new IntentExecutorService.IntentBuilder(app, "stop")
                .setTargetIntent(NotifService.IntentBuilder.newCanceller(app, 1).build(),
                        IntentExecutorService.IntentType.SERVICE)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT).send();
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(1) == null, 10000));
        assertNull(shadowOf(nm).getNotification(1));
    }

    /**
     * A small icon is set because Android refuses to post a notification without one; "default" is
     * the channel id the builder gets.
     */
    private Notification notification(String title) {
        return new Notification.Builder(app, "default").setContentTitle(title)
                .setSmallIcon(R.drawable.ic__stat__main).build();
    }
}
