/*
 * Exercises the podcasts page of MainActivity and PodcastUpdaterService against StandInServer,
 * seeding and reading the provider's podcasts and podcast_episodes tables directly. The page tests
 * find the PodcastsFragment's view, click rows and poll with host.runUntil up to WAIT. The updater
 * tests start updater intents and then check rows and counts of logged requests. Through the
 * service binders they also check whether the updater or player has ended. This file has its own
 * find, which accepts a null view, and click, which climbs to a clickable ancestor. playerState,
 * find and click are public.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.WakeLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/**
 * Podcasts: the podcasts tab of MainActivity on a fresh install, a podcast's episodes, playing one, and the
 * updates of PodcastUpdaterService.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {

    /** Upper bound of a wait (a wait ends as soon as its condition holds). */
    private static final long WAIT = 20000;
    /**
     * The path and query of podcast 5's episode download, matched against the end of each logged
     * request.
     */
    private static final String EPISODES_5 = "/api/podcasts/podcast-episodes?podcast_id=5";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newUserOpensAPodcastAndPlaysAnEpisode() throws Exception {
        final Host host = new Host();
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = ma.getWindow().getDecorView();

        // Nothing is stored yet: the empty list itself downloads the podcasts.
        click(find(root, "Podcasts"));
        // With no podcasts stored, the page downloads them itself; both titles must show.
        assertTrue(host.runUntil(() -> find(page(ma), "Lagos Tech Talk") != null && find(page(ma), "Naija Stories") != null, WAIT));

        click(find(page(ma), "Lagos Tech Talk"));
        assertTrue(host.runUntil(() -> find(page(ma), "Startups in Yaba") != null && find(page(ma), "Fintech at home") != null
                && find(page(ma), "Power and data") != null, WAIT));
        // Opening a podcast replaces the podcast list by its episodes, so the other podcast is no
        // longer shown.
        assertNull(find(page(ma), "Naija Stories"));

        // The tap goes through MainActivity to the player, and the playing episode is marked. The stand-in player
        // reads a file at once, so this episode comes as an endless stream to be still playing when looked at.
        final ContentValues endless = new ContentValues();
        endless.put("uri", "http://media.radio-stand-in.example/stream/episode-52.mp3");
        // Points episode 52 at a stream on the server instead of an audio file, so it is still
        // playing when checked.
        app.getContentResolver().update(uri("podcast_episodes"), endless, "_id=52", null);
        click(find(page(ma), "Fintech at home"));
        // Waits for both the playing marker on the episode row and the server's log of the stream
        // request.
        assertTrue(host.runUntil(() -> playingEffectShown(find(page(ma), "Fintech at home"))
                && requests("/stream/episode-52.mp3") > 0, WAIT));
        // The player's state names episode 52 as the one playing.
        assertEquals(52, playerState(host).getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID));
        // Only the playing episode's row carries the marker.
        assertTrue(!playingEffectShown(find(page(ma), "Startups in Yaba")));

        // An episode played to its end ends the player: no episode is marked and the playing notification goes.
        final RadioChannelPlayerService player = host.service(RadioChannelPlayerService.class);
        click(find(page(ma), "Startups in Yaba"));
        // Episode 51 is an audio file that plays to its end: the state bundle empties, foreground
        // is stopped and neither row shows the marker.
        assertTrue(host.runUntil(() -> requests("/audio/episode-51.mp3") > 0 && playerState(host).isEmpty()
                && shadowOf(player).isForegroundStopped() && !playingEffectShown(find(page(ma), "Startups in Yaba"))
                && !playingEffectShown(find(page(ma), "Fintech at home")), WAIT));

        ma.onBackPressed();
        // Back from the episodes shows the podcast list again.
        assertTrue(host.runUntil(() -> find(page(ma), "Naija Stories") != null && find(page(ma), "Startups in Yaba") == null, WAIT));
        // This test stops the player itself, as the class has no @After.
        host.stopPlayer();
    }

    @Test
    public void updatesReplaceChangedRowsAndDropWhatTheServerNoLongerLists() throws Exception {
        final Host host = new Host();
        // Seeds podcast 99 with episode 991, and podcast 5 with last_update 1000, episode 59 and
        // favourite episode 51.
        podcast(99, "Gone podcast", 1000);
        episode(991, 99, 0);
        podcast(5, "Old title", 1000);
        episode(59, 5, 0);
        episode(51, 5, 1);

        // Updates all podcasts from the server's list.
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        // The dropped podcast's episodes go after the podcasts are written.
        assertTrue(host.runUntil(() -> "Lagos Tech Talk".equals(value("podcasts", 5, "title"))
                && value("podcast_episodes", 991, "_id") == null, WAIT));
        // Podcast 99 is gone and podcast 6, new from the server, is stored.
        assertNull(value("podcasts", 99, "_id"));
        assertNotNull(value("podcasts", 6, "_id"));
        // A replaced podcast asks for its episodes again.
        assertEquals("0", value("podcasts", 5, "last_update"));

        // Counts episode downloads made so far, so only this test's are measured.
        final long before = requests(EPISODES_5);
        PodcastUpdaterService.IntentBuilder.newPodcastUpdater(app, 5).start();
        // A last_update other than 0 shows the episodes have been written.
        assertTrue(host.runUntil(() -> !"0".equals(value("podcasts", 5, "last_update")), WAIT));
        // Episode 59 is dropped and 52 and 53 added, leaving 51 to 53.
        assertEquals(List.of("51", "52", "53"), episodeIds(5));
        // Episode 51 keeps its favourite flag of 1 through the update.
        assertEquals("1", value("podcast_episodes", 51, "favorite"));
        // Exactly one episode download was made for the update.
        assertEquals(before + 1, requests(EPISODES_5));

        // Once loaded, opening the podcast again downloads nothing.
        PodcastUpdaterService.IntentBuilder.newPodcastUpdater(app, 5).start();
        // Gives a second download up to 1 s to happen before the count is checked.
        host.runUntil(() -> false, 1000);
        assertEquals(before + 1, requests(EPISODES_5));
    }

    @Test
    public void eachListLoadsANewAdWhenItIsShownAgain() {
        final Host host = new Host();
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(find(ma.getWindow().getDecorView(), "Podcasts"));
        assertTrue(host.runUntil(() -> find(page(ma), "Lagos Tech Talk") != null && listAd(ma) != null, WAIT));
        // Kept to compare by identity after the episodes list has replaced this list and back has
        // brought it again.
        final View podcastsAd = listAd(ma);
        click(find(page(ma), "Lagos Tech Talk"));
        assertTrue(host.runUntil(() -> find(page(ma), "Startups in Yaba") != null && listAd(ma) != null, WAIT));
        final View episodesAd = listAd(ma);

        // Each list's ad was destroyed when the other list took its place.
        ma.onBackPressed();
        assertTrue(host.runUntil(() -> find(page(ma), "Naija Stories") != null && listAd(ma) != null, WAIT));
        // Back shows a different ad view for the podcasts list.
        assertNotSame(podcastsAd, listAd(ma));
        click(find(page(ma), "Lagos Tech Talk"));
        assertTrue(host.runUntil(() -> find(page(ma), "Startups in Yaba") != null && listAd(ma) != null, WAIT));
        // Opening the podcast again shows a different ad view for the episodes too.
        assertNotSame(episodesAd, listAd(ma));
    }

    @Test
    public void failedDownloadsKeepWhatIsStoredAndSendNoPostIntents() throws Exception {
        final Host host = new Host();
        // The broadcast the updater is given to send when done; the test checks it is not sent.
        final PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("podcasts-updated"), PendingIntent.FLAG_IMMUTABLE);
        // The server answers no request of the podcasts' API.
        StandInServer.stop();
        // The server restarts with the standin.data property set to an empty temporary directory.
        System.setProperty("standin.data", Files.createTempDirectory("no-data").toString());
        try {
            StandInServer.start();
            // With the podcasts table empty, setUpdateOnlyIfEmpty(true) still lets the updater
            // download.
            PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).setUpdateOnlyIfEmpty(true)
                    .addPostPendingIntents(done).start();
            // Waits for the request and for the updater to end its commands, so the checks below
            // see the final state.
            assertTrue(host.runUntil(() -> requests("/api/podcasts?cc=NG") > 0 && updaterIdle(host), WAIT));
            // The failed download stored no podcast.
            assertEquals(List.of(), podcastIds());

            // Seeds podcast 5 with last_update 0, episodes not yet loaded, and one favourite
            // episode 59.
            podcast(5, "Lagos Tech Talk", 0);
            episode(59, 5, 1);
            PodcastUpdaterService.IntentBuilder.newPodcastUpdater(app, 5).addPostPendingIntents(done).start();
            assertTrue(host.runUntil(() -> requests(EPISODES_5) > 0 && updaterIdle(host), WAIT));
            // The failed episode download keeps episode 59 and leaves last_update at 0.
            assertEquals(List.of("59"), episodeIds(5));
            assertEquals("0", value("podcasts", 5, "last_update"));
            // Neither failed update broadcast the done intent.
            assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "podcasts-updated".equals(i.getAction())));
        } finally {
            // Restarts the server with its default data for later tests, whatever the outcome.
            StandInServer.stop();
            System.clearProperty("standin.data");
            StandInServer.start();
        }
    }

    /** Whether the podcast updater's commands have all ended. */
    private static boolean updaterIdle(Host host) {
        try {
            // Binds the updater in the same process and reads its state through IWakeLockService;
            // a RemoteException is rethrown unchecked so lambdas can call this.
            return IWakeLockService.Stub.asInterface(host.service(PodcastUpdaterService.class).onBind(null))
                    .getServiceState() == WakeLockService.SERVICE_STATE_IDLE;
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> podcastIds() {
        final List<String> ids = new ArrayList<>();
        // Ordered by _id, so the list compares in a fixed order.
        try (Cursor c = app.getContentResolver().query(uri("podcasts"), new String[]{"_id"}, null, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /** The podcasts tab's page, once made. */
    private static View page(MainActivity ma) {
        for (Fragment f : ma.getSupportFragmentManager().getFragments())
            if (f instanceof PodcastsFragment) return f.getView();
        return null;
    }

    /** The placeholder of the ad shown in the page's list, or null. */
    private static View listAd(MainActivity ma) {
        final View page = page(ma);
        // The ad row is found by its "Ad" text inside the page's list.
        return page == null ? null : find(page.findViewById(R.id.fad7_f5f48ccd__recycler_view), "Ad");
    }

    /** The player's state as its clients read it; empty while no player runs. */
    public static Bundle playerState(Host host) {
        try {
            final Bundle state = IWakeLockService.Stub.asInterface(host.service(RadioChannelPlayerService.class)
                    .onBind(null)).getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE);
            // A null bundle becomes an empty one, so callers can test isEmpty while no player
            // runs.
            return state != null ? state : new Bundle();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean playingEffectShown(View title) {
        // Climbs two levels from the title to the episode row and reads its playing marker; a
        // missing title counts as not shown.
        return title != null && ((View) title.getParent().getParent()).findViewById(
                R.id.adapter__podcast_episode__list_item__episode__image__playing_effect).getVisibility() == View.VISIBLE;
    }

    /** How many requests the stand-in server had whose path and query end so. */
    private static long requests(String end) {
        try {
            // Counts the logged requests whose text ends with the given path and query.
            return StandInServer.start().requests().stream().filter(r -> r.endsWith(end)).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Uri uri(String table) {
        // "podcasts" maps to the Podcasts table and any other name to PodcastEpisodes.
        return SimpleContract.getContentUri(app, RadioChannelsProvider.class, "podcasts".equals(table)
                ? RadioChannelsProvider.Podcasts.class : RadioChannelsProvider.PodcastEpisodes.class);
    }

    private void podcast(long id, String title, long lastUpdate) {
        final ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        v.put("last_update", lastUpdate);
        app.getContentResolver().insert(uri("podcasts"), v);
    }

    private void episode(long id, long podcastId, int favorite) {
        final ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("podcast_id", podcastId);
        // The title comes from the id, for example "Episode 59".
        v.put("title", "Episode " + id);
        v.put("favorite", favorite);
        app.getContentResolver().insert(uri("podcast_episodes"), v);
    }

    private String value(String table, long id, String column) {
        try (Cursor c = app.getContentResolver().query(uri(table), new String[]{column}, "_id=" + id, null, null)) {
            // Gives null when no row has this _id or the cursor is null, so tests can check that a
            // row is gone.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<String> episodeIds(long podcastId) {
        final List<String> ids = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri("podcast_episodes"), new String[]{"_id"},
                "podcast_id=" + podcastId, null, "_id")) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /** Clicks a view, or the clickable view holding it, as a tap would. */
    public static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // Climbs to the nearest isClickable view, which is the text view itself when it is
        // clickable, and clicks it.
        v.performClick();
    }

    /** The shown text view with this text, or null. */
    public static View find(View v, String text) {
        // A null start, such as a page not made yet, gives null, so waits can poll before the page
        // exists.
        if (v == null) return null;
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
