/*
 * Drives MainActivity's first tab under Robolectric against StandInServer: the region list, a
 * region's channels, the search box, the external search picker and the list's ad. Each test
 * builds a new Host and starts an activity. It then polls the view tree with host.runUntil until
 * the expected texts show, and some tests count the server's logged requests after a mark taken
 * first. The static helpers await, find, click, texts, stations and requestsSince are imported by
 * FavouritesAndRecentTest. find and texts only see shown TextViews, and stations drops the "Ad"
 * text.
 */
package app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Host;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;

import bratania.android.simpleprovider.SimpleContract;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * Browsing the channels by region and searching them, from MainActivity's first tab, on the stand-in radio web
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseChannelsTest {

    /**
     * Robolectric's application; regions are seeded into the provider through its content
     * resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void regionsThenChannelsOfARegion() throws Exception {
        final Host host = new Host();
        // The size of the server's request log before the activity exists marks where this test's
        // requests begin, so requestsSince(before) skips those of earlier tests.
        final int before = StandInServer.start().requests().size();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        // Each region row gives two texts, its name and its station count, so three regions give
        // six texts in this order.
        await(host, () -> stations(activity), List.of("ABUJA", "2 stations", "KANO", "2 stations", "LAGOS", "3 stations"));

        click(find(root, "LAGOS"));
        // The region's channels replace the regions; each channel row gives its name and then its
        // region, so three channels give six texts.
        await(host, () -> stations(activity), List.of("Lagos One FM", "Lagos", "Eko Talk Radio", "Lagos", "Lagos Beat", "Lagos"));
        // Showing the channels also downloads their logos; one logo path is checked by matching
        // the request log.
        assertTrue(host.runUntil(() -> requestsSince(before).contains("GET media.radio-stand-in.example /img/logo-103.png"), 5000));

        // The next start reopens the region; back returns to the regions, and the start after that shows them.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity with no saved state still opens Lagos, so the opened region is kept
        // outside the activity instance.
        assertTrue(host.runUntil(() -> stations(again).contains("Eko Talk Radio"), 10000));
        // Back from a region's channels goes to the region list instead of finishing the activity.
        again.onBackPressed();
        assertTrue(host.runUntil(() -> stations(again).contains("LAGOS"), 5000));
        assertFalse(again.isFinishing());
        // After that back, a later start shows the regions again, so back also forgot the opened
        // region.
        final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(host.runUntil(() -> stations(third).contains("LAGOS"), 10000));
    }

    @Test
    public void aRegionIsFetchedAgainOnlyWhenOverHalfAnHourOld() throws Exception {
        final Host host = new Host();
        // Seeds the regions before the server starts: Lagos last updated 29 minutes ago and Abuja
        // 31 minutes ago, either side of the half hour.
        region(1, "Lagos", System.currentTimeMillis() - 29 * 60 * 1000);
        region(2, "Abuja", System.currentTimeMillis() - 31 * 60 * 1000);
        final int before = StandInServer.start().requests().size();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 10000));

        click(find(root, "LAGOS"));
        // A condition that stays false lets the host run for the whole 500 ms, giving the Lagos
        // screen time to ask for a refresh.
        host.runUntil(() -> false, 500);
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> find(root, "ABUJA") != null, 5000));
        click(find(root, "ABUJA"));
        assertTrue(host.runUntil(() -> stations(activity).contains("Abuja Jazz"), 10000));
        // Only requests to the radios API are kept; exactly one was made, for region 2, so the
        // 29-minute-old Lagos was shown from the provider without a download.
        final List<String> asked = new ArrayList<>();
        for (String r : requestsSince(before))
            if (r.contains("/api/radios")) asked.add(r);
        assertEquals(List.of("GET new.radio-api-a.example /api/radios?cc=NG&region=2"), asked);
    }

    @Test
    public void searchBoxesNarrowRegionsAndChannels() {
        final Host host = new Host();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 10000));

        // Passing false to setQuery changes the text without submitting it; "ag" is found in LAGOS
        // only, so the match ignores case.
        search(activity).setQuery("ag", false);
        await(host, () -> stations(activity), List.of("LAGOS", "3 stations"));
        // A query holding an apostrophe finds no region and leaves the list empty.
        search(activity).setQuery("it's", false);
        await(host, () -> stations(activity), List.of());
        // Clearing the query brings back all three regions, six texts.
        search(activity).setQuery("", false);
        await(host, () -> stations(activity).size(), 6);

        click(find(root, "LAGOS"));
        await(host, () -> stations(activity).size(), 6);
        // The trailing space is part of the query: "lagos " is found in Lagos One FM and Lagos
        // Beat, not in Eko Talk Radio, even though all three show the region text Lagos.
        search(activity).setQuery("lagos ", false);
        await(host, () -> stations(activity), List.of("Lagos One FM", "Lagos", "Lagos Beat", "Lagos"));
    }

    @Test
    public void aRegionSearchWithNoMatchAsksForTheRegionsAtMostOnce() {
        final Host host = new Host();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(host.runUntil(() -> find(activity.getWindow().getDecorView(), "LAGOS") != null, 10000));
        // requestsSince(0) is the whole log, so its size marks where the search's requests begin.
        final int before = requestsSince(0).size();

        search(activity).setQuery("zzz", false);
        // Runs the host for up to 2 s so that repeated region downloads would show in the log.
        host.runUntil(() -> false, 2000);
        assertTrue(stations(activity).isEmpty());
        // A search with no match may ask for the regions once at most, not again for each empty
        // result.
        assertTrue(requestsSince(before).stream().filter(r -> r.contains("/api/regions")).count() <= 1);
    }

    @Test
    public void oneTapRightAfterTheFirstDownloadOpensOneChannelScreen() {
        final Host host = new Host();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 10000));

        // The tap lands while the catalogue download still changes the region rows.
        click(find(root, "LAGOS"));
        // A fourth region inserted right after the tap changes the region rows while the tap is
        // handled; its last_update of 0 makes it a region never downloaded.
        region(4, "Kaduna", 0);
        assertTrue(host.runUntil(() -> stations(activity).contains("Lagos Beat"), 10000));
        // One back returns to the regions, which shows the tap opened a single channel screen.
        activity.onBackPressed();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 5000));
    }

    @Test
    public void externalSearchReturnsThePickedChannelToPlay() {
        final Host host = new Host();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "ABUJA") != null, 10000));
        click(find(root, "ABUJA"));
        assertTrue(host.runUntil(() -> stations(activity).contains("Abuja Jazz"), 10000));

        // The external search action starts another activity instead of filtering the list in
        // place.
        shadowOf(activity).clickMenuItem(R.id.fragment__radio_channels__action__external_search);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogWhenLargeActivity.class.getName(), started.getComponent().getClassName());
        // The picker is built from the intent MainActivity sent, so it gets that intent's extras.
        final Activity picker = Robolectric.buildActivity(DialogWhenLargeActivity.class, started).setup().get();
        final View pickerRoot = picker.getWindow().getDecorView();
        host.runUntil(() -> false, 300);
        // Before any query the picker lists no channel, even after 300 ms.
        assertNull(find(pickerRoot, "Abuja Jazz"));
        // The picker's search box is the action view of its search menu item, not a view in its
        // layout.
        final SearchViewEx query = (SearchViewEx) shadowOf(picker).getOptionsMenu()
                .findItem(R.id.fragment__radio_channels__action__search).getActionView();
        query.setQuery("jazz", false);
        assertTrue(host.runUntil(() -> find(pickerRoot, "Abuja Jazz") != null, 5000));
        click(find(pickerRoot, "Abuja Jazz"));
        // Picking a row finishes the picker with RESULT_OK and a result intent.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Clears the services started so far, so the next one read is the one started by the
        // result.
        shadowOf(app).clearStartedServices();
        // Hands the picker's result back to MainActivity as the answer to the intent it started.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Runs the main looper's pending tasks so the result has been handled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // filterEquals compares action, data, type, component and categories but not extras; the
        // started service must match the player intent for channel 202, the id of the picked Abuja
        // Jazz.
        assertTrue(shadowOf(app).getNextStartedService()
                .filterEquals(RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 202).getIntent()));
    }

    @Test
    public void aChannelListEmptiedByASearchLoadsANewAdWhenItsRowsReturn() {
        final Host host = new Host();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View root = activity.getWindow().getDecorView();
        assertTrue(host.runUntil(() -> find(root, "LAGOS") != null, 10000));
        click(find(root, "LAGOS"));
        // Waits for the six channel texts and an ad row together, as the ad can arrive after the
        // rows.
        assertTrue(host.runUntil(() -> stations(activity).size() == 6 && listAd(activity) != null, 10000));
        // Kept to compare by identity once the rows come back.
        final View ad = listAd(activity);

        // No channel matches: the rows go and the ad's view is destroyed.
        search(activity).setQuery("zzz", false);
        await(host, () -> stations(activity), List.of());
        search(activity).setQuery("", false);
        assertTrue(host.runUntil(() -> stations(activity).size() == 6 && listAd(activity) != null, 10000));
        // When the rows return, a different ad view shows, so a new ad was loaded instead of the
        // destroyed one being shown again.
        assertNotSame(ad, listAd(activity));
    }

    /** Waits until the value is the expected one, then asserts it. */
    static void await(Host host, Supplier<Object> actual, Object expected) {
        // Polls for up to 10 s; on timeout the value is read once more for assertEquals, so the
        // failure shows both expected and actual.
        if (!host.runUntil(() -> expected.equals(actual.get()), 10000)) assertEquals(expected, actual.get());
    }

    /**
     * Gives the log entries from index before to the end; start() is called for the server's
     * request log, and its IOException is rethrown unchecked so lambdas can call this.
     */
    static List<String> requestsSince(int before) {
        try {
            final List<String> all = StandInServer.start().requests();
            return all.subList(before, all.size());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes one regions row keyed by _id; last_update is in milliseconds since the epoch, the
     * unit the tests compare with the half hour.
     */
    private void region(long id, String name, long lastUpdate) {
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("display_name", name);
        values.put("last_update", lastUpdate);
        app.getContentResolver().insert(SimpleContract.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.Regions.class), values);
    }

    /** What the first tab lists: the texts of its rows, without the ad rows. */
    static List<String> stations(MainActivity activity) {
        final View tab = tab0(activity);
        // Before the first tab's page has a view, the result is an empty list.
        final List<String> texts = tab == null ? new ArrayList<>() : texts(tab.findViewById(R.id.fad7_f5f48ccd__recycler_view));
        // List.remove drops the first "Ad" text only, so a second ad row would stay in the result.
        texts.remove("Ad");
        return texts;
    }

    /** The placeholder of the ad shown in the first tab's list, or null. */
    private static View listAd(MainActivity activity) {
        final View tab = tab0(activity);
        // The ad row is found by its "Ad" text inside the tab's list.
        return tab == null ? null : find(tab.findViewById(R.id.fad7_f5f48ccd__recycler_view), "Ad");
    }

    private static SearchViewEx search(MainActivity activity) {
        // Needs the first tab's view to exist; each caller first waits for the regions to show.
        return tab0(activity).findViewById(R.id.search);
    }

    private static View tab0(MainActivity activity) {
        // The tab is the fragment whose arguments hold index 0 under BaseFragment.EXTRA_INDEX; a
        // fragment without that key counts as -1.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(BaseFragment.EXTRA_INDEX, -1) == 0) return f.getView();
        return null;
    }

    static View find(View v, String text) {
        // Searches depth-first in child order and returns the first shown TextView whose
        // characters equal the text; contentEquals also matches a styled CharSequence.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Taps the list row that holds the view. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Reached once the loop has climbed to the nearest ancestor with a click listener, the
        // list row, so a tap on a row's title goes to the row.
        v.performClick();
    }

    static List<String> texts(View v) {
        final List<String> out = new ArrayList<>();
        // isShown also checks the ancestors, so texts inside a hidden group are left out.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
