/*
 * Tests scheduled play, which opens only after a video has been watched through the full-features
 * gate (watchVideo, inherited from FullFeatures). Each schedule is made either through the list
 * and editor activities or directly as a provider row by insertSchedule. The tests then check it
 * in three places: as a row in the Schedules table, as an alarm matched by its exact trigger time
 * (nextAt with alarmAt), and as the player intent that runSchedule captures from the schedule
 * runner. Saving, arming, disabling and deleting finish after the call that causes them, so the
 * tests wait for each result with host.runUntil.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.R;
import app.activities.FullFeaturesEnablerActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.Schedules;
import app.services.BackgroundJobsTest;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.simpleprovider.SimpleContract;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.server.StandInServer;

/** Scheduled play, behind the full-features gate. */
@RunWith(RobolectricTestRunner.class)
public class SchedulesTest extends FullFeatures {

    /**
     * WHOLE_WEEK with the Saturday and Sunday bits cleared, which is the mask the editor should
     * store after those two days are unticked.
     */
    private static final int MON_TO_FRI = Schedules.WHOLE_WEEK & ~(Schedules.SATURDAY | Schedules.SUNDAY);

    @Test
    public void menuEntryUnlockedByAVideoLeadsToASavedScheduleThatPlaysAtItsTime() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // the user's answer at the first start
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A video answered with false leaves the gate closed, so the next menu click still goes to
        // FullFeaturesEnablerActivity instead of the schedule list.
        watchVideo(click(main, R.id.action__schedules), false);
        final Intent enabler = click(main, R.id.action__schedules);
        assertEquals(FullFeaturesEnablerActivity.class.getName(), enabler.getComponent().getClassName());
        watchVideo(enabler, true);
        loadCatalogue();
        // The third menu click comes after a video watched to the end and the catalogue load, so
        // it now opens the schedule list.
        final Activity list = open(click(main, R.id.action__schedules)).get();
        final Activity editor = open(click(list, R.id.action__add)).get();
        // The time is two hours ahead, so the next occurrence always lies in the future; % 24
        // wraps past midnight, so at 23:xx the schedule is set for 1:30.
        final int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        editor.findViewById(R.id.fragment__schedule_item__view_group__time_in_day).performClick();
        final TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A time alone is not enough: Save stays disabled until a channel has also been picked.
        assertFalse(saveEnabled(editor));
        pickChannel(editor, 101);
        assertTrue(saveEnabled(editor));
        shadowOf(editor).clickMenuItem(R.id.action__save);
        assertTrue(editor.isFinishing());

        // The minute of the day for hour:30; for hour 1 this is 90, and nextAt turns it into the
        // next 01:30 after now.
        final long at = nextAt(hour * 60 + 30);
        // The alarm is armed after the editor closes, so the test polls for an alarm at exactly
        // that millisecond.
        assertTrue(host.runUntil(() -> alarmAt(at) != null, 10000));
        assertEquals(AlarmManager.RTC_WAKEUP, alarmAt(at).getType());
        final ContentValues row = schedules().get(0);
        assertEquals(101L, (long) row.getAsLong("channel_id"));
        // time_in_day is stored in milliseconds since midnight: hour * 3,600,000 plus 30 minutes
        // (1,800,000).
        assertEquals(hour * 3600000L + 1800000L, (long) row.getAsLong("time_in_day"));
        // No day was changed in the editor, so the saved row keeps the default of the whole week.
        assertEquals(Schedules.WHOLE_WEEK, (int) row.getAsInteger("days_in_week"));
        final RecyclerView rows = list.findViewById(bratania.android.fad7.R.id.fad7_f5f48ccd__recycler_view);
        // The list fills in after the provider change, so the test waits for its single row before
        // reading the title.
        assertTrue(host.runUntil(() -> rows.getAdapter().getItemCount() == 1, 5000));
        assertEquals("Lagos One FM", text(rows, R.id.fragment__schedules__list_item__schedule__text__title));

