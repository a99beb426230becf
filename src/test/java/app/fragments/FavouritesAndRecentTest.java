/*
 * Checks the favourites tab and the recently played strip of MainActivity's player page, playing
 * channels of the Lagos region. Before each test the activity is built and Lagos opened; after it
 * the player is stopped. Tests move between pages with tab, which sets the ViewPager item and
 * waits for the fragment's view, and read lists with the shared texts helper. The provider's
 * last_played and last_update columns tell them when a play or a refresh has been written. Page 0
 * lists the channels, page 1 the favourites, and page 2 is the player with its star and strip.
 */
package app.fragments;

import static app.fragments.BrowseChannelsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupMenu;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.providers.RadioChannelsProvider.RadioChannels;
import app.providers.RadioChannelsProvider.Regions;
import app.services.RadioChannelsUpdaterService;

import bratania.android.simpleprovider.SimpleContract;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The favourites (the star of the player tab, the favourites tab) and the recently played channels (the strip of
 * the player tab), from MainActivity with channels played from the stand-in streams.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesAndRecentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are made afresh before each test.
     */
    private Host host;
    private MainActivity activity;

    @Before
    public void start() {
        host = new Host();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(host.runUntil(() -> find(root(), "LAGOS") != null, 10000));
        click(find(root(), "LAGOS"));
        assertTrue(host.runUntil(() -> find(root(), "Lagos Beat") != null, 10000));
    }

    @After
    public void stop() {
        // Stops playback so it does not carry on into the next test.
        host.stopPlayer();
    }

    @Test
    public void aFavouriteIsListedAndKeptAcrossARefresh() {
        play("Lagos Beat");
        tab(2);
        // The player page shows the name of the channel being played.
        await(host, () -> texts(page(2).getView().findViewById(R.id.text__radio_channel__display_name)), List.of("Lagos Beat"));
        // The star on the player page marks the playing channel as a favourite.
        page(2).getView().findViewById(R.id.image__favorite).performClick();
        tab(1);
        // The favourites list gives name and then region for each channel.
        await(host, () -> list(1), List.of("Lagos Beat", "Lagos"));

        // The refresh that the channels screen asks for when the region is over half an hour old.
        final String refreshed = String.valueOf(System.currentTimeMillis());
        // setAlwaysUpdateFromServer(true) makes the updater download region 1 although its
        // channels were loaded moments ago.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).setAlwaysUpdateFromServer(true).start();
        // The refresh has been written once region 1's last_update is past the mark.
        assertTrue(host.runUntil(() -> query(Regions.class, "last_update", "_id=1", null).compareTo(refreshed) > 0, 10000));
        // The favourite is still listed after the region's channels were refreshed.
        await(host, () -> list(1), List.of("Lagos Beat", "Lagos"));

        tab(2);
        // A second tap on the star clears the favourite, emptying the list and showing its empty
        // text.
        page(2).getView().findViewById(R.id.image__favorite).performClick();
        tab(1);
        await(host, () -> list(1), List.of());
        assertNotNull(find(page(1).getView(), "No favourite stations yet."));
    }

    @Test
    public void recentStripIsNewestFirstAndItsItemsGoOneByOneOrAll() {
        play("Lagos One FM");
        play("Eko Talk Radio");
        play("Lagos Beat");
        tab(2);
        // The strip puts the newest play first, the reverse of the order played.
        await(host, this::strip, List.of("Lagos Beat", "Eko Talk Radio", "Lagos One FM"));

        // Deleting one item removes only it and keeps the order of the rest.
        longClickMenu("Eko Talk Radio", R.id.fragment__recent_played_channels__list_item__radio_channel__action__delete);
        await(host, this::strip, List.of("Lagos Beat", "Lagos One FM"));
        // The clear-list action, chosen from any item's menu, empties the whole strip.
        longClickMenu("Lagos One FM", R.id.fragment__recent_played_channels__list_item__radio_channel__action__clear_list);
        await(host, this::strip, List.of());
    }

    /** Taps the channel in the first tab and waits until it has played. */
    private void play(String name) {
        tab(0);
        click(find(root(), name));
        // Waits until this channel has the newest last_played, so each play is recorded before the
        // next starts and the strip's order is known.
        assertTrue(host.runUntil(() -> playedFirst().equals(name), 15000));
    }

    private String playedFirst() {
        // The name of the channel played last, or "" if none has been played.
        return query(RadioChannels.class, "display_name", "last_played>0", "last_played DESC");
    }

    /** The column of the first row found, "" if none. */
    private String query(Class<?> table, String column, String selection, String order) {
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, RadioChannelsProvider.class, table),
                new String[]{column}, selection, null, order)) {
            // Returns the column of the first row as a string, or "" when no row matches; the
            // cursor closes with the try.
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    private void longClickMenu(String name, int itemId) {
        View v = find(page(2).getView(), name);
        while (!v.isLongClickable()) v = (View) v.getParent();
        // Climbs to the long-clickable row, which opens the row's popup menu.
        v.performLongClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the chosen item, taken from the popup
        // Robolectric last showed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    private List<String> strip() {
        // The strip is its own list inside the player page, so its texts are not mixed with the
        // page's other texts.
        return texts(page(2).getView().findViewById(R.id.activity__main__player__recent_played_channels)
                .findViewById(R.id.fad7_f5f48ccd__recycler_view));
    }

    private List<String> list(int tab) {
        final List<String> texts = texts(page(tab).getView().findViewById(R.id.fad7_f5f48ccd__recycler_view));
        // Drops the first "Ad" text, as stations does for the first tab.
        texts.remove("Ad");
        return texts;
    }

    private void tab(int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // The wait's result is not asserted; a page not made in time shows up in the caller's next
        // wait.
        host.runUntil(() -> page(tab) != null && page(tab).getView() != null, 5000);
    }

    private Fragment page(int tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(BaseFragment.EXTRA_INDEX, -1) == tab) return f;
        return null;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }
}
