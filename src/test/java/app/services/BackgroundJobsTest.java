/*
 * Tests the app's background jobs: the analytics events sent through JobService, the come-back
 * reminder alarm and its notification, the Firebase listening event, and temp file cleanup by
 * TempFileCleanerService. Alarms are found by alarmFor, which unwraps CommandReceiver commands,
 * and fired by sending their PendingIntent. The services' work is then awaited in one of three
 * ways: awaitJobs for JobService, idle for wake-lock services, or polling the provider. Analytics,
 * Firebase and Facebook calls are counted in static lists that are shared between tests, so every
 * test compares against a count taken beforehand rather than against zero.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.RemoteException;

import app.Host;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.tfp.TempFileProvider;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.WakeLockService;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/** The background jobs: analytics events, the 30-day come-back reminder, the temp file cleanup. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * One day in milliseconds (86,400,000).
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void threeDayEventIsScheduledOnFirstStartAndSentOnceAndTheThirdOpenIsSent() throws Exception {
        final Host host = new Host();
        // activateApp must already be logged before any activity of the test starts.
        assertTrue(AppEventsLogger.LOGGED.contains("activateApp"));
        // Moves the install four days back, so the three-day event qualifies by the time the third
        // start comes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 4 * DAY;

        // Baseline counts, because Tracker.SENT is static and may already hold hits from other
        // tests.
        final int kept = sent("USER_KEPT_APP_FOR_3PLUS_DAYS"), third = sent("USER_OPENS_APP_AT_3RD_TIME");
        final long start = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        final ScheduledAlarm alarm = alarmFor(JobService.ACTION_SEND_ANALYTICS_EVENT);
        assertNotNull(alarm);
        // Time passes during setup, so the alarm may fall anywhere from three days after the start
        // to three days after now.
        assertTrue(alarm.triggerAtTime >= start + 3 * DAY && alarm.triggerAtTime <= System.currentTimeMillis() + 3 * DAY);
        // Scheduling the event alone must not send it.
        assertEquals(kept, sent("USER_KEPT_APP_FOR_3PLUS_DAYS"));

        alarm.operation.send();
        assertTrue(host.runUntil(() -> sent("USER_KEPT_APP_FOR_3PLUS_DAYS") == kept + 1, 10000));

        // The third start (the second not shown) sends the third open and asks for the three-day event again, as
        // the app was installed 4 days ago; that one is not sent twice.
        AppSettings.incrementAppStartCount(app);
        // The app start count has been raised once, so this setup is the third start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(third + 1, sent("USER_OPENS_APP_AT_3RD_TIME"));
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> JobService.ACTION_SEND_ANALYTICS_EVENT.equals(i.getAction())));
        // Runs the services started by the third start, including the JobService command that asks
        // to send the three-day event.
        host.runStartedServices();
        awaitJobs(host);
        // The repeated request still leaves exactly one three-day event sent.
        assertEquals(kept + 1, sent("USER_KEPT_APP_FOR_3PLUS_DAYS"));
    }

    @Test
    public void aPlayMovesTheReminderTo30DaysAfterAndWhenItFiresItsNotificationOpensMainActivity() throws Exception {
        final Host host = new Host();
        // Boot re-arms the reminder from the last use.
        final long lastUse = System.currentTimeMillis() - 10 * DAY;
        // With a last use ten days ago, the rebuilt reminder falls 30 days after that, which is 20
        // days from now.
        AppSettings.setUserLastAppUse(app, lastUse);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> reminderAt() == lastUse + 30 * DAY, 10000));

        final long play = System.currentTimeMillis();
        final RadioChannelPlayerService player = play(host);
        // A play resets the last use, so the reminder moves to 30 days after the play, with a
        // window for the time the play took to start.
        assertTrue(reminderAt() >= play + 30 * DAY && reminderAt() <= System.currentTimeMillis() + 30 * DAY);
        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        // Waits until the pause has finished, so the player is idle before the reminder fires.
        assertTrue(host.runUntil(() -> idle(player), 10000));

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // alarmFor finds the reminder's alarm even when it is wrapped as a CommandReceiver
        // command.
        alarmFor(JobService.ACTION_REMIND_USER_TO_USE_APP).operation.send();
        host.runStartedServices();
        // The alarm's job runs on JobService's own thread, and the service stops itself after it.
        awaitJobs(host);
        final Notification n = reminder(nm);
        // The reminder needs a non-empty text, and its content intent must open MainActivity.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().length() > 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void listeningAMinuteIsLoggedToFirebaseOncePerInstall() throws Exception {
        final Host host = new Host();
        final int before = logged();
        // Two plays of more than a minute each, yet the count must stay at one after both.
        for (int i = 0; i < 2; i++) {
            final RadioChannelPlayerService player = play(host);
            // Advances the clock 61 seconds, just past the one-minute mark the event needs.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
            assertTrue(host.runUntil(() -> idle(player), 10000));
            assertEquals(before + 1, logged());
        }
    }

    @Test
    public void cleanersRemoveExpiredTempFilesAndTheirRowsOfTheirTagKeepFreshOnesAndRescheduleForThem() throws Exception {
        final Host host = new Host();
        final long now = System.currentTimeMillis();
        // Only this file carries the catalogue provider's tag; the other two have none, and fresh
        // expires a day from now.
        final File logo = TempFileProvider.newTempFile(app, TempFileProvider.class, now - 1000, "a", null,
                RadioChannelsProvider.UUID);
        final File other = TempFileProvider.newTempFile(app, TempFileProvider.class, now - 1000, "b", null, null);
        final File fresh = TempFileProvider.newTempFile(app, TempFileProvider.class, now + DAY, "c", null, null);
        for (File f : new File[] { logo, other, fresh })
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Each file gets one byte, so it exists on disk as a real file.
                out.write(1);
            }
        // The temp file rows appear after newTempFile returns, so the test waits for all three.
        assertTrue(host.runUntil(() -> tempFileRows().size() == 3, 10000));

        // The catalogue update's cleaner takes only the files of its tag.
        TempFileCleanerService.IntentBuilder.newCleaner(app).setTempFileTag(RadioChannelsProvider.UUID).start();
        assertTrue(host.runUntil(() -> tempFileRows().size() == 2, 10000));
        assertFalse(logo.exists());
        assertTrue(other.isFile());

        // The untagged cleaner takes every expired file, keeps fresh, and sets the next cleanup
        // for fresh's expiration time.
        TempFileCleanerService.IntentBuilder.newCleaner(app).start();
        assertTrue(host.runUntil(() -> alarmFor(TempFileCleanerService.ACTION_CLEAN_UP_TEMP_FILES) != null, 10000));
        assertFalse(other.exists());
        assertEquals(List.of(fresh.getAbsolutePath()), tempFileRows());
        assertTrue(fresh.isFile());
        assertEquals(now + DAY, alarmFor(TempFileCleanerService.ACTION_CLEAN_UP_TEMP_FILES).triggerAtTime);
    }

    @Test
    public void cleanupEndsWhenTheRowsCannotBeDeletedAndGoesPastAFileItCannotDeleteThroughEveryPass() throws Exception {
        final Host host = new Host();
        final long now = System.currentTimeMillis();
        final List<File> expired = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();
        rows.add(tempFileRow(expiredFile(expired), now - 1000));
        rows.add(tempFileRow("fresh", now + DAY));
        // Rows go straight into the temp file table: one expired file and one fresh entry.
        insertTempFileRows(rows);

        // A database error on delete (a trigger stands in for it): the pass ends, the rows stay.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(TempFileProvider.DIR_TEMP_FILES).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // RAISE(FAIL) makes every DELETE on temp_files fail, so the pass must end with both rows
        // still in place.
        db.execSQL("CREATE TRIGGER failing BEFORE DELETE ON temp_files BEGIN SELECT RAISE(FAIL, 'disk I/O error'); END");
        TempFileCleanerService.IntentBuilder.newCleaner(app).start();
        assertTrue(host.runUntil(() -> idle(host.service(TempFileCleanerService.class)), 10000));
        assertEquals(2, tempFileRows().size());
        // Drops the trigger and closes this second connection, so the next pass can delete rows
        // again.
        db.execSQL("DROP TRIGGER failing");
        db.close();

        // The oldest row names a file that can't be deleted, not even by root; more expired files follow than one
        // pass (300 rows) takes. All of those go.
        rows.clear();
        final ContentValues undeletable = tempFileRow("/proc/version", now - 1000);
        // A creation date of 0 makes this row older than any other, so every pass meets it first.
        undeletable.put("_date_created", 0);
        rows.add(undeletable);
        // 400 expired rows plus the undeletable one are more than the 300 rows one pass takes, so
        // cleanup must go on to further passes.
        for (int i = 0; i < 400; i++)
            rows.add(tempFileRow(expiredFile(expired), now - 1000));
        insertTempFileRows(rows);
        TempFileCleanerService.IntentBuilder.newCleaner(app).start();
        assertTrue(host.runUntil(() -> idle(host.service(TempFileCleanerService.class)), 10000));
        // Only the fresh row and the undeletable file's row remain.
        assertEquals(List.of("fresh", "/proc/version"), tempFileRows());
        assertTrue(expired.stream().noneMatch(File::exists));
        // After the passes, the next cleanup is set for the fresh row's expiration.
        assertEquals(now + DAY, alarmFor(TempFileCleanerService.ACTION_CLEAN_UP_TEMP_FILES).triggerAtTime);
    }

    // ---------------------------------------------------------------------------------------------

    /** Start ids of the empty jobs of {@link #awaitJobs(Host)}, apart from those the host gives. */
    private static int marks;

    /**
     * Waits until JobService has done the jobs it was given, without running other started services: they run one
     * after another, so until an empty job given last has stopped the service.
     */
    public static void awaitJobs(Host host) {
        final JobService jobs = host.service(JobService.class);
        // A new mark for this call, so an earlier call's stopSelf is never taken for this one.
        final int mark = --marks;
        // The empty job is queued behind any jobs already given; the service stops itself with
        // this id only after they have all run.
        jobs.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), JobService.class), 0, mark);
        // Polls every 10 ms (10,000,000 ns) and fails once 10 seconds pass without that stopSelf
        // id.
        for (final long end = System.currentTimeMillis() + 10000; shadowOf(jobs).getStopSelfId() != mark; LockSupport.parkNanos(10000000))
            assertTrue("JobService did not stop after its jobs", System.currentTimeMillis() < end);
    }

    /** Plays a channel of the stand-in server, its rows written as the catalogue update writes them. */
    private RadioChannelPlayerService play(Host host) {
        // The catalogue rows are written only on the first play of a test, so a second play does
        // not insert them twice.
        if (count(uri(RadioChannelsProvider.Regions.class), null) == 0) {
            insert(RadioChannelsProvider.Regions.class, "_id", 1, "display_name", "Lagos");
            insert(RadioChannelsProvider.RadioChannels.class, "channel_id", 101, "display_name", "Lagos One FM",
                    "region_id", 1);
            insert(RadioChannelsProvider.ChannelUrls.class, "id", 1011, "channel_id", 101, "item_order", 0,
                    "url", "http://media.radio-stand-in.example/stream/lagos-one.mp3", "type", "audio/mpeg");
        }
        // The start time as a string, for the last_played selection below.
        final String start = Long.toString(System.currentTimeMillis());
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        // Written once it plays and counts the playing time.
        assertTrue(host.runUntil(() -> count(uri(RadioChannelsProvider.RadioChannels.class), "last_played >= " + start) == 1,
                20000));
        // The running service instance, which callers pause and then check with idle.
        return host.service(RadioChannelPlayerService.class);
    }

    private void insert(Class<?> table, Object... keysAndValues) {
        final ContentValues values = new ContentValues();
        // Reads the arguments as key and value pairs, with every value stored as a string; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) values.put((String) keysAndValues[i], keysAndValues[i + 1].toString());
        app.getContentResolver().insert(uri(table), values);
    }

    /** Whether the service's commands have all ended. */
    private static boolean idle(WakeLockService service) {
        try {
            // Reads the state through the service's own binder; a RemoteException fails the test
            // as an AssertionError.
            return IWakeLockService.Stub.asInterface(service.onBind(null)).getServiceState() == WakeLockService.SERVICE_STATE_IDLE;
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(app, RadioChannelsProvider.class, table);
    }

    private int count(Uri uri, String selection) {
        // The cursor is closed by try-with-resources even when getCount throws.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private File expiredFile(List<File> files) throws Exception {
        // The name comes from the list size (expired-0, expired-1, ...), so the names are unique
        // within one list; createNewFile must report that the file is new.
        final File file = new File(app.getCacheDir(), "expired-" + files.size());
        assertTrue(file.createNewFile());
        files.add(file);
        return file;
    }

    private static ContentValues tempFileRow(Object file, long expirationDate) {
        final ContentValues values = new ContentValues();
        // Takes a File or a String, since only toString is used, so a path that is not a file can
        // be stored too.
        values.put("file_path", file.toString());
        values.put("expiration_date", expirationDate);
        return values;
    }

    private void insertTempFileRows(List<ContentValues> rows) {
        // A single bulkInsert writes all the rows, 401 of them in the second pass.
        app.getContentResolver().bulkInsert(SimpleContract.getContentUri(app, TempFileProvider.class,
                TempFileProvider.TempFiles.class), rows.toArray(new ContentValues[0]));
    }

    /**
     * Paths are returned in the order of the cursor, which the list comparisons above depend on.
     */
    private List<String> tempFileRows() {
        final List<String> paths = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(
                SimpleContract.getContentUri(app, TempFileProvider.class, TempFileProvider.TempFiles.class),
                new String[] { "file_path" }, null, null, null)) {
            while (c.moveToNext()) paths.add(c.getString(0));
        }
        return paths;
    }

    private static int sent(String action) {
        // Locks the shared list while streaming over it, since hits may be added from other
        // threads.
        synchronized (Tracker.SENT) {
            return (int) Tracker.SENT.stream().filter(h -> action.equals(h.get("action"))).count();
        }
    }

    private static int logged() {
        // Locks FirebaseAnalytics.LOGGED in the same way and counts only the one-minute listening
        // event.
        synchronized (FirebaseAnalytics.LOGGED) {
            return (int) FirebaseAnalytics.LOGGED.stream()
                    .filter(e -> "user_listened_to_radio_for_1plus_minutes".equals(e.name)).count();
        }
    }

    private long reminderAt() {
        final ScheduledAlarm a = alarmFor(JobService.ACTION_REMIND_USER_TO_USE_APP);
        // -1 stands for no reminder alarm, and it never equals a real trigger time.
        return a == null ? -1 : a.triggerAtTime;
    }

    private static Notification reminder(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.contentIntent != null && Notification.CATEGORY_REMINDER.equals(n.category)) return n;
        return null;
    }

    /** The last alarm set for the action, directly or as a command of CommandReceiver. */
    private ScheduledAlarm alarmFor(String action) {
        ScheduledAlarm result = null;
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            final PendingIntent command = i.getParcelableExtra("bratania.android.wls.CommandReceiver.COMMAND");
            if (command != null) i = shadowOf(command).getSavedIntent();
            // Keeps going through the list, so the last matching alarm wins; a CommandReceiver
            // command is unwrapped first and matched by its inner action.
            if (action.equals(i.getAction())) result = a;
        }
        return result;
    }
}