        // The time comes: the system fires what is due then.
        final StandInServer server = StandInServer.start();
        // Only requests made after this point count, because the server may already hold requests
        // from earlier in the run.
        final int before = server.requests().size();
        // Fires every alarm due by the schedule's time, as the system would when that moment
        // comes, not only the schedule's own alarm.
        for (ScheduledAlarm alarm : alarms())
            if (alarm.getTriggerAtMs() <= at) alarm.operation.send();
        assertTrue(host.runUntil(() -> server.requests().subList(before, server.requests().size()).stream()
                .anyMatch(r -> r.endsWith("/stream/lagos-one.mp3")), 10000));
    }

    @Test
    public void runnerPlaysOnEnabledDaysOnlyAndDisablesAOneShotScheduleAfterItRan() {
        watchVideo(new Intent(app, FullFeaturesEnablerActivity.class), true);
        // Turns Calendar's Sunday-first numbering (Sunday 1 to Saturday 7) into a Monday-first
        // index: Monday (2) gives (2+5)%7 = 0, and Sunday (1) gives 6.
        final int today = Schedules.DAYS_IN_WEEK[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7];
        // The only schedule that is both enabled and due today; its stop_after is 600,000 ms (10
        // minutes), and it carries a backup media URI.
        final long withToday = insertSchedule(101, 480, today | Schedules.SATURDAY, 1, 600000L, "content://audio/7");
        final long notToday = insertSchedule(102, 480, Schedules.WHOLE_WEEK & ~today, 1, 0, null);
        final long switchedOff = insertSchedule(103, 480, Schedules.WHOLE_WEEK, 0, 0, null);
        // A days mask of 0 marks a one-shot schedule: it plays once and is then switched off.
        final long oneShot = insertSchedule(104, 480, 0, 1, 0, null);

        final Intent played = runSchedule(withToday);
        assertEquals(101L, played.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        // The stop time is now plus 10 minutes, within a 5-second tolerance for the time the
        // runner takes.
        assertEquals(System.currentTimeMillis() + 600000L,
                played.getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0), 5000);
        assertEquals(Uri.parse("content://audio/7"),
                played.getParcelableExtra(RadioChannelPlayerService.EXTRA_BACKUP_MEDIA_URI));
        assertNull(runSchedule(notToday));
        assertNull(runSchedule(switchedOff));
        final Intent once = runSchedule(oneShot);
        assertEquals(104L, once.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        // Without a stop_after, the player gets Long.MAX_VALUE, so it never stops on its own.
        assertEquals(Long.MAX_VALUE, once.getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0));
        // The one-shot schedule is disabled after the runner returns, so the test polls for it;
        // the recurring one must stay enabled.
        assertTrue(host.runUntil(() -> schedule(oneShot).getAsInteger("enabled") == 0, 5000));
        assertEquals(1, (int) schedule(withToday).getAsInteger("enabled"));
    }

    @Test
    public void editorStoresTheChosenDaysStopTimeAndBackupAndTheNextEditorStartsEmpty() {
        watchVideo(new Intent(app, FullFeaturesEnablerActivity.class), true);
        SchedulesFragment.startActivityAsEditor(app);
        // startActivityAsEditor only starts an intent, so the test takes that intent off the
        // started-activities queue and opens it.
        final Activity list = open(shadowOf(app).getNextStartedActivity()).get();
        final Activity editor = open(click(list, R.id.action__add)).get();
        final TextView days = editor.findViewById(R.id.fragment__schedule_item__text__days_in_week);
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat, Sun", days.getText().toString());
        // Items 5 and 6 of the days dialog are Saturday and Sunday; clicking them unticks both and
        // leaves Monday to Friday.
        answer(dialog(editor, R.id.fragment__schedule_item__view_group__days_in_week), 5, 6);
        assertEquals("Mon, Tue, Wed, Thu, Fri", days.getText().toString());
        // Item 4 of the stop-after list is stored below as 1,800,000 ms.
        answer(dialog(editor, R.id.fragment__schedule_item__view_group__stop_after), 4);
        editor.findViewById(R.id.fragment__schedule_item__view_group__backup_music).performClick();
        final Intent document = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
        // The document picker answers with a content URI, which becomes backup_media_uri.
        shadowOf(editor).receiveResult(document, Activity.RESULT_OK, new Intent(null, Uri.parse("content://audio/9")));
        pickChannel(editor, 102);
        // A channel and a backup are set but no time yet, so Save stays disabled.
        assertFalse(saveEnabled(editor));
        editor.findViewById(R.id.fragment__schedule_item__view_group__time_in_day).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(editor).clickMenuItem(R.id.action__save);
        assertTrue(host.runUntil(() -> schedules().size() == 1, 5000));
        final ContentValues row = schedules().get(0);
        assertEquals(MON_TO_FRI, (int) row.getAsInteger("days_in_week"));
        assertEquals(1800000L, (long) row.getAsLong("stop_after"));
        assertEquals("content://audio/9", row.getAsString("backup_media_uri"));
        assertEquals(102L, (long) row.getAsLong("channel_id"));

        // A second editor opened from the same list must start blank: no time, no channel, and
        // Save disabled.
        final Activity next = open(click(list, R.id.action__add)).get();
        assertEquals("", text(next.findViewById(android.R.id.content), R.id.fragment__schedule_item__text__time_in_day));
        assertEquals("", text(next.findViewById(android.R.id.content), R.id.fragment__schedule_item__text__radio_channel));
        assertFalse(saveEnabled(next));
    }

    @Test
    public void schedulesAreArmedAtBootAndWhenSwitchedOnAndGoWithTheirRowOrChannel() {
        watchVideo(new Intent(app, FullFeaturesEnablerActivity.class), true);
        // A catalogue update runs first, so the schedule rows below refer to channels that exist.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        loadCatalogue();
        final long on = insertSchedule(101, 380, Schedules.WHOLE_WEEK, 1, 0, null);
        // The boot broadcast must re-arm each enabled schedule; 380 minutes is 06:20.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> alarmAt(nextAt(380)) != null, 5000));

        // Disabled, so no alarm is set for 04:10 (minute 250) until its switch is turned on.
        final long off = insertSchedule(102, 250, Schedules.WHOLE_WEEK, 0, 0, null);
        SchedulesFragment.startActivityAsEditor(app);
        final Activity list = open(shadowOf(app).getNextStartedActivity()).get();
        final RecyclerView rows = list.findViewById(bratania.android.fad7.R.id.fad7_f5f48ccd__recycler_view);
        assertTrue(host.runUntil(() -> rows.getAdapter().getItemCount() == 2, 5000));
        // findViewById returns the first match in the tree; the check of off below requires that
        // to be the row of the disabled schedule.
        rows.findViewById(R.id.fragment__schedules__list_item__schedule__switch__enabled).performClick();
        assertTrue(host.runUntil(() -> alarmAt(nextAt(250)) != null, 5000));
        assertEquals(1, (int) schedule(off).getAsInteger("enabled"));
        rows.findViewById(R.id.fragment__schedules__list_item__schedule__image__menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action__delete, 0);
        // Delete removes both the provider row and the list row, and the test waits for both.
        assertTrue(host.runUntil(() -> schedule(off) == null && rows.getAdapter().getItemCount() == 1, 5000));

        // Channel 999 is not in the catalogue, so the next update must remove this schedule while
        // keeping the one on channel 101.
        final long vanished = insertSchedule(999, 420, Schedules.WHOLE_WEEK, 1, 0, null);
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        assertTrue(host.runUntil(() -> schedule(vanished) == null, 10000));
        assertEquals(101L, (long) schedule(on).getAsLong("channel_id"));
    }

    /** The channel search answers with the channel's item URI. */
    private void pickChannel(Activity editor, long channelId) {
        // The click starts the channel search; the test answers it with the channel's item URI, as
        // the search would.
        editor.findViewById(R.id.fragment__schedule_item__view_group__radio_channel).performClick();
        shadowOf(editor).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent(null,
                SimpleContract.getContentItemUri(app, RadioChannelsProvider.class,
                        RadioChannelsProvider.RadioChannels.class, channelId)));
        // The condition is never true, so runUntil spends the whole 200 ms, which gives the editor
        // time to load the picked channel.
        host.runUntil(() -> false, 200);
    }

    private AlertDialog dialog(Activity editor, int rowId) {
        editor.findViewById(rowId).performClick();
        // Waits 100 ms so the dialog is shown and becomes the latest one before it is read.
        host.runUntil(() -> false, 100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks the items, then OK. */
    private void answer(AlertDialog dialog, int... items) {
        // Each index is clicked in turn; in a multi-choice list every click flips that item's
        // tick.
        for (int item : items) shadowOf(dialog).clickOnItem(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> false, 100);
    }

    private static boolean saveEnabled(Activity editor) {
        // Rebuilds the options menu first, so the Save item shows the editor's current state and
        // not a stale one.
        editor.invalidateOptionsMenu();
        return shadowOf(editor).getOptionsMenu().findItem(R.id.action__save).isEnabled();
    }

    private static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the schedule's runner as its alarm does; returns the player intent it started, if any (not run). */
    private Intent runSchedule(long id) {
        // Clears the started services first, so that the next two queue reads return only what
        // this run starts.
        shadowOf(app).clearStartedServices();
        JobService.IntentBuilder.newRadioScheduleRunner(app, id).start();
        // The runner command is only recorded, so the test delivers it to the JobService instance
        // itself with start id 1.
        host.service(JobService.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        BackgroundJobsTest.awaitJobs(host);
        // Whatever the job started after the runner command; anything other than the player
        // service counts as no play.
        final Intent next = shadowOf(app).getNextStartedService();
        return next != null && next.getComponent().getClassName().equals(RadioChannelPlayerService.class.getName())
                ? next : null;
    }

    private long insertSchedule(long channelId, int minutes, int days, int enabled, long stopAfter, String backup) {
        final ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        // Minutes of the day become milliseconds: 480 gives 28,800,000 (08:00).
        values.put("time_in_day", minutes * 60000L);
        values.put("days_in_week", days);
        values.put("enabled", enabled);
        values.put("stop_after", stopAfter);
        values.put("backup_media_uri", backup);
        // The insert returns the new row's URI, whose last path segment is its id.
        return Long.parseLong(app.getContentResolver().insert(SimpleContract.getContentUri(app,
                RadioChannelsProvider.class, Schedules.class), values).getLastPathSegment());
    }

    /** The next time, after now, at the minute of the day. */
    private static long nextAt(int minutes) {
        final Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, minutes / 60);
        at.set(Calendar.MINUTE, minutes % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to the next day: at 10:00, nextAt(380) gives
        // tomorrow at 06:20.
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    private ScheduledAlarm alarmAt(long time) {
        // Matches only the exact millisecond, so the expected time must come from nextAt with the
        // same minute.
        for (ScheduledAlarm alarm : alarms())
            if (alarm.getTriggerAtMs() == time) return alarm;
        return null;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private ContentValues schedule(long id) {
        // Returns null once the row is gone, which the deletion checks rely on.
        for (ContentValues row : schedules())
            if (row.getAsLong("_id") == id) return row;
        return null;
    }

    private List<ContentValues> schedules() {
        // Reads every row of the Schedules table through query, inherited from FullFeatures.
        return query(RadioChannelsProvider.class, Schedules.class);
    }
}
