/*
 * Robolectric tests that drive the app's news features through the UI, the RssNewsProvider tables
 * and the downloader and updater services. Most tests first call watchRewardedVideo, which unlocks
 * news and waits until the newspapers and their five feeds are stored. After that they either read
 * tables with rows, which flattens each row to "a|b|c", or walk the live view tree with tap, find
 * and shownPage. Service work is started and then awaited with runToIdle, which polls the
 * service's binder until it reports IDLE. The rewarded-video switch is static, so setUp turns it
 * on and tearDown turns it off again.
 */
package pellarex.android.rssnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.Host;
import app.activities.FullFeaturesEnablerActivity;
import app.activities.MainActivity;
import app.utils.AppSettings;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import pellarex.android.rssnews.fragments.FeedFragment;
import pellarex.android.rssnews.fragments.NewspapersFragment;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssFeedsDownloaderService;
import pellarex.android.rssnews.services.RssNewsUpdaterService;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * The news: newspapers and feeds from the stand-in news service, feeds downloaded into items,
 * HTML feeds and articles in a web view. Every test begins behind the full-features gate and
 * unlocks it with the rewarded video.
 */
@RunWith(RobolectricTestRunner.class)
public class RssNewsTest {

    /**
     * Base URLs that the stored feed URLs, item links, logos and the pages shown in the web view
     * are expected to start with.
     */
    private static final String FILES = "http://media.radio-stand-in.example/files/";
    private static final String IMG = "http://media.radio-stand-in.example/img/";

