/*
 * Drives the full-features unlock end to end under Robolectric. A locked menu item or the player's
 * reminder broadcast starts FullFeaturesEnablerActivity. pageToOk then walks its three slides to
 * the OK button, and OK plays the rewarded video. RewardedVideoAd.setRewardForTests decides
 * whether that video grants its reward, and the @After method turns it back off. Started
 * activities are read through nextStartedActivity, which skips intents without a component. With a
 * reward, all three feature flags turn on, the all-enabled message is broadcast and MainActivity
 * restarts with a cleared task; without one, nothing changes.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.Host;
import app.R;
import app.utils.AppSettings;
import app.utils.Messages;

import bratania.android.gi3.Gi3;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The full-features unlock: only a rewarded video's reward opens audio effects, schedules and news.
 */
@RunWith(RobolectricTestRunner.class)
public class FullFeaturesEnablerTest {

    /**
     * The Robolectric application: its shadow records the broadcasts and started activities the
     * assertions read, and AppSettings is read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each runUntil result here is asserted, except the zero-limit call, so a condition not met
     * within the given limit in milliseconds fails the test.
     */
    private final Host host = new Host();

    /**
     * Resets the reward switch after every test, so a test that turned it on cannot leave later
     * tests rewarded, whatever order they run in.
     */
    @After
    public void stopRewarding() {
        RewardedVideoAd.setRewardForTests(false);
    }

    @Test
    public void lockedMenuItemLeadsToTheVideoWhoseRewardUnlocksEverything() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four tabs while the features are locked; the unlocked restart must show five, the news
        // tab being the added one.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        // Schedules are locked, so this click must start the enabler rather than the schedules,
        // which openEnabler checks.
        shadowOf(main).clickMenuItem(R.id.action__schedules);

        final FullFeaturesEnablerActivity enabler = openEnabler();
        final View ok = pageToOk(enabler);
        // The reward is switched on only once the video has loaded and OK is enabled, just before
        // the click that plays it.
        RewardedVideoAd.setRewardForTests(true);
        ok.performClick();
        // Finishing the enabler marks the end of the video; the settings and broadcast checks
        // below hold only after it.
        assertTrue(host.runUntil(enabler::isFinishing, 5000));
        assertTrue(AppSettings.Features.areAudioEffectsEnabled(app));
        assertTrue(AppSettings.Features.areSchedulesEnabled(app));
        assertTrue(AppSettings.Features.areNewsEnabled(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Messages.MSG_ALL_FEATURES_ENABLED.equals(i.getAction())));
        // The restart must clear the task, so the old, locked MainActivity does not stay behind
        // the new one.
        final Intent restart = nextStartedActivity(MainActivity.class);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The restarted app has the news tab, and the schedules open at once.
        final MainActivity unlocked = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(5, ((TabLayout) unlocked.findViewById(R.id.tab_layout)).getTabCount());
        shadowOf(unlocked).clickMenuItem(R.id.action__schedules);
        // Unlocked, the schedules item must start something other than the enabler. An activity
        // must be started here, since a null intent would end the test with a NullPointerException
        // rather than this assertion.
        assertFalse(FullFeaturesEnablerActivity.class.getName().equals(nextStartedActivity().getComponent().getClassName()));
    }

    @Test
    public void videoClosedWithoutRewardUnlocksNothing() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The player sends this at the sixth play while features are locked.
        Gi3.sendBroadcast(main, Messages.MSG_SHOW_FULL_FEATURES_REMINDER);
        // The condition never holds and the limit is zero, so the false result is ignored. The
        // call gives the reminder broadcast its turn before openEnabler looks for the started
        // enabler.
        host.runUntil(() -> false, 0);

        final FullFeaturesEnablerActivity enabler = openEnabler();
        final View ok = pageToOk(enabler);
        // The reward stays off, so closing the video must leave every feature locked.
        ok.performClick();
        assertTrue(host.runUntil(enabler::isFinishing, 5000));
        assertFalse(AppSettings.Features.areAudioEffectsEnabled(app));
        assertFalse(AppSettings.Features.areSchedulesEnabled(app));
        assertFalse(AppSettings.Features.areNewsEnabled(app));
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> Messages.MSG_ALL_FEATURES_ENABLED.equals(i.getAction())));
        // Unlike the rewarded case, no restart of MainActivity may follow.
        assertNull(nextStartedActivity());

        // Still locked: the menu item leads to the video again.
        shadowOf(main).clickMenuItem(R.id.action__audio_effects);
        // Only the class check inside the call matters here; the returned intent is not used.
        nextStartedActivity(FullFeaturesEnablerActivity.class);
    }

    /**
     * Requires the next started activity to be the enabler and builds that same intent into a live
     * activity, so its extras reach it.
     */
    private FullFeaturesEnablerActivity openEnabler() {
        return Robolectric.buildActivity(FullFeaturesEnablerActivity.class,
                nextStartedActivity(FullFeaturesEnablerActivity.class)).setup().get();
    }

    /** Pages through the slides to the last, where OK shows, enabled once the video has loaded. */
    private View pageToOk(FullFeaturesEnablerActivity enabler) {
        final ViewPager pager = enabler.findViewById(R.id.pager);
        final View ok = enabler.findViewById(R.id.button__ok);
        // Three slides: OK stays hidden on the first two, and each of those has a go-forward
        // button.
        assertEquals(3, pager.getAdapter().getCount());
        // Two forward clicks move the pager from page 0 to page 2, the last.
        for (int page = 0; page < 2; page++) {
            assertFalse(ok.isShown());
            enabler.findViewById(R.id.button__go_forward).performClick();
        }
        assertEquals(2, pager.getCurrentItem());
        // Reaching the last slide shows OK, but it is enabled only after the video loads, hence a
        // wait rather than a plain assertion.
        assertTrue(host.runUntil(() -> ok.isShown() && ok.isEnabled(), 5000));
        return ok;
    }

    /**
     * Fails unless the next app-started activity is exactly cls, and returns its intent for
     * further use.
     */
    private Intent nextStartedActivity(Class<?> cls) {
        final Intent intent = nextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity the app started, past the system's permission requests. */
    private Intent nextStartedActivity() {
        Intent intent;
        // Drops each intent that has no component. The result is the first intent naming a
        // component, or null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.getComponent() == null)
            ;
        return intent;
    }
}
