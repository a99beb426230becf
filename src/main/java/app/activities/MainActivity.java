/*
 * Builds a tabbed pager of four pages, or five when news is enabled, and keeps it in step with a
 * TabLayout in both directions. Each page change writes the tab index into this activity's own
 * intent and rebuilds the menu, where the Up arrow is worked out from the current page's state.
 * While the activity lives between onCreate() and onDestroy(), a Gi3 receiver handles play
 * requests, the news tab being switched on, interstitial ads for the news feed, back stack changes
 * and the rating dialog. Messages from the podcasts page and the rating dialog reach fad7Messenger
 * through getMessenger().
 */
package app.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.ads.Ads;
import app.fragments.AudioEffectsFragment;
import app.fragments.BaseFragment;
import app.fragments.BottomRadioChannelPlayerFragment;
import app.fragments.HorizontalRecentPlayedChannelsFragment;
import app.fragments.PodcastsFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.RatingFragment;
import app.fragments.RssNewsManagerFragment;
import app.fragments.SchedulesFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.Messages;

import pellarex.android.rssnews.fragments.FeedFragment;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.ToastsService;

/**
 * The app's start: tabs of the channels, the favourites, the player, the podcasts and, once enabled, the news.
 */
public class MainActivity extends BaseAdsActivity {

    private static final String CLASSNAME = MainActivity.class.getName();

    /**
     * Sent by showRatingDialog() and handled by gi3Receiver, which shows the RatingFragment.
     */
    private static final String ACTION_SHOW_RATING_DIALOG = CLASSNAME + ".SHOW_RATING_DIALOG";

    /**
     * The tab to show is the last part of the data URI, so that intents of different tabs are not equal to
     * {@link PendingIntent}.
     */
    private static final String URI_SHOW_TAB = "main-activity://show_tab/";

    /**
     * These are pager positions and also indexes into TAB_TITLES; the news page is position 4,
     * which getItem() reaches through its default branch.
     */
    private static final int TAB_RADIO_CHANNELS = 0, TAB_FAVORITES = 1, TAB_PLAYER = 2, TAB_PODCASTS = 3;

    /**
     * Five titles, so TAB_TITLES.length is the tab count with news; the last title is the one
     * added when news is switched on at run time.
     */
    private static final int[] TAB_TITLES = {R.string.activity__main__tab__radio_channels,
            R.string.activity__main__tab__favorites, R.string.activity__main__tab__player, R.string.podcasts,
            R.string.activity__main__tab__news};

    /**
     * Task ids tell fad7 senders apart: getMessenger() routes both ids to fad7Messenger, and its
     * handler branches on TASK_ID__RATING.
     */
    private static final int TASK_ID__PODCASTS_FRAGMENT = FIRST_TASK_ID;
    private static final int TASK_ID__RATING = FIRST_TASK_ID + 1;

    /**
     * Logs the IllegalStateException thrown when the rating dialog can't be shown.
     */
    private final Go go = App.newGo("MainActivity");

    private ViewPager pager;
    private TabLayout tabLayout;

    /** The request of {@link FeedFragment} waiting for the interstitial ad to close. */
    private Intent interstitialAdRequest;

    /** Play requests since this activity was created; they pace the interstitial ads. */
    private int playRequestCount;

    /**
     * Shows the rating dialog in a live MainActivity. Safe from any thread.
     */
    public static void showRatingDialog(@NonNull Context context) {
        // Only gi3Receiver acts on this broadcast, and it is registered only between onCreate()
        // and onDestroy(), so with no live MainActivity no dialog appears.
        Gi3.sendBroadcast(context, ACTION_SHOW_RATING_DIALOG);
    }

    /**
     * Tells the user that no stream of the channel plays. Safe from any thread.
     */
    public static void reportRadioChannelDown(@NonNull Context context, @Nullable CharSequence channelName) {
        ToastsService.toastLong(context, R.string.msg__channel_not_available);
    }

    @NonNull
    public static PendingIntent makeRestartTaskPendingIntent(@NonNull Context context) {
        // Request code 0 with FLAG_UPDATE_CURRENT: a later call matching an existing pending
        // intent updates its extras instead of making a second one.
        return new IntentBuilder(context).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        assignIntentBuilder().setLayoutId(R.layout.activity__main);
        super.onCreate(savedInstanceState);

        // The fragments read the current tab from the intent, so it is there before the pages are made.
        getIntent().putExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, TAB_RADIO_CHANNELS);

