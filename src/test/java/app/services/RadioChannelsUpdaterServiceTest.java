/*
 * Runs RadioChannelsUpdaterService under Robolectric from its three starting points: the boot
 * broadcast with the repeating alarm it schedules, a package-replaced broadcast, and IntentBuilder
 * for all regions or one region. Each test seeds the RadioChannelsProvider tables through the
 * content resolver and starts an update. It then waits in host.runUntil until the reported states
 * or the table contents reach a given point, and compares rows written as '|'-joined strings.
 * Tests that stop StandInServer or bind another HttpServer to its port depend on the @After method
 * to free that port and start StandInServer again. States are collected by binding to the service
 * and registering a listener before the update starts.
 */
package app.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;

import app.Host;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.ChannelUrls;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import app.providers.RadioChannelsProvider.Schedules;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.StandInServer;

/**
 * The channel catalogue update (RadioChannelsUpdaterService), as the boot alarm, a package update and the
 * channels screen start it, against the stand-in radio web service.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelsUpdaterServiceTest {

    /**
     * One day in milliseconds. The alarm's interval is expected to be 2 * DAY = 172,800,000 ms,
     * and its first trigger no more than one DAY from now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that bind their own server on StandInServer.PORT after stopping the shared
     * one; otherwise it stays null.
     */
    private HttpServer other;

    @After
    public void restoreStandInServer() throws Exception {
        // Stopping with a delay of 0 frees the port at once, so this must come before
        // StandInServer.start, which binds that same port.
        if (other != null) other.stop(0);
        StandInServer.start();
    }

    @Test
    public void bootAlarmStoresTheCatalogueAndDropsAVanishedRegion() throws Exception {
        final Host host = new Host();
        // An older catalogue: Lagos with a favourite, played channel, and a region the server no longer lists, with a
        // channel, its stream and a schedule; the vanished channel's row id is that of a Lagos stream row.
        insert(Regions.class, "_id", 1, "display_name", "Lagos");
        // Region 7 is not in the server's list, since only ids 1, 2 and 3 remain afterwards. Its
        // channel, stream and schedule are expected to go with it.
        insert(Regions.class, "_id", 7, "display_name", "Old Town");
        // Arguments are channel id, region id, favorite and last_played. These favourite and
        // played values must still be there after the later region refresh (101|1|5000).
        channel(101, 1, 1, 5000);
        channel(701, 7, 0, 0);
        url(101, "http://old/101a");
        url(101, "http://old/101b");
        url(701, "http://old/701");
        // A schedule for channel 999, which has no channel row. It is expected to be gone
        // afterwards, like 701's, leaving only 101's.
        insert(Schedules.class, "channel_id", 999, "time_in_day", 0);
        insert(Schedules.class, "channel_id", 701, "time_in_day", 0);
        insert(Schedules.class, "channel_id", 101, "time_in_day", 0);

        // Boot is expected to schedule the repeating update alarm that updateAlarm finds.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final ShadowAlarmManager.ScheduledAlarm alarm = updateAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(2 * DAY, alarm.getIntervalMs());
        final Calendar first = Calendar.getInstance();
        // The first trigger lands at hour 5 local time, later than now and within a day. For
        // example, at 06:00 it must be 05:00 the next morning.
        first.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(5, first.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() && alarm.getTriggerAtMs() <= System.currentTimeMillis() + DAY);

        // Registered before the alarm fires so that no state change is missed.
        final List<Integer> states = states(host);
        // Sending the alarm's PendingIntent does what the alarm going off would do.
        alarm.operation.send();
        // Besides a -2 having been reported and -1 being the latest state, the condition waits for
        // channel 701's stream rows to be deleted, so the checks below see the tables after that
        // cleanup.
        assertTrue(host.runUntil(() -> states.contains(-2) && states.get(states.size() - 1) == -1
                && rows(ChannelUrls.class, "channel_id=701").isEmpty(), 10000));
        // Regions come back sorted by display_name (see rows), so Abuja, Kano, Lagos. The third
        // column is sub_channel_count.
        assertEquals(List.of("2|Abuja|2", "3|Kano|2", "1|Lagos|3"), rows(Regions.class, null, "_id", "display_name", "sub_channel_count"));
        // The catalogue update leaves only 101 in the channel table: 701 went with its region, and
        // no other channels are added yet.
        assertEquals(List.of("101"), rows(RadioChannels.class, null, "channel_id"));
        assertEquals(List.of("http://old/101a", "http://old/101b"), rows(ChannelUrls.class, null, "url"));
        assertEquals(List.of("101"), rows(Schedules.class, null, "channel_id"));

        // The channels screen of a stale region asks for its channels.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setAlwaysUpdateFromServer(true).start();
        // The region update is done once region 1 holds three channels.
        assertTrue(host.runUntil(() -> rows(RadioChannels.class, null, "channel_id").size() == 3, 10000));
        // 101 keeps its favourite flag and last_played of 5000. The new channels 102 and 103 get 0
        // for both.
        assertEquals(List.of("101|1|5000", "102|0|0", "103|0|0"),
                rows(RadioChannels.class, null, "channel_id", "favorite", "last_played"));
        // Channel 102's two streams keep the server's order as item_order 0 and 1.
        assertEquals(List.of("http://media.radio-stand-in.example/stream/eko-talk.mp3|0", "http://media.radio-stand-in.example/files/live.m3u8|1"),
                rows(ChannelUrls.class, "channel_id=102", "url", "item_order"));
        // Counts every stream row of the three channels after the region refresh.
        assertEquals(6, rows(ChannelUrls.class, null, "url").size());
    }

    @Test
    public void aPackageUpdateOfThisAppOnlyUpdatesTheCatalogue() throws Exception {
        final Host host = new Host();
        // A replaced package other than this app starts no service.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(shadowOf(app).peekNextStartedService());

        // The same broadcast for this app's own package runs the catalogue update, seen when three
        // regions are stored.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertTrue(host.runUntil(() -> rows(Regions.class, null, "_id").size() == 3, 10000));
    }

    @Test
    public void anUnreachableServerLeavesTheOldCatalogue() throws Exception {
        final Host host = new Host();
        insert(Regions.class, "_id", 7, "display_name", "Old Town");
        channel(701, 7, 1, 0);
        url(701, "http://old/701");
        // With the server down, every request of both updates below fails.
        StandInServer.stop();

        final List<Integer> states = states(host);
        // Both an all-regions update and a region 7 update are started; the wait covers both.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setAlwaysUpdateFromServer(true).start();
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 7).setAlwaysUpdateFromServer(true).start();
        assertTrue(host.runUntil(() -> states.contains(-2) && states.get(states.size() - 1) == -1, 10000));
        // Old Town stays although no list arrived, and its last_update remains 0.
        assertEquals(List.of("7|Old Town|0"), rows(Regions.class, null, "_id", "display_name", "last_update"));
        assertEquals(List.of("701|1"), rows(RadioChannels.class, null, "channel_id", "favorite"));
        assertEquals(List.of("http://old/701"), rows(ChannelUrls.class, null, "url"));
        // Its "updating" notification was up while it tried, and is gone.
        final RadioChannelsUpdaterService service = host.service(RadioChannelsUpdaterService.class);
        // The service ran in the foreground with notification id 2, then stopped it and removed
        // the notification.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void aChannelWithoutARegionIdLeavesTheRegionAsItWas() throws Exception {
        final Host host = new Host();
        insert(Regions.class, "_id", 1, "display_name", "Lagos");
        channel(101, 1, 1, 0);
        url(101, "http://old/101");
        StandInServer.stop();
        // A second server on the loopback address and the same port. Only /api/radios has a
        // handler.
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 0);
        other.createContext("/api/radios", x -> {
            // Two channels: 102 with region_id "1", and 104 with no region_id at all.
            final byte[] body = ("{\"data\":[{\"id\":102,\"region_id\":\"1\",\"name\":\"Eko\",\"created_at\":\"2019-03-01 08:00:00\","
                    + "\"updated_at\":\"2019-03-01 08:00:00\",\"url\":\"http://new/102\"},{\"id\":104,\"name\":\"Nowhere FM\","
                    + "\"created_at\":\"2019-03-01 08:00:00\",\"updated_at\":\"2019-03-01 08:00:00\",\"url\":\"http://new/104\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is known up front, so the response is sent with a fixed length.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            // Closing the exchange ends the response.
            x.close();
        });
        other.start();

        final List<Integer> states = states(host);
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setAlwaysUpdateFromServer(true).start();
        assertTrue(host.runUntil(() -> states.contains(-2) && states.get(states.size() - 1) == -1, 10000));
        // The answer is not half stored: the region keeps its channels and is asked again next time.
        assertEquals(List.of("101|1"), rows(RadioChannels.class, null, "channel_id", "favorite"));
        assertEquals(List.of("http://old/101"), rows(ChannelUrls.class, null, "url"));
        // last_update stays 0, which leaves the region due for another request.
        assertEquals(List.of("0"), rows(Regions.class, null, "last_update"));
        assertTrue(shadowOf(host.service(RadioChannelsUpdaterService.class)).isForegroundStopped());
    }

    /**
     * The content URI SimpleContract builds for the given table of RadioChannelsProvider.
     */
    private static Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(RuntimeEnvironment.getApplication(), RadioChannelsProvider.class, table);
    }

    private void insert(Class<?> table, Object... keysAndValues) {
        final ContentValues values = new ContentValues();
        // Keys sit at even positions and values at the following odd ones. Each value is stored as
        // its String form. An odd-length argument list throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        // The resolver's insert returns null when the row was not stored, so a failed seed fails
        // here.
        assertNotNull(app.getContentResolver().insert(uri(table), values));
    }

    private void channel(long id, long regionId, int favorite, long lastPlayed) {
        insert(RadioChannels.class, "channel_id", id, "display_name", "Channel " + id,
                "region_id", regionId, "favorite", favorite, "last_played", lastPlayed);
    }

    private void url(long channelId, String url) {
        // Every seeded stream gets item_order 0, so their order in rows comes from _id, which
        // follows insertion order.
        insert(ChannelUrls.class, "channel_id", channelId, "url", url, "item_order", 0);
    }

    /** Rows of a table, ordered by _id, each its columns joined by '|'. */
    private List<String> rows(Class<?> table, String selection, String... columns) {
        final List<String> out = new ArrayList<>();
        // Regions are sorted by display_name and all other tables by _id.
        try (Cursor c = app.getContentResolver().query(uri(table), columns, selection, null,
                table == Regions.class ? "display_name" : "_id")) {
            while (c.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                // Columns are read in projection order. A null value is appended as "null" by
                // StringBuilder.
                for (int i = 0; i < columns.length; i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    /** The states the updater reports to bound clients from now on. */
    private static List<Integer> states(Host host) throws Exception {
        // The runUntil condition reads this list while the listener adds to it. A copy-on-write
        // list lets contains and get run during those additions.
        final List<Integer> states = new CopyOnWriteArrayList<>();
        // Binds straight to the service instance the Host holds, and wraps its binder as the AIDL
        // interface.
        IWakeLockService.Stub.asInterface(host.service(RadioChannelsUpdaterService.class).onBind(null))
                .registerEventListener(new IWakeLockServiceEventListener.Stub() {
                    @Override
                    public void onStateChanged(int state) {
                        states.add(state);
                    }

                    @Override
                    public void onMessage(Message msg) {
                    }
                });
        // The list fills as the service reports states.
        return states;
    }

    /** Hands a system broadcast to the manifest's receivers for it, as the system does. */
    private void deliver(Intent intent) throws Exception {
        // Resolves receivers from the manifest's filters, creates each through its no-argument
        // constructor and calls onReceive on the test thread.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    private ShadowAlarmManager.ScheduledAlarm updateAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.getIntervalMs() > 0) return a;
        throw new AssertionError("no repeating alarm");
    }
}