    private final Application ctx = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // A static switch that makes the rewarded video grant its reward; tearDown resets it so it
        // does not leak into other test classes.
        RewardedVideoAd.setRewardForTests(true);
    }

    @After
    public void tearDown() {
        RewardedVideoAd.setRewardForTests(false);
    }

    @Test
    public void newsTabFromTheUnlockToAnArticle() {
        final ActivityController<MainActivity> locked = Robolectric.buildActivity(MainActivity.class).setup();
        // Four tabs while news is still locked; after the unlock the same layout has five.
        assertEquals(4, ((TabLayout) locked.get().findViewById(app.R.id.tab_layout)).getTabCount());

        // A locked feature leads to the enabler; the rewarded video unlocks and restarts the app.
        shadowOf(locked.get()).clickMenuItem(app.R.id.action__schedules);
        final Intent restart = watchRewardedVideo(shadowOf(ctx).getNextStartedActivity());
        // The locked activity is torn down before the restarted one is built from the restart
        // intent, as the app replaces itself after the unlock.
        locked.pause().stop().destroy();
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        final View root = ma.getWindow().getDecorView();
        final TabLayout tabs = ma.findViewById(app.R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());

        // The newspapers of the country, with their feeds, came with the unlock.
        assertEquals(Arrays.asList("2|Abuja Courier|" + IMG + "paper-2.png", "1|Lagos Daily|" + IMG + "paper-1.png"),
                rows(RssNewsProvider.Newspapers.class, null, "newspaper_id", "display_name", "logo_uri"));
        // content_type is 0 for every feed until a download has identified the feed's kind.
        assertEquals(Arrays.asList("11|Top stories|" + FILES + "news.rss|0", "12|Sport|" + FILES + "news.atom|0"),
                rows(RssNewsProvider.Feeds.class, "newspaper_id=1", "feed_id", "display_name", "url", "content_type"));
        assertEquals(Arrays.asList("21|Headlines", "22|Opinion", "23|Web edition"),
                rows(RssNewsProvider.Feeds.class, "newspaper_id=2", "feed_id", "display_name"));

        tap(tabs, "News");
        tap(root, "Lagos Daily");
        // This item appears only after feed 11 has been downloaded for the page; tap waits up to
        // ten seconds for it.
        tap(root, "Third Mainland Bridge reopens");
        // The item's link keeps its anchor, so the page shown is page.html#bridge rather than
        // page.html.
        assertEquals(FILES + "page.html#bridge", shownPage(root));
    }

    @Test
    public void aNewerNewspaperGetsItsFeedsAnewAnUnchangedOneKeepsThemAndAGoneOneIsDropped() {
        watchRewardedVideo(null);
        final ContentResolver resolver = ctx.getContentResolver();
        final ContentValues values = new ContentValues();
        // Setting updated_at to 0 makes newspaper 1 look older than the server's copy, so the
        // updater must fetch its feeds again.
        values.put("updated_at", 0);
        resolver.update(uri(RssNewsProvider.Newspapers.class), values, "newspaper_id=1", null);
        resolver.delete(uri(RssNewsProvider.Feeds.class), "feed_id=12", null);
        // Renaming feed 23 marks newspaper 2; if its feeds were fetched again the name would go
        // back to "Web edition".
        update(23, "display_name", "Kept");
        values.put("newspaper_id", 9);
        // values still holds updated_at=0 next to newspaper_id=9, so the extra newspaper is
        // inserted with that timestamp.
        resolver.insert(uri(RssNewsProvider.Newspapers.class), values);
        // Cleared so the feed row gets only the three columns put below and not newspaper 9's
        // updated_at.
        values.clear();
        values.put("feed_id", 91);
        values.put("newspaper_id", 9);
        values.put("item_order", 0);
        resolver.insert(uri(RssNewsProvider.Feeds.class), values);

        RssNewsUpdaterService.IntentBuilder.newUpdater(ctx, MainActivity.makeRestartTaskPendingIntent(ctx)).start();
        runToIdle(RssNewsUpdaterService.class);

        assertEquals(Arrays.asList("2", "1"), rows(RssNewsProvider.Newspapers.class, null, "newspaper_id"));
        assertEquals(Arrays.asList("11|Top stories", "12|Sport"),
                rows(RssNewsProvider.Feeds.class, "newspaper_id=1", "feed_id", "display_name"));
        assertEquals(Arrays.asList("21|Headlines", "22|Opinion", "23|Kept"),
                rows(RssNewsProvider.Feeds.class, "newspaper_id=2", "feed_id", "display_name"));
        // Dropping newspaper 9 also removes its feed 91, so no feed rows remain for it.
        assertEquals(0, rows(RssNewsProvider.Feeds.class, "newspaper_id=9", "_id").size());
    }

    @Test
    public void rssAndAtomFeedsBecomeItemsWithTheThumbnailClosestInWidth() {
        watchRewardedVideo(null);
        // false skips the time check, so both feeds are fetched whatever their last_download.
        download(11, false);
        download(12, false);

        // The item image is 96 px wide here: of 48, 100 and 320 the 100 is closest; a lone one is taken whatever
        // its width; no thumbnail, no image. Descriptions lose their HTML.
        final String cols[] = {"title", "description", "target_url", "image_url", "publish_date"};
        assertEquals(Arrays.asList(
                "Third Mainland Bridge reopens|Traffic is flowing again.|" + FILES + "page.html#bridge|" + IMG
                        + "thumb-bridge-100.png|1556695800000",
                "Rain expected this weekend|Showers across the south.|" + FILES + "page.html#rain|" + IMG
                        + "thumb-rain-150.png|1556690400000",
                "Market prices steady|No picture with this one.|" + FILES + "page.html#market|null|1556647200000"),
                rows(RssNewsProvider.RssFeeds.class, "feed_id=11", cols));
        assertEquals(Arrays.asList(
                "Derby ends in a draw|Two goals each in a lively game.|" + FILES + "page.html#derby|" + IMG
                        + "thumb-derby-96.png|1556697600000",
                "New coach named|The club has chosen its new coach.|" + FILES + "page.html#coach|null|1556643600000"),
                rows(RssNewsProvider.RssFeeds.class, "feed_id=12", cols));
        // A successful RSS or Atom download sets content_type from 0 to 1; htmlFeedIsShownAsAPage
        // shows that a page feed gets 2 instead.
        assertEquals(Arrays.asList("11|1", "12|1"),
                rows(RssNewsProvider.Feeds.class, "newspaper_id=1", "feed_id", "content_type"));
    }

    @Test
    public void htmlFeedIsShownAsAPage() {
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class, watchRewardedVideo(null)).setup().get();
        final View root = ma.getWindow().getDecorView();
        tap(root, "News");
        tap(root, "Abuja Courier");
        tap(root, "Web edition");
        assertEquals(FILES + "page.html", shownPage(root));
        // The HTML feed stores no items in RssFeeds; only its content_type changes.
        assertEquals(Arrays.asList("2"), rows(RssNewsProvider.Feeds.class, "feed_id=23", "content_type"));
        assertEquals(0, rows(RssNewsProvider.RssFeeds.class, "feed_id=23", "_id").size());
    }

    @Test
    public void throttleSkipsASecondDownloadWithin30MinutesButNotARefreshOrAFailedOne() throws Exception {
        watchRewardedVideo(null);
        // Requests made before this test are kept as a baseline, and feedRequests counts only
        // those made after it.
        final List<String> before = StandInServer.start().requests();

        // A failed download leaves the feed as it was, so the next one is not held back.
        update(11, "url", FILES + "gone.rss");
        download(11, true);
        // Both columns are still 0 after the failure, so the next checked download is not held
        // back.
        assertEquals(Arrays.asList("0|0"), rows(RssNewsProvider.Feeds.class, "feed_id=11", "content_type", "last_download"));
        update(11, "url", FILES + "news.rss");

        download(11, true);
        // The second checked download falls inside MIN_DOWNLOAD_PERIOD of the first and sends no
        // request, so the count stays at 1.
        download(11, true);
        assertEquals(1, feedRequests(before));
        // Without the time check a download always fetches, so the count rises to 2 within the
        // same period.
        download(11, false);
        assertEquals(2, feedRequests(before));

        // Just over 30 minutes later, the time check lets it through.
        update(11, "last_download", System.currentTimeMillis() - RssFeedsDownloaderService.MIN_DOWNLOAD_PERIOD - 1000);
        download(11, true);
        assertEquals(3, feedRequests(before));
        // Three successful downloads of one feed still leave three item rows, so items are
        // replaced rather than added again.
        assertEquals(3, rows(RssNewsProvider.RssFeeds.class, "feed_id=11", "_id").size());
    }

    @Test
    public void everyThirdItemTapShowsTheInterstitialAndThenOpensTheItem() {
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class, watchRewardedVideo(null)).setup().get();
        final View root = ma.getWindow().getDecorView();
        tap(root, "News");
        tap(root, "Lagos Daily");
        final String[] items = {"Third Mainland Bridge reopens", "Rain expected this weekend", "Market prices steady"};
        final String[] anchors = {"bridge", "rain", "market"};
        for (int i = 0; i < items.length; i++) {
            tap(root, items[i]);
            assertEquals(FILES + "page.html#" + anchors[i], shownPage(root));
            // The interstitial is shown only on the third tap (i == 2), which sets a nonzero
            // last-shown time; after the first two taps it is still 0.
            assertEquals("tap " + i, i == 2, AppSettings.Ads.getInterstitialLastShown(ma) > 0);
            // One back press leaves the article: it was opened once.
            ma.onBackPressed();
            // After the back press the feed page is shown again, which the loop needs before it
            // taps the next item.
            assertTrue(host.runUntil(() -> shown(root, "Top stories"), 5000));
        }
    }

    @Test
    public void afterAnArticleTheFeedPagesStillFollowTheirFeeds() {
        final MainActivity ma = Robolectric.buildActivity(MainActivity.class, watchRewardedVideo(null)).setup().get();
        final View root = ma.getWindow().getDecorView();
        // The sport feed's first download fails, so its page waits for it.
        update(12, "url", FILES + "gone.rss");
        tap(root, "News");
        tap(root, "Lagos Daily");
        tap(root, "Sport");
        tap(root, "Top stories");
        tap(root, "Third Mainland Bridge reopens");
        shownPage(root);
        ma.onBackPressed();
        assertTrue(host.runUntil(() -> shown(root, "Top stories"), 5000));

        // Back from the article, a later download of the sport feed shows on its page.
        update(12, "url", FILES + "news.atom");
        // The URL is restored and the feed is fetched outside the UI; the Sport page must pick up
        // the new items without being opened anew.
        download(12, false);
        tap(root, "Sport");
        assertTrue(host.runUntil(() -> shown(root, "Derby ends in a draw"), 10000));
    }

    @Test
    public void newsListsGoneBeforeTheirServiceConnectedUnbindFromIt() {
        final FragmentManager fm = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();
        final NewspapersFragment papers = new NewspapersFragment();
        final FeedFragment feed = new FeedFragment().setFeedId(11);
        // Shown and gone again before the main looper turns, so before the connections come.
        fm.beginTransaction().add(android.R.id.content, papers).add(android.R.id.content, feed).commitNowAllowingStateLoss();
        fm.beginTransaction().remove(papers).remove(feed).commitNowAllowingStateLoss();
        final List<ServiceConnection> bound = shadowOf(ctx).getBoundServiceConnections();
        // The fragments themselves are checked against the bound connections, so each fragment
        // serves as its own ServiceConnection.
        assertFalse(bound.contains(papers) || bound.contains(feed));
    }

    //*********************************************************************************************

    /**
     * Watches the enabler's rewarded video to the end (started by {@code intent}, or as the app starts it) and
     * waits for the newspapers that the unlock fetches. Returns the intent that restarts the app.
     */
    private Intent watchRewardedVideo(Intent intent) {
        // Precondition: news must still be locked, so this can run at most once in a test.
        assertFalse(AppSettings.Features.areNewsEnabled(ctx));
        final FullFeaturesEnablerActivity enabler = Robolectric.buildActivity(FullFeaturesEnablerActivity.class,
                intent != null ? intent : new Intent(ctx, FullFeaturesEnablerActivity.class)).setup().get();
        final View ok = enabler.findViewById(app.R.id.button__ok);
        // The OK button becomes enabled once the video can be played; the click is made only then.
        assertTrue(host.runUntil(ok::isEnabled, 5000));
        ok.performClick();
        // Five feed rows means both newspapers' feeds are stored: three of newspaper 2 and two of
        // newspaper 1.
        assertTrue(host.runUntil(() -> rows(RssNewsProvider.Feeds.class, null, "_id").size() == 5, 10000));
        assertTrue(AppSettings.Features.areNewsEnabled(ctx) && enabler.isFinishing());
        // The unlock started MainActivity; callers that need the app restarted build it from this
        // intent.
        final Intent restart = shadowOf(ctx).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        return restart;
    }

    /** Downloads a feed through the service, as FeedContainerFragment (check) or the refresh item (no check) do. */
    private void download(long feedId, boolean checkForTime) {
        // checkForTime true applies the MIN_DOWNLOAD_PERIOD throttle, false fetches at once.
        RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(ctx, feedId).setCheckForTime(checkForTime).start();
        runToIdle(RssFeedsDownloaderService.class);
    }

    /** Runs the started services and waits until the service has no command left. */
    private void runToIdle(Class<? extends WakeLockService> cls) {
        // Starts the queued services first, so the command has been handed over before the state
        // is polled.
        host.runStartedServices();
        final IWakeLockService service = IWakeLockService.Stub.asInterface(host.service(cls).onBind(null));
        assertTrue(host.runUntil(() -> {
            try {
                return service.getServiceState() == WakeLockService.SERVICE_STATE_IDLE;
            } catch (RemoteException e) {
                // The lambda cannot throw a checked exception, so RemoteException is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
        }, 10000));
    }

    private long feedRequests(List<String> before) throws Exception {
        // Only requests after the baseline are counted, and only those ending in /files/news.rss;
        // with a baseline of 5 and 8 requests now, entries 5 to 7 are checked.
        return StandInServer.start().requests().subList(before.size(), StandInServer.start().requests().size())
                .stream().filter(r -> r.endsWith("/files/news.rss")).count();
    }

    private void update(long feedId, String column, Object value) {
        final ContentValues values = new ContentValues();
        // Every value is stored as its string form, so a long timestamp goes in as its decimal
        // text.
        values.put(column, value.toString());
        ctx.getContentResolver().update(uri(RssNewsProvider.Feeds.class), values, "feed_id=?",
                new String[]{Long.toString(feedId)});
    }

    private Uri uri(Class<?> table) {
        return SimpleContract.getContentUri(ctx, RssNewsProvider.class, table);
    }

    /** The rows of a table in its own order, each as its columns' values joined with '|'. */
    private List<String> rows(Class<?> table, String selection, String... columns) {
        final List<String> result = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(uri(table), columns, selection, null, null)) {
            while (c.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++)
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                result.add(row.toString());
            }
        }
        return result;
    }

    /** Waits for a shown text and taps it, as a user does. */
    private void tap(View root, String text) {
        assertTrue(text, host.runUntil(() -> shown(root, text), 10000));
        View v = find(root, text);
        // The matched text is often inside a clickable row, so this climbs to the first clickable
        // ancestor and clicks that instead.
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
    }

    /** Waits for the shown web view and gives its URL. */
    private String shownPage(View root) {
        assertTrue(host.runUntil(() -> webView(root) != null, 10000));
        // The web view's URL is the last page loaded into it, which is the value compared with the
        // expected link.
        return webView(root).getUrl();
    }

    private static boolean shown(View root, String text) {
        return find(root, text) != null;
    }

    private static View find(View v, String text) {
        // A view that is not shown hides its whole subtree, so text on hidden pages or tabs is
        // never matched.
        if (!v.isShown())
            return null;
        // contentEquals compares the characters of any CharSequence, so styled text matches a
        // plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static WebView webView(View v) {
        // Only the web view itself is checked for being shown, so a shown WebView inside a hidden
        // parent can still be returned.
        if (v instanceof WebView && v.isShown())
            return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final WebView found = webView(((ViewGroup) v).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