        pager = Views.findById(this, R.id.pager);
        pager.setAdapter(new AmateurFragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Read by the pager on each data change, so when news is switched on,
                // notifyDataSetChanged() in gi3Receiver grows the count from 4 to 5.
                return AppSettings.Features.areNewsEnabled(MainActivity.this) ? 5 : 4;
            }

            @Override
            public Fragment getItem(int position) {
                final Fragment f;
                switch (position) {
                    case TAB_RADIO_CHANNELS:
                        f = new RadioChannelManagerFragment();
                        break;
                    case TAB_FAVORITES:
                        f = new RadioChannelsFragment().setShowFavoritesOnly(true);
                        break;
                    case TAB_PLAYER:
                        f = new PlayerFragment();
                        break;
                    case TAB_PODCASTS:
                        // Its view changes come to fad7Messenger, which updates the Up arrow.
                        f = new PodcastsFragment().setTaskId(TASK_ID__PODCASTS_FRAGMENT).addMessengerProviders(MainActivity.this);
                        f.getArguments().putParcelable(PodcastsFragment.EXTRA_ON_VIEW_CHANGE_LISTENER, Message.obtain());
                        break;
                    default:
                        f = new RssNewsManagerFragment();
                }
                // Every page gets its position in its arguments; findPage() looks pages up by it.
                // Each branch must therefore produce a fragment with non-null arguments, which is
                // why PlayerFragment sets an empty Bundle in its constructor.
                f.getArguments().putInt(BaseFragment.EXTRA_INDEX, position);
                return f;
            }
        });

        tabLayout = Views.findById(this, R.id.tab_layout);
        // The tabs are made from the count at creation, so the news tab exists here only if news
        // was already enabled; otherwise gi3Receiver adds it later.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            tabLayout.addTab(tabLayout.newTab().setText(getText(TAB_TITLES[i])));
        // Tab clicks move the pager, and the next listener moves the selected tab when the user
        // swipes.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getIntent().putExtra(Messages.EXTRA_PARENT_ACTIVITY_CURRENT_TAB_INDEX, position);
                // Rebuilding the menu runs onPrepareOptionsMenu(), which recomputes the Up arrow
                // for the new page.
                supportInvalidateOptionsMenu();
            }
        });

        // Runs after the listeners are attached, so moving to the requested tab also updates the
        // intent extra and the menu.
        showTab(getIntent());

        // Must be matched by the unregister in onDestroy().
        Gi3.registerReceiver(this, gi3Receiver, Gi3.newIntentFilter(null, Messages.MSG_PLAY_RADIO_CHANNEL,
                Messages.MSG_PLAY_PODCAST_EPISODE, Messages.MSG_SHOW_FULL_FEATURES_REMINDER,
                Messages.MSG_ALL_FEATURES_ENABLED, FeedFragment.ACTION_SHOW_INTERSTITIAL_AD,
                RssNewsManagerFragment.ACTION_BACK_STACK_CHANGED, ACTION_SHOW_RATING_DIALOG));

        // Every few starts ask for a rating, until the user has accepted once.
        if (savedInstanceState == null && !AppSettings.didUserAcceptToRateApp(this)
                && AppSettings.getAppStartCount(this) % AppSettings.APP_START_COUNT_ASK_USER_TO_RATE_APP_PERIOD == 0)
            showRatingDialog(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The own intent is kept: it holds the current tab for the fragments.
        showTab(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy(), so the receiver won't run on a destroyed
        // activity.
        Gi3.unregisterReceiver(this, gi3Receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // PodcastsFragment leaves its episodes by itself only outside a tabbed parent.
        if (isShowingPodcastEpisodes())
            PodcastsFragment.switchToPodcastsView(this);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        // The consent item is visible only when the consent form is enabled, which also requires
        // AdMob to be supported.
        menu.findItem(R.id.action__ad_consent).setVisible(Ads.isUserConsentFormEnabled(this));
        setupCommonOptionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Up shows while the current tab has something to go back to.
        final int tab = pager.getCurrentItem();
        // May be null when the pager holds no fragment for the current tab, in which case only the
        // podcast episodes case can show Up.
        final Fragment f = findPage(tab);
        final ActionBar actionBar = getSupportActionBar();
        // && binds tighter than ||: Up shows in the podcasts episodes view, or on tab 0 or the
        // news tab when that page's child back stack has at least one entry. The favourites and
        // player tabs never show it otherwise.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(isShowingPodcastEpisodes() || (tab == TAB_RADIO_CHANNELS || tab > TAB_PODCASTS)
                    && f != null && f.getChildFragmentManager().getBackStackEntryCount() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Menu items shared with other activities are handled first, so the switch sees only this
        // activity's items.
        if (handleCommonMenuItemClicks(id))
            return true;

        switch (id) {
            case android.R.id.home:
                // This is what RadioChannelsFragment.performBackButtonClick() leads to, done once: every resumed
                // RadioChannelsFragment (the favourites tab's too) would press back on its own.
                onBackPressed();
                return true;
            case R.id.action__audio_effects:
                if (AppSettings.Features.areAudioEffectsEnabled(this))
                    AudioEffectsFragment.startActivity(this);
                else
                    FullFeaturesEnablerActivity.start(this);
                return true;
            case R.id.action__schedules:
                if (AppSettings.Features.areSchedulesEnabled(this))
                    SchedulesFragment.startActivityAsEditor(this);
                else
                    FullFeaturesEnablerActivity.start(this);
                return true;
            case R.id.action__rate_us:
                showRatingDialog(this);
                return true;
            case R.id.action__ad_consent:
                collectUserAdConsent();
                return true;
            case R.id.action__exit:
                // Exits as the native ad popup's exit does: closes and pauses the radio.
                if (!AppSettings.Ads.isPopupEnabledForExitMenuItem(this) || !showNativeAdFragmentForLeaving(true)) {
                    finish();
                    RadioChannelPlayerService.IntentBuilder.newPauser(this).start();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onInterstitialAdClosed() {
        super.onInterstitialAdClosed();

        // Cleared after use, so a later ad close doesn't open the same news item again.
        if (interstitialAdRequest != null) {
            FeedFragment.bounceBack(this, interstitialAdRequest);
            interstitialAdRequest = null;
        }
    }

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // Any other task id falls back to the default messenger of the base class.
        return fad7.getTaskId() == TASK_ID__PODCASTS_FRAGMENT || fad7.getTaskId() == TASK_ID__RATING
                ? fad7Messenger : super.getMessenger(fad7);
    }

    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            // The base handling runs first; afterwards rating messages only record acceptance, and
            // messages from the podcasts page rebuild the menu.
            super.handleMessage(fad7, taskId, msg);
            if (taskId == TASK_ID__RATING) {
                // OK in the rating dialog: the user rates or writes to us, and isn't asked again at start.
                if (msg.what == Fad7.MSG_POSITIVE)
                    AppSettings.setUserAcceptedToRateApp(MainActivity.this, true);
            } else
                supportInvalidateOptionsMenu();
        }
    });

    private final BroadcastReceiver gi3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Messages.MSG_PLAY_RADIO_CHANNEL.equals(action) || Messages.MSG_PLAY_PODCAST_EPISODE.equals(action)) {
                // -1 if the broadcast carries no id.
                final long id = intent.getLongExtra(Messages.EXTRA_ID, -1);
                (Messages.MSG_PLAY_RADIO_CHANNEL.equals(action)
                        ? RadioChannelPlayerService.IntentBuilder.newChannelPlayer(MainActivity.this, id)
                        : RadioChannelPlayerService.IntentBuilder.newEpisodePlayer(MainActivity.this, id)).start();
                RadioChannelPlayerServiceLoadingFragment.showAsDialog(getSupportFragmentManager());

                // The interstitial comes at the server's start_at-th play request, then every frequency-th.
                final int sinceStart = ++playRequestCount - AppSettings.Ads.getInterstitialStartAt(MainActivity.this);
                if (sinceStart >= 0 && sinceStart % Math.max(1, AppSettings.Ads.getInterstitialFrequency(MainActivity.this)) == 0)
                    showInterstitialAd();
            } else if (Messages.MSG_SHOW_FULL_FEATURES_REMINDER.equals(action))
                FullFeaturesEnablerActivity.start(MainActivity.this);
            else if (Messages.MSG_ALL_FEATURES_ENABLED.equals(action) && tabLayout.getTabCount() < TAB_TITLES.length) {
                // The news page and its tab join the others.
                pager.getAdapter().notifyDataSetChanged();
                // The last title, index 4, is the news tab, matching the new last page.
                tabLayout.addTab(tabLayout.newTab().setText(getText(TAB_TITLES[TAB_TITLES.length - 1])));
            }
            else if (FeedFragment.ACTION_SHOW_INTERSTITIAL_AD.equals(action)) {
                // The news item opens when the ad closes, or at once without an ad.
                if (showInterstitialAd())
                    interstitialAdRequest = intent;
                else
                    FeedFragment.bounceBack(MainActivity.this, intent);
            } else if (RssNewsManagerFragment.ACTION_BACK_STACK_CHANGED.equals(action))
                supportInvalidateOptionsMenu();
            else if (ACTION_SHOW_RATING_DIALOG.equals(action))
                try {
                    // Its task id makes the dialog's replies reach fad7Messenger through
                    // getMessenger().
                    new RatingFragment().setTaskId(TASK_ID__RATING).addMessengerProviders(MainActivity.this)
                            .show(getSupportFragmentManager());
                } catch (IllegalStateException e) {
                    // After onSaveInstanceState(), a dialog can't be shown.
                    go.e(e);
                }
        }
    };

    private void showTab(@NonNull Intent intent) {
        final String data = intent.getDataString();
        if (data != null && data.startsWith(URI_SHOW_TAB))
            pager.setCurrentItem(Integer.parseInt(data.substring(URI_SHOW_TAB.length())), false);
    }

    /**
     * Finds the fragment of a tab, among those the pager holds.
     */
    @Nullable
    private Fragment findPage(int tab) {
        // Searches every fragment of the support manager, not only pages; fragments without
        // arguments, or without EXTRA_INDEX (default -1), never match a tab. The first match is
        // returned.
        for (final Fragment f : getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getInt(BaseFragment.EXTRA_INDEX, -1) == tab)
                return f;
        return null;
    }

    private boolean isShowingPodcastEpisodes() {
        final Fragment f = findPage(TAB_PODCASTS);
        // True only when the pager is on the podcasts tab and that page is a PodcastsFragment in
        // its episodes view.
        return pager.getCurrentItem() == TAB_PODCASTS && f instanceof PodcastsFragment
                && ((PodcastsFragment) f).getCurrentView() == PodcastsFragment.VIEW_EPISODES;
    }

    //*********************************************************************************************
    //***** NESTED CLASSES
    //*********************************************************************************************

    public static class IntentBuilder extends ActivityWithFragments.IntentBuilder {

        public IntentBuilder(@NonNull Context context) {
            super(context, MainActivity.class);
        }

        /**
         * Sets the tab to show.
         */
        @NonNull
        public IntentBuilder setShowTab(int tab) {
            getIntent().setData(android.net.Uri.parse(URI_SHOW_TAB + tab));
            return this;
        }
    }

    /**
     * The player tab: the player over the recently played channels.
     */
    public static final class PlayerFragment extends Fragment {

        public PlayerFragment() {
            // getItem() writes EXTRA_INDEX into these arguments, so they must exist from
            // construction.
            setArguments(new Bundle());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here: the pager's transaction adds the fragment, and its view is placed
            // into the container then.
            return inflater.inflate(R.layout.activity__main__player, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The two child fragments go into the containers of the layout inflated in
            // onCreateView().
            super.onActivityCreated(savedInstanceState);

            // After recreation the child fragment manager restores both.
            if (savedInstanceState == null)
                getChildFragmentManager().beginTransaction()
                        .add(R.id.activity__main__player__player, new BottomRadioChannelPlayerFragment())
                        .add(R.id.activity__main__player__recent_played_channels, new HorizontalRecentPlayedChannelsFragment())
                        .commit();
        }
    }

}
