/*
 * Exercises RadioChannelPlayerService under Robolectric against a local HTTP server. Each test
 * calls start() to build a Host, bind the player service and start StandInServer, loads regions
 * through the updater service, then starts channels by intent and polls with host.runUntil until
 * the player state read through the binder reaches the expected value. The assertions check which
 * media paths the server saw, the dead-stream reports it received, the foreground and posted
 * notifications, the stored settings and scheduled alarms. Two tests open their own loopback
 * ServerSocket to decide when a playlist arrives or a stream drops.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppSettings;

import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServer;

/**
 * Playing a channel: streams in order, playlists, the notification, dead streams, calls and the network's return.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {

    private static final Radio.RadioState PLAYING = Radio.RadioState.RADIO_STATE_PLAYING;

    /**
     * Shared by every helper that needs a Context, content resolver or system service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These three are null until start() runs, and stopPlayer checks player before touching host.
     */
    private Host host;
    private RadioChannelPlayerService player;
    private StandInServer server;

    @Test
    public void playsChannelTappedInMainActivityWithNotificationPauseAndStop() throws Exception {
        start();
        final View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // runUntil is wrapped in assertTrue here, so the test fails when the condition is not met
        // within the given milliseconds.
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 20000));
        click(find(root, "LAGOS"));
        assertTrue(host.runUntil(() -> find(root, "Lagos One FM") != null, 20000));
        // Snapshot of the request count so that media(before) sees only what the tap on the
        // channel fetched, not the region loading.
        final int before = server.requests().size();
        click(find(root, "Lagos One FM"));
        assertTrue(host.runUntil(() -> state(player) == PLAYING, 20000));

        // The first stream in item_order plays; the .pls of the second is read up front.
        assertEquals(List.of("/files/live.pls", "/stream/lagos-one.mp3"), media(before));
        // query returns -1 when no row comes back, so a positive value needs both the row and a
        // stamped last_played.
        assertTrue(query("SELECT last_played FROM radio_channels WHERE channel_id=101") > 0);
        assertEquals(1, AppSettings.getUserChannelPlayedCount(app));

        // The foreground notification names the channel and its region; its pause leaves a paused one behind.
        final Notification playing = shadowOf(player).getLastForegroundNotification();
        // RemoteViews.apply inflates the notification layout into a real View tree, so its ids can
        // be looked up and its buttons clicked.
        View views = playing.contentView.apply(app, new FrameLayout(app));
        assertEquals("Lagos One FM", ((TextView) views.findViewById(R.id.text__title)).getText().toString());
        assertEquals("Lagos", ((TextView) views.findViewById(R.id.text__subtitle)).getText().toString());
        views.findViewById(R.id.image__play_pause).performClick();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null state means playerState gave no bundle, that is, no player is running;
        // notification 1 must also be a new object, not the one posted while playing.
        assertTrue(host.runUntil(() -> state(player) == null && shadowOf(player).isForegroundStopped()
                && shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(1) != playing, 10000));

        // The paused notification plays the channel again, and its stop takes it away.
        final Notification paused = shadowOf(nm).getNotification(1);
        // Without FLAG_ONGOING_EVENT the paused notification is not pinned once the service has
        // left the foreground.
        assertEquals(0, paused.flags & Notification.FLAG_ONGOING_EVENT);
        views = paused.contentView.apply(app, new FrameLayout(app));
        views.findViewById(R.id.image__play_pause).performClick();
        assertTrue(host.runUntil(() -> state(player) == PLAYING, 10000));
        // The pause here comes from an intent, so the stop button below is tried on views from the
        // earlier paused notification.
        RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
        assertTrue(host.runUntil(() -> state(player) == null, 10000));
        views.findViewById(R.id.image__stop).performClick();
        assertTrue(host.runUntil(() -> shadowOf(nm).getNotification(1) == null, 10000));
    }

    @Test
    public void playlistLinesAreStreamsAndADeadStreamIsReportedBeforeTheNext() throws Exception {
        start();
        loadRegion("Lagos");
        loadRegion("Kano");

        // A standard .pls ([playlist], NumberOfEntries, File1, Title1, Length1, Version) gives its one stream.
        int before = server.requests().size();
        // Reports are counted separately from requests, because reports(from, channel) indexes
        // into server.reports().
        final int reports = server.reports().size();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 103).start();
        assertTrue(host.runUntil(() -> state(player) == PLAYING, 20000));
        assertEquals(List.of("/files/live.pls", "/stream/playlist-live.mp3"), media(before));
        // An empty list shows the working playlist stream caused no dead-stream report.
        assertEquals(List.of(), reports(reports, 103));

        // The dead first stream is reported with the channel's and the stream's ids; the next one plays.
        before = server.requests().size();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 301).start();
        // Both conditions are polled together because the report for the dead stream may arrive
        // after the next stream is already playing.
        assertTrue(host.runUntil(() -> state(player) == PLAYING && !reports(reports, 301).isEmpty(), 20000));
        assertEquals(List.of("/stream/gone.mp3", "/stream/kano-gold.mp3"), media(before));
        // The body carries the channel id 301 and the id 3011 of its first stream.
        assertEquals(List.of("radio_id=301&stream_id=3011"), reports(reports, 301));
    }

    @Test
    public void channelWithoutStreamsErrsAndOneWhoseStreamsAllFailIsReportedAndTheUserTold() throws Exception {
        start();
        loadRegion("Kano");

        // No stream URL: clients read an error; nothing is fetched or reported, and no notification shows.
        app.getContentResolver().delete(urls(), "channel_id=302", null);
        // Both snapshots are taken before the intent, so later checks see only this play.
        final int before = server.requests().size(), reports = server.reports().size();
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 302).start();
        assertTrue(host.runUntil(() -> state(player) == Radio.RadioState.RADIO_STATE_ERROR, 10000));
        assertEquals(List.of(), media(before));
        assertEquals(List.of(), reports(reports, 302));
        // Null because nothing in this test has put the service in the foreground yet.
        assertEquals(null, shadowOf(player).getLastForegroundNotification());

        // Every stream failing: each is reported, then the user is told and the player ends.
        final ContentValues dead = new ContentValues();
        // Pointing all of channel 301's rows at the dead path makes both of its streams fail.
        dead.put("url", "http://media.radio-stand-in.example/stream/gone.mp3");
        app.getContentResolver().update(urls(), dead, "channel_id=301", null);
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 301).start();
        // Waits for both reports, no player and a stopped foreground at once, so the assertions
        // below read the final state.
        assertTrue(host.runUntil(() -> reports(reports, 301).size() == 2 && state(player) == null
                && shadowOf(player).isForegroundStopped(), 20000));
        // reports() sorts its result, so the order in which the two reports arrived does not
        // matter.
        assertEquals(List.of("radio_id=301&stream_id=3011", "radio_id=301&stream_id=3012"), reports(reports, 301));
        assertEquals(app.getString(R.string.msg__channel_not_available), ShadowToast.getTextOfLatestToast());
        // After a channel that could not play, the stored id is -1; compare the call test, where
        // 101 is kept.
        assertEquals(-1, AppSettings.getUserLastPlayingStreamId(app));
    }

    @Test
    public void aChannelStartedWhileTheLastOneStillLoadsItsPlaylistKeepsTheForeground() throws Exception {
        start();
        loadRegion("Lagos");
        // Port 0 takes any free port, with a backlog of 5 on the loopback address;
        // try-with-resources closes the socket at the end, which makes accept throw and ends the
        // thread.
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The first channel's one stream is a playlist from a host that answers only when the test lets it.
            final List<Socket> clients = new CopyOnWriteArrayList<>();
            // This thread only accepts and never writes, so the player's playlist request hangs
            // until the test answers it.
            final Thread acceptor = new Thread(() -> {
                try {
                    while (true) clients.add(socket.accept());
                } catch (IOException e) {
                    // The test is over.
                }
            });
            // As a daemon it cannot keep the JVM alive if a test fails before the socket closes.
            acceptor.setDaemon(true);
            acceptor.start();
            // Leaves row 1012 as channel 101's only URL, which the update below then points at the
            // slow host.
            app.getContentResolver().delete(urls(), "channel_id=101 AND id<>1012", null);
            final ContentValues values = new ContentValues();
            values.put("url", "http://localhost:" + socket.getLocalPort() + "/slow.pls");
            app.getContentResolver().update(urls(), values, "channel_id=101", null);
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
            // One accepted connection shows the first player is now blocked reading its playlist.
            assertTrue(host.runUntil(() -> clients.size() == 1, 20000));

            // Meanwhile the user starts another channel, which plays in the foreground.
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 102).start();
            // Checking the title ties the foreground notification to channel 102 rather than to
            // the first player.
            assertTrue(host.runUntil(() -> state(player) == PLAYING && !shadowOf(player).isForegroundStopped()
                    && "Eko Talk Radio".equals(title(shadowOf(player).getLastForegroundNotification())), 20000));

            // The late playlist reaches the first player, which ends without taking the foreground or leaving it.
            clients.get(0).getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/x-scpls\r\n"
                    + "Connection: close\r\n\r\n[playlist]\nFile1=http://media.radio-stand-in.example/stream/lagos-one.mp3\n")
                    .getBytes(StandardCharsets.US_ASCII));
            clients.get(0).close();
            // playerThreads counts threads with a frame in RadioChannelPlayer, so 1 means the
            // first player's thread has finished and only channel 102's remains.
            assertTrue(host.runUntil(() -> playerThreads() == 1, 20000));
            // The binder state still names channel 102, so the late playlist did not take over the
            // player.
            assertEquals(102, playerState(player).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
            assertFalse(shadowOf(player).isForegroundStopped());
            assertEquals("Eko Talk Radio", title(shadowOf(player).getLastForegroundNotification()));
        }
    }

    @Test
    public void callStopsPlaybackWhichResumesAfterTheCallAndOnTheNextLaunch() throws Exception {
        // Both permissions are granted before start() so the app can watch ringing and outgoing
        // calls.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        start();
        loadRegion("Lagos");
        final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Channel 101 is started with the catalogue's URLs, unchanged.
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
        assertTrue(host.runUntil(() -> state(player) == PLAYING, 20000));

        // A ringing phone stops the play and keeps the channel; no play starts during the call.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(host.runUntil(() -> state(player) == null, 10000));
        // The channel id is kept under the last-playing setting so the resume below knows what to
        // play.
        assertEquals(101, AppSettings.getUserLastPlayingStreamId(app));
        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 102).start();
        // A condition that is never true makes runUntil just run the host for 500 ms, giving a
        // start during the call time to happen.
        host.runUntil(() -> false, 500);
        assertEquals(null, state(player));

        // After the call, CommonReceiver has JobService resume the channel a second later.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The broadcast after the state turns idle is what the app's receiver reacts to.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // fireDueAlarms always returns true, so putting it first in the condition fires due alarms
        // on every poll until the channel is playing again.
        assertTrue(host.runUntil(() -> fireDueAlarms() && state(player) == PLAYING && playerState(player).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) == 101, 20000));

        // An outgoing call stops it too; the next start of MainActivity resumes it.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertTrue(host.runUntil(() -> state(player) == null, 10000));
        // Building and setting up MainActivity is what triggers the resume of the stored channel.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(host.runUntil(() -> state(player) == PLAYING && playerState(player).getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) == 101, 20000));
    }

    @Test
    public void playLostWithTheNetworkResumesWhenItReturns() throws Exception {
        start();
        loadRegion("Lagos");
        final ComponentName receiver = new ComponentName(app, NetworkConnectivityReceiver.class);
        final PackageManager pm = app.getPackageManager();
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The channel's one stream comes from a host whose connections the test drops, as a lost network does.
            final List<Socket> clients = new CopyOnWriteArrayList<>();
            // serve answers every connection with the start of a stream and keeps each socket in
            // clients so the test can drop them.
            final Thread streamer = new Thread(() -> serve(socket, clients));
            streamer.setDaemon(true);
            streamer.start();
            // Keeps only row 1011 for channel 101, so the resumed play must connect to this host
            // again.
            app.getContentResolver().delete(urls(), "channel_id=101 AND id<>1011", null);
            final ContentValues values = new ContentValues();
            values.put("url", "http://localhost:" + socket.getLocalPort() + "/live.mp3");
            app.getContentResolver().update(urls(), values, "channel_id=101", null);
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).start();
            assertTrue(host.runUntil(() -> state(player) == PLAYING, 20000));

            final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Saved so the same connected network can be restored later.
            final NetworkInfo connected = cm.getActiveNetworkInfo();
            // A disconnected Wi-Fi network becomes the active one before the connections are
            // dropped.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // Closing the sockets ends the stream, so playback fails while the network reads as
            // down.
            for (Socket s : clients) s.close();
            assertTrue(host.runUntil(() -> state(player) == null, 20000));
            assertEquals(101, AppSettings.getUserLastPlayingStreamId(app));

            // The network comes back: the receiver, enabled by the play, has the channel resumed.
            shadowOf(cm).setActiveNetworkInfo(connected);
            // The receiver is enabled as a side effect of the earlier play, not by this test.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
            // The receiver is called directly with a connectivity intent instead of through a
            // system broadcast.
            new NetworkConnectivityReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            assertTrue(host.runUntil(() -> fireDueAlarms() && state(player) == PLAYING, 20000));
            // Two connections: the first play and the resumed one.
            assertEquals(2, clients.size());

            // Stopped by the user, nothing is left to resume: the service going away disables the receiver.
            RadioChannelPlayerService.IntentBuilder.newPauser(app).start();
            assertTrue(host.runUntil(() -> state(player) == null, 10000));
            // onDestroy is called directly, as the system would when the service goes away.
            player.onDestroy();
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        }
    }

    //==============================================================================================

    @After
    public void stopPlayer() {
        // Runs after every test; tests that never called start() leave player null and skip this.
        if (player != null) host.stopPlayer();
    }

    /**
     * The order matters: host must exist before it can create the service, and the server starts
     * before any test fetches.
     */
    private void start() throws IOException {
        host = new Host();
        player = host.service(RadioChannelPlayerService.class);
        server = StandInServer.start();
    }

    /** The player state that bound clients read, or null with no player. */
    public static Bundle playerState(RadioChannelPlayerService player) {
        try {
            // onBind(null) gives the service's binder, which asInterface wraps so the test reads
            // the state as a bound client would.
            return IWakeLockService.Stub.asInterface(player.onBind(null))
                    .getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE);
        } catch (RemoteException e) {
            // A RemoteException is rethrown unchecked so the lambdas passed to runUntil need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the RadioState stored in the player's state bundle, or null when the bundle itself is
     * null.
     */
    public static Radio.RadioState state(RadioChannelPlayerService player) {
        final Bundle b = playerState(player);
        return b == null ? null : (Radio.RadioState) b.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
    }

    /** How many event listeners of the class's instances the player holds. */
    public static int listeners(RadioChannelPlayerService player, Class<?> of) {
        // Reads the service's private listeners field by reflection, since no public getter is
        // used for it.
        final RemoteCallbackList<?> listeners = ReflectionHelpers.getField(player, "listeners");
        int count = 0;
        // A callback counts when its class is declared inside of, so inner and anonymous listener
        // classes of that class are found.
        for (int i = listeners.getRegisteredCallbackCount() - 1; i >= 0; i--)
            if (listeners.getRegisteredCallbackItem(i).getClass().getEnclosingClass() == of) count++;
        return count;
    }

    /** The title that a notification of the player shows, or null. */
    private String title(Notification notification) {
        // Inflates the notification's layout and reads the title view, the same way the tests
        // check notifications directly.
        return notification == null ? null : ((TextView) notification.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.text__title)).getText().toString();
    }

    /** How many players' threads are running. */
    private static long playerThreads() {
        // startsWith on this binary name also matches classes nested in RadioChannelPlayer, such
        // as its anonymous classes.
        final String cls = RadioChannelPlayerService.class.getName() + "$RadioChannelPlayer";
        // Each thread counts once however many matching frames its stack has, because anyMatch
        // stops at the first.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(cls))).count();
    }

    /** Fetches a region's channels as its screen does. */
    private void loadRegion(String name) {
        // The all-regions update runs first so that the regions table holds the named row.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).start();
        // Kept as a subquery string so it can be reused inside the channel count below.
        final String region = "SELECT _id FROM regions WHERE display_name='" + name + "'";
        assertTrue(host.runUntil(() -> query(region) > 0, 20000));
        // setAlwaysUpdateFromServer(true) makes the region's channels come from the server instead
        // of any cached copy.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, query(region)).setAlwaysUpdateFromServer(true)
                .start();
        assertTrue(host.runUntil(() -> query("SELECT COUNT(*) FROM radio_channels WHERE region_id=(" + region + ")") > 0,
                20000));
    }

    /** The first column of the first row of a raw query, or -1. */
    private long query(String sql) {
        // The whole statement is passed as the selection; the tests rely on the query parameter
        // added to the uri for the provider to run it as given.
        final Uri uri = SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                .buildUpon().appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                        SimpleContract.TRUE_AS_STRING).build();
        try (Cursor c = app.getContentResolver().query(uri, null, sql, null, null)) {
            // A null cursor or an empty result gives -1, so checks of the form query(...) > 0 fail
            // in both cases.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private Uri urls() {
        // The URL rows of every channel; tests delete and update them with a channel_id selection.
        return SimpleContract.getContentUri(app, RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class);
    }

    /** Paths asked of the media host since request {@code from}, logos aside. */
    private List<String> media(int from) {
        final List<String> result = new ArrayList<>();
        // Keeps requests naming the media host between spaces, drops logo paths under /img/, and
        // takes the text after the last space as the path.
        for (String r : server.requests().subList(from, server.requests().size()))
            if (r.contains(" media.radio-stand-in.example ") && !r.contains("/img/"))
                result.add(r.substring(r.lastIndexOf(' ') + 1));
        return result;
    }

    /** The dead-stream reports of a channel since report {@code from}, sorted. */
    private List<String> reports(int from, long channel) {
        final List<String> result = new ArrayList<>();
        // The trailing & stops channel 30 from matching a report for 301.
        for (String r : server.reports().subList(from, server.reports().size()))
            if (r.startsWith("radio_id=" + channel + "&")) result.add(r);
        // sort(null) uses the strings' natural order.
        result.sort(null);
        return result;
    }

    /** Fires the alarms due within two seconds, as the system would; always true. */
    private boolean fireDueAlarms() {
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled list is copied because cancel changes it while the loop runs; alarms due
        // within 2000 ms of now are fired.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(am).getScheduledAlarms()))
            if (a.operation != null && a.triggerAtTime <= System.currentTimeMillis() + 2000) {
                // Cancelling before sending keeps the same alarm from firing again on the next
                // poll.
                am.cancel(a.operation);
                try {
                    a.operation.send();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        return true;
    }

    /** Answers each connection with the start of an endless chunked mp3 stream, then sends no more. */
    private static void serve(ServerSocket socket, List<Socket> clients) {
        try {
            // Loops until the socket is closed, when accept throws and the thread ends.
            while (true) {
                final Socket s = socket.accept();
                clients.add(s);
                final OutputStream out = s.getOutputStream();
                // The chunk size 1000 is hex, so it matches the 0x1000, that is 4096, zero bytes
                // written next.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[0x1000]);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                // No closing zero-length chunk follows, so the client keeps waiting for data on an
                // open stream.
                out.flush();
            }
        } catch (IOException e) {
            // The test is over.
        }
    }

    public static View find(View v, String text) {
        // Matches only a visible TextView whose text equals the given string exactly.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        // Searches depth first and returns the first match, or null when none is found.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the row or button that holds the view. */
    public static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // The loop climbs the parents until it reaches a view with a click listener; a view with
        // no such ancestor throws at the top, since getParent then is not a View.
        v.performClick();
    }
}
