/*
 * Starts MainActivity under Robolectric in several ways and checks what the main screen shows and
 * starts: a launcher intent, a plain build, a notification's PendingIntent and a recreation. Views
 * are searched by walking the decor view tree. texts collects the text of every shown TextView.
 * click clicks the first shown TextView with matching text, or its nearest ancestor with a click
 * listener. page and the recreation count find tab pages by the BaseFragment.EXTRA_INDEX argument
 * each page fragment carries, and the main looper is idled so broadcast receivers and started
 * services show up in the shadow's records.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.Host;
import app.R;
import app.fragments.BaseFragment;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelPlayerServiceTest;
import app.utils.Messages;

import bratania.android.gi3.Gi3;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start and its main screen: tabs, the in-app play broadcast, Up, recreation. (That a locked menu item
 * leads to FullFeaturesEnablerActivity is FullFeaturesEnablerTest's first step.)
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the waits and the player service instance used by the loading-dialog test.
     */
    private final Host host = new Host();

    @Test
    public void launcherStartShowsTheRegionsOnTabZeroAndUpLeavesARegion() {
        // The intent a launcher would send, taken from the package manager, so the start matches a
        // tap on the app icon.
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final View root = activity.getWindow().getDecorView();
        // The three region names appear only once the list has loaded, so this waits up to ten
        // seconds for them.
        assertTrue(host.runUntil(() -> texts(root).containsAll(List.of("ABUJA", "KANO", "LAGOS")), 10000));
        // The regions sit on tab zero, and at that top level Up is not offered.
        assertEquals(0, pager(activity).getCurrentItem());
        assertFalse(homeAsUp(activity));

        // Opening a region replaces the region list, so LAGOS disappears and Up turns on.
        click(root, "ABUJA");
        assertTrue(host.runUntil(() -> !texts(root).contains("LAGOS") && homeAsUp(activity), 5000));
        // Up must bring back the regions inside the activity rather than finish it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(host.runUntil(() -> texts(root).contains("LAGOS"), 5000));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playRadioChannelBroadcastStartsThePlayerForThatChannel() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services started during setup, so the next started service is the one the
        // broadcast causes.
        shadowOf(app).clearStartedServices();

        // Channel id 101 travels as a long extra; the expected intent below is built for the same
        // id.
        Gi3.sendBroadcast(app, new Intent(Messages.MSG_PLAY_RADIO_CHANNEL).putExtra(Messages.EXTRA_ID, 101L));
        shadowOf(Looper.getMainLooper()).idle();
        // Intent.filterEquals compares action, data, type, component and categories but ignores
        // extras.
        assertTrue(shadowOf(app).getNextStartedService()
                .filterEquals(RadioChannelPlayerService.IntentBuilder.newChannelPlayer(app, 101).getIntent()));
        // The loading dialog is shown while the player starts.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RadioChannelPlayerServiceLoadingFragment.DIALOG_TAG));
    }

    @Test
    public void loadingDialogClosesAfterTheUserLeftAndLeavesNothingBehindWhenDestroyed() {
        // The player service is taken from host so its listeners can still be counted after the
        // activity is destroyed.
        final RadioChannelPlayerService player = host.service(RadioChannelPlayerService.class);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Intent play = new Intent(Messages.MSG_PLAY_RADIO_CHANNEL).putExtra(Messages.EXTRA_ID, 101L);

        // The user leaves while it loads: the dialog still closes, and nothing fails.
        Gi3.sendBroadcast(app, play);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves after the instance state is saved. A plain fragment commit at that point throws
        // IllegalStateException, so this step checks that the dialog still closes without failing.
        controller.pause().stop().saveInstanceState(new Bundle());
        // Three seconds of main-looper time is the span within which the dialog must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(controller.get().getSupportFragmentManager()
                .findFragmentByTag(RadioChannelPlayerServiceLoadingFragment.DIALOG_TAG));

        // Back, and gone again for good while it loads: its checks end with it, and the player keeps no listener.
        controller.start().resume();
        Gi3.sendBroadcast(app, play);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed while loading; the listener count is read at once, before any delayed work
        // runs.
        controller.pause().stop().destroy();
        assertEquals(0, RadioChannelPlayerServiceTest.listeners(player, RadioChannelPlayerServiceLoadingFragment.class));
        // Runs whatever was still pending after destruction; the test fails if any of it throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void notificationTabsOpenThePlayerAndTheStations() throws Exception {
        // The player's notifications: both with request code 0, each keeps its own tab.
        final PendingIntent playing = new MainActivity.IntentBuilder(app).setShowTab(2).makeRestartTask()
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent paused = new MainActivity.IntentBuilder(app).setShowTab(0).makeRestartTask()
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // getSavedIntent is the intent the PendingIntent wraps, as if the notification were
        // tapped.
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(playing).getSavedIntent()).setup();
        final MainActivity activity = controller.get();
        // The playing notification opens tab 2.
        assertEquals(2, pager(activity).getCurrentItem());
        // The tab also reaches the activity under EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, where
        // -1 would mean the extra is missing.
        assertEquals(2, activity.getIntent().getIntExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, -1));
        // Tab 2's page holds the player fragment in its child fragment manager.
        assertNotNull(page(activity, 2).getChildFragmentManager().findFragmentById(R.id.activity__main__player__player));

        // Delivered to the running activity as a new intent, the paused notification switches the
        // same instance to tab 0.
        controller.newIntent(shadowOf(paused).getSavedIntent());
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void recreationKeepsTheTabAndOnePageATab() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Recreation after selecting tab 2 must restore that tab.
        controller.recreate();
        final MainActivity activity = controller.get();
        assertEquals(2, pager(activity).getCurrentItem());
        // Five slots cover tab indices 0 to 4; an index of 5 or more would throw here rather than
        // be counted.
        final int[] count = new int[5];
        // Only fragments with EXTRA_INDEX in their arguments are pages; dialogs and other
        // fragments are skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().containsKey(BaseFragment.EXTRA_INDEX))
                count[f.getArguments().getInt(BaseFragment.EXTRA_INDEX)]++;
        // Exactly one page each for tabs 1, 2 and 3 and none for 0 and 4. So recreation duplicates
        // no page, and only the selected tab and its two neighbours exist.
        assertEquals("[0, 1, 1, 1, 0]", Arrays.toString(count));
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static boolean homeAsUp(MainActivity activity) {
        // Up shows as the DISPLAY_HOME_AS_UP bit of the platform action bar's display options.
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static Fragment page(MainActivity activity, int tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getInt(BaseFragment.EXTRA_INDEX, -1) == tab) return f;
        throw new AssertionError("no page " + tab);
    }

    private static List<String> texts(View v) {
        final List<String> out = new ArrayList<>();
        // isShown also checks every ancestor, so text inside hidden parents is left out; the walk
        // is depth-first in child order.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Clicks the shown view with the text, or the nearest clickable parent. */
    private static boolean click(View v, String text) {
        // From the matching view upwards, the first view with a click listener is clicked. If none
        // has one, the search goes on through the remaining siblings.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()))
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
                if (p.hasOnClickListeners()) return p.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
