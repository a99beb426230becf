package app.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.Host;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.activities.FullFeaturesEnablerActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests of the full features share: the host, the unlock as a user does it (the rewarded video), menus,
 * screens and the catalogue.
 */
abstract class FullFeatures {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host.
     */
    final Host host = new Host();

    @After
    public void rewardNoMore() {
        // The reward flag is static and would carry over into later tests.
        RewardedVideoAd.setRewardForTests(false);
    }

    /** The player stops with the test, so that its thread tells no screen of a later test. */
    @After
    public void stopPlayer() {
        host.stopPlayer();
    }

    /** Watches the rewarded video on the unlock screen; the stand-in rewards only after setRewardForTests(true). */
    void watchVideo(Intent enabler, boolean reward) {
        RewardedVideoAd.setRewardForTests(reward);
        final Activity activity = Robolectric.buildActivity(FullFeaturesEnablerActivity.class, enabler).setup().get();
        // Waits until OK is enabled; a timeout is not asserted here and shows up in later checks.
        host.runUntil(() -> activity.findViewById(R.id.button__ok).isEnabled(), 5000);
        activity.findViewById(R.id.button__ok).performClick();
        host.runUntil(activity::isFinishing, 5000);
    }

    /** Clicks a shown menu item, returning the activity it started. */
    Intent click(Activity activity, int itemId) {
        // Rebuilds the menu so the visibility checked is the current one.
        activity.invalidateOptionsMenu();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(itemId).isVisible());
        // Cleared so the activity returned is the one this click started, or null.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(app).getNextStartedActivity();
    }

    ActivityController<DialogWhenLargeActivity> open(Intent intent) {
        final ActivityController<DialogWhenLargeActivity> screen =
                Robolectric.buildActivity(DialogWhenLargeActivity.class, intent).setup();
        // Lets the screen's loads start before the caller looks at it.
        host.runUntil(() -> false, 200);
        return screen;
    }

    /** Waits for the regions (asked for by MainActivity or the test), then loads the first one's channels. */
    void loadCatalogue() {
        host.runUntil(() -> !query(RadioChannelsProvider.class, RadioChannelsProvider.Regions.class).isEmpty(), 10000);
        // Region 1's channels load only after the regions are stored.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 1).start();
        host.runUntil(() -> !query(RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class).isEmpty(),
                10000);
    }

    List<ContentValues> query(Class<? extends SimpleProvider> provider, Class<?> table) {
        final List<ContentValues> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SimpleContract.getContentUri(app, provider, table), null, null,
                null, null)) {
            while (c.moveToNext()) {
                final ContentValues row = new ContentValues();
                // Copies every column of the row.
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }
}
