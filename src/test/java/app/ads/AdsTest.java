/*
 * Checks the app's ads against the settings MainActivity fetches from StandInServer's /api/ads:
 * banner and list-row placement, interstitial pacing, the leave popup on back, the rewarded no-ads
 * period, the consent form and the sync rules. Every MainActivity is started through startMain,
 * which waits until the last sync time is above zero, so each test runs with the server's settings
 * in place. Reward and consent answers come from static test switches, which the @After method
 * resets to no reward and UNKNOWN. Ads are counted by walking view trees for AdView and
 * UnifiedNativeAdView instances.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.Host;
import app.R;
import app.activities.MainActivity;
import app.activities.PodcastEpisodeAppWidgetSettingsActivity;
import app.fragments.AdsFragment;
import app.services.BackgroundJobsTest;
import app.services.JobService;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.Messages;

import bratania.android.gi3.Gi3;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

/**
 * Ads and what governs them: banners and list rows, the interstitial's pacing, the leave popup, the no-ads period a
 * rewarded video earns, the consent form and the settings from the server (stubs/data/ads.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One hour in milliseconds, the unit of the stored periods and end times.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Resets all three switches, so no reward or consent answer leaks into the next test.
     */
    @After
    public void resetStandIns() {
        RewardedVideoAd.setRewardForTests(false);
        ConsentInformation.setConsentStatusForTests(ConsentStatus.UNKNOWN);
        ConsentForm.setAnswerForTests(ConsentStatus.UNKNOWN);
    }

    @Test
    public void bannersAndListRowsGoWhereThereIsRoomForThem() {
        // A null intent builds MainActivity with Robolectric's default intent.
        final MainActivity main = startMain(null);
        // MainActivity's layout has no banner container; its tabs carry their own banners.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment__ads__container));
        final RecyclerView list = shownList(main);
        // Row 0 is an ad container and row 1 is not, and one ad view is found in the list's tree.
        assertEquals(R.layout.ad_view_container, list.getAdapter().getItemViewType(0));
        assertNotEquals(R.layout.ad_view_container, list.getAdapter().getItemViewType(1));
        assertEquals(1, count(list, AdsTest::isAd));

        // The widget configure screen for widget id 7 uses a layout that does carry the banner
        // container.
        final PodcastEpisodeAppWidgetSettingsActivity settings = Robolectric.buildActivity(
                PodcastEpisodeAppWidgetSettingsActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        // Lets the banner fragment attach and load before it is looked up.
        idle();
        final Fragment banner = settings.getSupportFragmentManager().findFragmentById(R.id.fragment__ads__container);
        assertTrue(banner instanceof AdsFragment);
        assertTrue(banner.getView().isShown());
        assertEquals(1, count(banner.getView(), AdsTest::isAd));
    }

    @Test
    public void noAdsVideoRewardKeepsAdsAwayUntilThePeriodEnds() {
        final MainActivity main = startMain(null);
        assertTrue(count(shownList(main).getRootView(), AdsTest::isAd) > 0);
        watchNoAdsVideo(main);
        // Without the reward, the end stays 0, meaning no no-ads period, and MainActivity is not
        // finished.
        assertEquals(0, AppSettings.Ads.getNoAdsRewardedVideosEnding(app));
        assertFalse(main.isFinishing());

        RewardedVideoAd.setRewardForTests(true);
        watchNoAdsVideo(main);
        // With the reward, MainActivity finishes so the app can restart without ads.
        assertTrue(main.isFinishing());
        // The stand-in server's period is two hours.
        final long left = AppSettings.Ads.getNoAdsRewardedVideosEnding(app) - System.currentTimeMillis();
        assertTrue(left > 2 * HOUR - 60000 && left <= 2 * HOUR);
        // nextStartedMain also checks that the restart clears the task.
        final MainActivity noAds = startMain(nextStartedMain());
        assertEquals(0, count(shownList(noAds).getRootView(), AdsTest::isAd));
        // The no-ads item is hidden while a period runs.
        assertFalse(noAdsItem(noAds).isVisible());
        // With ads off, back shows no popup and just closes the activity.
        assertNull(pressBackToLeave(noAds));
        assertTrue(noAds.isFinishing());

        // Two hours pass: the stored end lies behind. The next start restarts the app with ads.
        AppSettings.Ads.setNoAdsRewardedVideosEnding(app, System.currentTimeMillis() - 1);
        // The lapsed period makes this start finish at once to restart, and resets the stored end
        // to 0.
        assertTrue(startMain(null).isFinishing());
        assertEquals(0, AppSettings.Ads.getNoAdsRewardedVideosEnding(app));
        assertTrue(count(shownList(startMain(nextStartedMain())).getRootView(), AdsTest::isAd) > 0);
    }

    @Test
    public void interstitialComesAtTheServersStartAndFrequency() {
        final MainActivity main = startMain(null);
        // Collects, separated by spaces, the numbers of the plays after which the last-shown time
        // changed.
        final StringBuilder shown = new StringBuilder();
        for (int play = 1; play <= 8; play++) {
            final long before = AppSettings.Ads.getInterstitialLastShown(app);
            // Each play is followed by idle, so the interstitial decision is made before the
            // stored time is compared.
            Gi3.sendBroadcast(main, new Intent(Messages.MSG_PLAY_RADIO_CHANNEL).putExtra(Messages.EXTRA_ID, 101L));
            idle();
            if (AppSettings.Ads.getInterstitialLastShown(app) != before)
                shown.append(play).append(' ');
        }
        // ads.json: the first at the second play, then every third.
        assertEquals("2 5 8 ", shown.toString());
    }

    @Test
    public void backFromMainOffersToStayMinimizeOrShutDownTheRadio() {
        final MainActivity main = startMain(null);
        // Positive keeps the user in the app; neutral finishes the activity; negative finishes it
        // and also starts the player's pause action.
        for (int button : new int[]{R.id.cmd__positive, R.id.cmd__neutral, R.id.cmd__negative}) {
            // One MainActivity serves all three rounds; a still-finishing activity would end
            // pressBackToLeave's loop at once.
            shadowOf(main).resetIsFinishing();
            final Dialog popup = pressBackToLeave(main);
            // The popup holds exactly one banner or native ad view.
            assertEquals(1, count(popup.getWindow().getDecorView(), AdsTest::isAd));
            popup.findViewById(button).performClick();
            idle();
            assertEquals(button != R.id.cmd__positive, main.isFinishing());
            // pauserStarted drains the started-service queue, so each round sees only the services
            // started since the last.
            assertEquals(button == R.id.cmd__negative, pauserStarted());
        }
        // ads.json turns the native popup off: after that sync, back just closes.
        final MainActivity later = startMain(null);
        // Null here means no new showing dialog appeared before the activity finished.
        assertNull(pressBackToLeave(later));
        assertTrue(later.isFinishing());
    }

    @Test
    public void unknownConsentOpensTheFormAndTheAnswerIsKept() {
        // The answer is set before the start, since with status UNKNOWN the start opens the form.
        ConsentForm.setAnswerForTests(ConsentStatus.NON_PERSONALIZED);
        final MainActivity main = startMain(null);
        // The answer given in the form is stored in AppSettings.
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(app));

        // The menu item asks again.
        main.invalidateOptionsMenu();
        idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action__ad_consent).isVisible());
        ConsentForm.setAnswerForTests(ConsentStatus.PERSONALIZED);
        shadowOf(main).clickMenuItem(R.id.action__ad_consent);
        idle();
        assertEquals(ConsentStatus.PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(app));

        // A status the consent service knows is kept without the form.
        ConsentInformation.setConsentStatusForTests(ConsentStatus.NON_PERSONALIZED);
        ConsentForm.setAnswerForTests(ConsentStatus.UNKNOWN);
        // The form would answer UNKNOWN, so a stored NON_PERSONALIZED can only come from the
        // consent status.
        startMain(null);
        assertEquals(ConsentStatus.NON_PERSONALIZED, AppSettings.Ads.getAdMobConsentStatus(app));
    }

    @Test
    public void adSettingsComeAtMostHalfHourlyAndAMalformedBodyChangesNothing() throws IOException {
        // The server's request log counts across starts, so this test compares against the count
        // it finds first.
        final int before = adsRequests();
        startMain(null);
        assertEquals(before + 1, adsRequests());
        // These are the served values: interstitial from play 2, every 3rd play after that, a
        // two-hour no-ads period, no-ads videos on and the native popup off.
        assertEquals(2, AppSettings.Ads.getInterstitialStartAt(app));
        assertEquals(3, AppSettings.Ads.getInterstitialFrequency(app));
        assertEquals(2 * HOUR, AppSettings.Ads.getNoAdsRewardedVideosRewardedPeriod(app));
        assertTrue(AppSettings.Ads.areNoAdsRewardedVideosEnabled(app));
        assertFalse(AppSettings.Ads.isPopupNativeEnabled(app));
        final long synced = AppSettings.Ads.getLastServerSynced(app);

        startMain(null);
        // A second start within the half hour makes no new request.
        assertEquals(before + 1, adsRequests());

        // A body cut off mid-value, which no JSON parser accepts.
        serveAds("{\"ads_interstitial_start_at\":9,\"ads_popup_native_enabled\":tr");
        try {
            // The updater job is started directly through JobService, and
            // BackgroundJobsTest.awaitJobs waits for it to end.
            JobService.IntentBuilder.newAdSettingsUpdater(app).start();
            host.runStartedServices();
            BackgroundJobsTest.awaitJobs(host);
            // The restarted server has a fresh request log, so exactly one request shows the job
            // fetched the malformed body.
            assertEquals(1, adsRequests());
        } finally {
            // Restores the server's own data in every case, even after a failed assertion, so
            // later tests get the normal settings.
            serveAds(null);
        }
        // Nothing changed: the start value stays 2, the popup stays off and the last sync time
        // keeps its earlier value.
        assertEquals(2, AppSettings.Ads.getInterstitialStartAt(app));
        assertFalse(AppSettings.Ads.isPopupNativeEnabled(app));
        assertEquals(synced, AppSettings.Ads.getLastServerSynced(app));
    }

    /** Starts MainActivity and lets it sync the ad settings with the stand-in server. */
    private MainActivity startMain(Intent intent) {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Within one test, once a sync has stored a time above zero this holds at once, so later
        // calls do not wait for another sync.
        assertTrue(host.runUntil(() -> AppSettings.Ads.getLastServerSynced(app) > 0, 10000));
        return main;
    }

    /** The restart of MainActivity that the app asked for, past other started activities. */
    private Intent nextStartedMain() {
        // Consumes started activities up to MainActivity; the ones before it are dropped from the
        // queue.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
                return i;
            }
        // Reached only when the queue ran out without a MainActivity start.
        throw new AssertionError("MainActivity not restarted");
    }

    /**
     * Clicks the menu item, then the positive button of the newest AlertDialog. The reward switch
     * decides whether the video rewards.
     */
    private void watchNoAdsVideo(MainActivity main) {
        final MenuItem item = noAdsItem(main);
        assertTrue(item.isVisible() && item.isEnabled());
        shadowOf(main).clickMenuItem(R.id.action__no_ads_rewarded_video);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private MenuItem noAdsItem(MainActivity main) {
        // invalidateOptionsMenu followed by idle rebuilds the menu, so visibility reflects the
        // current settings.
        main.invalidateOptionsMenu();
        idle();
        return shadowOf(main).getOptionsMenu().findItem(R.id.action__no_ads_rewarded_video);
    }

    /** Presses back as a user does until MainActivity offers its leave popup (returned) or closes (null). */
    private static Dialog pressBackToLeave(MainActivity main) {
        // Remembers the newest dialog before the presses; only a different, showing dialog counts
        // as the popup.
        final Dialog before = ShadowDialog.getLatestDialog();
        // At most three presses, stopping once the activity finishes, so presses that first close
        // other screens are allowed for.
        for (int i = 0; i < 3 && !main.isFinishing(); i++) {
            main.onBackPressed();
            idle();
            final Dialog popup = ShadowDialog.getLatestDialog();
            if (popup != before && popup.isShowing())
                return popup;
        }
        return null;
    }

    private boolean pauserStarted() {
        boolean result = false;
        // Drains the whole queue and reports whether any started service had the pause action.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            result |= RadioChannelPlayerService.ACTION_PAUSE.equals(i.getAction());
        return result;
    }

    /** The list of the first tab (the regions, or the channels of the region last opened), once it has rows. */
    private RecyclerView shownList(MainActivity main) {
        // A one-element array lets the lambda store the found view, since a lambda cannot assign a
        // local variable.
        final View[] list = new View[1];
        // More than one row is required, so an empty list or one holding only the ad row keeps the
        // wait going.
        assertTrue(host.runUntil(() -> (list[0] = find(main.getWindow().getDecorView(), v -> v instanceof RecyclerView
                && v.isShown() && ((RecyclerView) v).getAdapter().getItemCount() > 1)) != null, 10000));
        return (RecyclerView) list[0];
    }

    private static boolean isAd(View v) {
        return v instanceof AdView || v instanceof UnifiedNativeAdView;
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and the first
     * match is returned.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static int count(View v, Predicate<View> p) {
        // Counts v and every matching descendant; a match inside a match counts too.
        int n = p.test(v) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += count(((ViewGroup) v).getChildAt(i), p);
        return n;
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int adsRequests() throws IOException {
        // Each recorded request ending in " /api/ads" is one settings fetch.
        return (int) StandInServer.start().requests().stream().filter(r -> r.endsWith(" /api/ads")).count();
    }

    /** Restarts the stand-in server with {@code body} as its /api/ads answer, or with its own data for null. */
    private static void serveAds(String body) throws IOException {
        // The standin.data property is changed only between stop and start, and the server is
        // started again afterwards.
        StandInServer.stop();
        if (body == null)
            System.clearProperty("standin.data");
        else {
            // A fresh temporary directory holds ads.json with the body, encoded in the platform's
            // default charset.
            final Path dir = Files.createTempDirectory("ads");
            Files.write(dir.resolve("ads.json"), body.getBytes());
            System.setProperty("standin.data", dir.toString());
        }
        StandInServer.start();
    }
}
