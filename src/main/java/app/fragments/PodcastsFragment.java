/*
 * Shows a grid of podcasts and, once one is picked, that podcast's episodes, by switching which of
 * two cursor-backed view models the fragment observes. Whether a selected podcast ID is stored in
 * the fragment settings decides which list appears after recreation. Clicking a podcast stores the
 * ID and swaps observers. Back press or the switch broadcast removes the ID and swaps back. Each
 * observer lazily creates its adapter, hands it the new cursor, toggles the progress bar and
 * restores the scroll position the scroll listener saved, while a bound player service's callbacks
 * update the episode adapter's playing episode ID.
 */
package app.fragments;

import android.app.Application;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.adapters.PodcastAdapter;
import app.adapters.PodcastEpisodeAdapter;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;

import dik.arch.AcuVm;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

/**
 * A fragment to show podcasts. The View can display either a list of
 * podcasts, or when selected, a list of episodes of that podcast selected.
 * <p>When a podcast is selected, this fragment puts its ID to its settings,
 * with key {@link #KEY_SELECTED_PODCAST_ID}.</p>
 * <pre>Params:
 * {@link #KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION},
 * {@link #KEY_SELECTED_PODCAST_ID},
 * {@link #KEY_SELECTED_PODCAST_TITLE}
 * </pre>
 */
public final class PodcastsFragment extends RecyclerViewFragment implements ServiceConnection {

    /**
     * The view that's displaying episodes.
     */
    public static final int VIEW_EPISODES = 1;
    /**
     * The view that's displaying podcasts.
     */
    public static final int VIEW_PODCASTS = 0;
    /**
     * The view isn't identified.
     */
    public static final int VIEW_UNKNOWN = -1;
    /**
     * Used as a prefix for the action and extra keys below, so they carry this class's name.
     */
    private static final String CLASSNAME = PodcastsFragment.class.getName();
    /**
     * Only this class builds this intent, through switchToPodcastsView, and it is matched by the
     * filter returned from shouldUseGi3.
     */
    private static final String ACTION_SWITCH_TO_PODCASTS_VIEW = CLASSNAME
            + ".SWITCH_TO_PODCASTS_VIEW";
    /**
     * Message to send when the view changes.
     */
    @Param(dataTypes = Message.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_ON_VIEW_CHANGE_LISTENER = CLASSNAME
            + ".ON_VIEW_CHANGE_LISTENER";
    /**
     * Message to send when an episode is clicked.
     */
    @Param(dataTypes = Message.class, type = Param.Type.IN_OUT)
    public static final String EXTRA_ON_EPISODE_CLICK_LISTENER = CLASSNAME
            + ".ON_EPISODE_CLICK_LISTENER";
    /**
     * Type: {@code long}
     */
    @Param(dataTypes = long.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_EPISODE_ID = CLASSNAME + ".EPISODE_ID";
    /**
     * Written on every scroll and read by both observers, so the podcast and episode lists share
     * one saved position.
     */
    @Param(dataTypes = int.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION
            = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";
    /**
     * onActivityCreated and switchToPodcasts test whether this key is present, not its value, to
     * decide that the episode list is current.
     */
    @Param(dataTypes = long.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_SELECTED_PODCAST_ID = "SELECTED_PODCAST_ID";
    @Param(dataTypes = CharSequence.class,
           type = Param.Type.IN_OUT)
    private static final String KEY_SELECTED_PODCAST_TITLE = "SELECTED_PODCAST_TITLE";
    /**
     * Returned by getSettingsId as the identifier for this fragment's settings.
     */
    private static final String UUID = "_33f6ed49_684e_4890_86e4_7b1d4d521b9a";
    private final Go go = App.newGo("PodcastsFragment");
    /**
     * Both callbacks ignore their arguments and recompute the playing episode ID from the
     * service's current state.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            updatePlayingEpisodeId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingEpisodeId();
        }

        // Does nothing until the episode adapter and the RecyclerView exist. A null "PLAYER_STATE"
        // bundle or a missing extra both yield -1.
        private void updatePlayingEpisodeId() throws RemoteException {
            if (podcastEpisodeAdapter != null) {
                final RecyclerView recyclerView = getRecyclerView();
                if (recyclerView != null) {
                    final long playingEpisodeId;
                    final Bundle state = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
                    playingEpisodeId = state != null
                            ? state.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1) : -1;

                    // Binder callbacks can run on a binder thread, so the adapter update is posted
                    // to the RecyclerView's thread.
                    recyclerView.post(() -> podcastEpisodeAdapter.setPlayingEpisodeId(playingEpisodeId));
                }
            }
        }
    };
    private PodcastModel podcastModel;
    private EpisodeModel episodeModel;
    private PodcastAdapter podcastAdapter;
    private PodcastEpisodeAdapter podcastEpisodeAdapter;
    private IWakeLockService radioChannelPlayerService;

    /**
     * Switches to the views of podcasts asynchronously.
     *
     * @param context the context.
     */
    public static final void switchToPodcastsView(@NonNull final Context context) {
        Gi3.sendBroadcast(context, new Intent(ACTION_SWITCH_TO_PODCASTS_VIEW));
    }

    /**
     * Reuses the adapter from earlier deliveries, so it keeps its listener and column count when
     * the podcast view is re-observed after an episode view.
     */
    private final Observer<Cursor> podcastModelObserver = cursor -> {
        PodcastAdapter adapter = podcastAdapter;
        if (adapter == null) {
            adapter = new PodcastAdapter(getContext(), getResources().getInteger(R.integer.fragment__podcast__columns));
            podcastAdapter = adapter;
        }
        adapter.setEventListener(this.podcastAdapterEventListener);

        // Setting the adapter on each delivery puts the podcast list back after the episode
        // adapter was shown.
        setAdapter(adapter);

        // Read before changeCursor, so this is false only on the adapter's first cursor, and the
        // saved scroll position is restored once rather than on every requery.
        final boolean adapterHasCursor = adapter.getCursor() != null;
        adapter.changeCursor(cursor);

        // An empty cursor keeps the loading text visible and starts an update of all podcasts.
        if (adapter.getItemCount() > 0)
            hideProgressBar();
        else {
            showProgressBarWithText(R.string.text__loading_podcasts);
            // An empty podcast table, as on a fresh install, starts a download of the podcasts.
            PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(getContext()).start();
        }

        if (!adapterHasCursor) {
            // pos > 0 skips both the -1 default and the top position, and the bound check skips
            // stale values: saved 12 with 10 items does not scroll, saved 5 with 10 items scrolls
            // to 5.
            final int pos = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
            if (pos > 0 && adapter.getItemCount() > pos) getRecyclerView().scrollToPosition(pos);
        }
    };

    /**
     * Mirrors the podcast observer. An empty result starts no update here, because
     * runNewEpisodesQuery already started one for the selected podcast.
     */
    private final Observer<Cursor> episodeModelObserver = cursor -> {
        PodcastEpisodeAdapter adapter = podcastEpisodeAdapter;
        if (adapter == null) {
            adapter = new PodcastEpisodeAdapter(getContext(), getResources().getInteger(R.integer.fragment__podcast__columns));
            podcastEpisodeAdapter = adapter;
        }
        adapter.setEventListener(this.podcastEpisodeAdapterEventListener);

        setAdapter(adapter);

        // False only for the first cursor this adapter gets, limiting the scroll restore below to
        // that delivery.
        final boolean adapterHasCursor = adapter.getCursor() != null;
        adapter.changeCursor(cursor);

        if (adapter.getItemCount() > 0)
            hideProgressBar();
        else
            showProgressBarWithText(R.string.text__loading_podcasts);

        if (!adapterHasCursor) {
            final int pos = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
            if (pos > 0 && adapter.getItemCount() > pos) getRecyclerView().scrollToPosition(pos);
        }
    };

    /**
     * Saves the scroll position whenever the list moves, for both the podcast and the episode
     * adapter.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener
            = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The cast holds because newLayoutManager returns a GridLayoutManager, a
            // LinearLayoutManager subclass. With no fully visible item this stores -1, which the
            // observers ignore.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition());
        }
    };

    @Override
    protected Object getSettingsId() {
        return UUID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__podcasts;
    }

    /**
     * The same resource sets the adapters' column count, keeping grid and items consistent.
     */
    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.fragment__podcast__columns));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both models come from the fragment-scoped provider, so they outlive configuration
        // changes while the fragment remains.
        podcastModel = ViewModelProviders.of(this).get(PodcastModel.class);
        episodeModel = ViewModelProviders.of(this).get(EpisodeModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup c,
                             @Nullable final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, c, savedInstanceState);

        // Registered here, so each newly created view saves its scroll position.
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);
        showProgressBarWithText(R.string.text__loading_podcasts);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The event listener is registered only once the connection completes, in
        // onServiceConnected.
        getContext().bindService(
                new Intent(getContext(), RadioChannelPlayerService.class),
                this, Context.BIND_AUTO_CREATE);

        showProgressBarWithText(R.string.text__loading_podcasts);
        // A stored podcast ID, for example after recreation, reopens its episodes. Otherwise the
        // podcast list is observed.
        if (getSettings().containsKey(KEY_SELECTED_PODCAST_ID)) {
            // Sets the episode query and starts that podcast's update before observing the episode
            // cursor.
            runNewEpisodesQuery();
            episodeModel.cursor.observe(this, episodeModelObserver);
        } else {
            podcastModel.cursor.observe(this, podcastModelObserver);
        }

        // The ads child fragment is added only on first creation and only in layouts that have its
        // container, since saved state restores child fragments.
        if (savedInstanceState == null && getView().findViewById(R.id.fragment__ads) != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment__ads, new AdsFragment())
                    .commit();
        }
    }

    /**
     * Returns true when back was consumed by switching from episodes to podcasts, otherwise defers
     * to the superclass.
     */
    @Override
    public boolean onBackPressed() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            // In MainActivity, a tab index extra other than -1 makes back go straight to the
            // superclass, without switching views.
            if ((activity != null ?
                         activity.getIntent()
                                 .getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                         : -1) != -1)
                return super.onBackPressed();

            // Only switch views if this fragment is being shown (added via FragmentManager).
            return isAdded()
                    && !isDetached()
                    && !isRemoving()
                    && isResumed()
                    && switchToPodcasts() || super.onBackPressed();
        }

        // Outside MainActivity the switch is tried regardless of lifecycle state.
        return switchToPodcasts() || super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered before unbinding because the binder stops being usable once
        // unbound. Unbinding follows even if unregistering throws, or the service is not connected.
        if (radioChannelPlayerService != null)
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (Throwable e) {
                go.e(e);
            }
        try {
            getContext().unbindService(this);
        } catch (Throwable e) {
            go.e(e);
        }

        // Release the adapters in separate try/catch blocks, so that one failure
        // doesn't keep the other from being released.
        try {
            if (podcastAdapter != null) {
                podcastAdapter.changeCursor(null);
                podcastAdapter.close();
            }
        } catch (Throwable e) {
            go.e(e);
        }

        try {
            if (podcastEpisodeAdapter != null) {
                podcastEpisodeAdapter.changeCursor(null);
                podcastEpisodeAdapter.close();
            }
        } catch (Throwable e) {
            go.e(e);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // asInterface wraps the binder, local or remote, in the service interface.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            // After registration, player state changes reach
            // radioChannelPlayerServiceEventListener.
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Nulling the reference makes onDestroy skip unregistering from a service that is gone.
        radioChannelPlayerService = null;
    }

    /**
     * If the view is being showed episodes, this method will automatically switch it to podcasts.
     *
     * @return {@code true} if the view was being showed episodes, {@code false} otherwise.
     */
    private boolean switchToPodcasts() {
        // Returning false when no podcast is selected lets onBackPressed fall through to the
        // superclass.
        if (!getSettings().containsKey(KEY_SELECTED_PODCAST_ID)) return false;

        // Removed before swapping observers, so a recreation after this point opens the podcast
        // list.
        getSettings().remove(KEY_SELECTED_PODCAST_ID);
        episodeModel.cursor.removeObserver(episodeModelObserver);
        // The podcast observer calls setAdapter on its next delivery, replacing the episode
        // adapter in the list.
        podcastModel.cursor.observe(this, podcastModelObserver);

        // Passes the view-change key to sendMsg once the observers are swapped.
        sendMsg(EXTRA_ON_VIEW_CHANGE_LISTENER);

        return true;
    }

    /**
     * Gets the current View identifier. If none fit,
     * {@link #VIEW_UNKNOWN} will be returned.
     *
     * @return the current View identifier.
     */
    public int getCurrentView() {
        try {
            // The current view is inferred from which cursor has observers, podcasts first.
            // Neither observed gives VIEW_UNKNOWN. Calls before onCreate hit null models, and the
            // exception is caught, giving VIEW_UNKNOWN.
            if (podcastModel.cursor.hasObservers()) return VIEW_PODCASTS;
            else if (episodeModel.cursor.hasObservers()) return VIEW_EPISODES;
            else return VIEW_UNKNOWN;
        } catch (Throwable e) {
            go.e(e);
            return VIEW_UNKNOWN;
        }
    }

    /**
     * Gets the title of the current selected podcast. This can be {@code null}
     * since it is fetched from the settings.
     *
     * @return the title of the current selected podcast.
     */
    @Nullable
    public CharSequence getSelectedPodcastTitle() {
        // Written only by handlePodcastClicked, so it stays set after switching back to podcasts.
        return getSettings().getCharSequence(KEY_SELECTED_PODCAST_TITLE);
    }

    /**
     * Reads the selected ID from settings, so callers must store it first. A missing key gives -1
     * for both the update and the WHERE clause.
     */
    private void runNewEpisodesQuery() {
        showProgressBarWithText(R.string.text__loading_podcasts);
        // The podcast's episodes download when its row asks for them (last_update 0: new or refreshed podcast).
        PodcastUpdaterService.IntentBuilder.newPodcastUpdater(getContext(),
                getSettings().getLong(KEY_SELECTED_PODCAST_ID, -1)).start();
        // Selects every episode column plus the podcast title under an alias, joined on podcast
        // ID, limited to the selected podcast and sorted by episode title ignoring case.
        episodeModel.cursor.setParams(null,
                Strings.join(
                        "SELECT", "podcast_episodes.*", ',',
                        "podcasts.title", "AS",
                        "_b2ee671a_3df0_4039_a4a0_904cbe163808__podcast_title",
                        "FROM", "podcast_episodes",
                        "INNER", "JOIN", "podcasts",
                        "ON", "podcast_episodes.podcast_id", '=',
                        "podcasts._id",
                        "WHERE", "podcast_episodes.podcast_id", '=',
                        getSettings().getLong(KEY_SELECTED_PODCAST_ID, -1),
                        "ORDER", "BY", "podcast_episodes.title", "COLLATE", "NOCASE"),
                null, null);
    }

    /**
     * The ID and title are stored before the query runs, because runNewEpisodesQuery reads the ID
     * from settings.
     */
    private void handlePodcastClicked(final long id, @Nullable final CharSequence title) {
        getSettings().putLong(KEY_SELECTED_PODCAST_ID, id);
        getSettings().putCharSequence(KEY_SELECTED_PODCAST_TITLE, title);

        // Removed first so the podcast cursor no longer drives the list, and getCurrentView
        // reports episodes once the episode observer is added.
        podcastModel.cursor.removeObserver(podcastModelObserver);

        runNewEpisodesQuery();
        episodeModel.cursor.observe(this, episodeModelObserver);

        sendMsg(EXTRA_ON_VIEW_CHANGE_LISTENER);
    }

    private void handleEpisodeClicked(final long id) {
        final Message onEpisodeClickListener = getArguments()
                .getParcelable(EXTRA_ON_EPISODE_CLICK_LISTENER);
        if (onEpisodeClickListener != null) {
            // Message.obtain copies the argument message, so the original can be reused on later
            // clicks while the copy carries this episode's ID.
            final Message m = Message.obtain(onEpisodeClickListener);
            m.getData().putLong(EXTRA_EPISODE_ID, id);
            sendMsg(m);
        } else {
            // With no listener message in the arguments, the episode ID is sent in a broadcast
            // instead.
            Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_PODCAST_EPISODE")
                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", id));
        }
    }

    /**
     * Connects podcast clicks to handlePodcastClicked with the clicked row's ID and title.
     */
    private final PodcastAdapter.EventListener podcastAdapterEventListener
            = new PodcastAdapter.EventListener() {
        @Override
        public void onItemClick(long id, @Nullable CharSequence title) {
            handlePodcastClicked(id, title);
        }
    };

    /**
     * Connects episode clicks to handleEpisodeClicked with the clicked row's ID.
     */
    private final PodcastEpisodeAdapter.EventListener podcastEpisodeAdapterEventListener
            = new PodcastEpisodeAdapter.EventListener() {
        @Override
        public void onItemClick(long id) {
            handleEpisodeClicked(id);
        }
    };

    @Override
    protected IntentFilter shouldUseGi3() {
        // Matches only the action sent by switchToPodcastsView.
        return new IntentFilter(ACTION_SWITCH_TO_PODCASTS_VIEW);
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver broadcastReceiver,
                                         @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri uri) {
        super.onReceiveGi3Broadcast(broadcastReceiver, intent, action, uri);
        if (ACTION_SWITCH_TO_PODCASTS_VIEW.equals(action)) {
            // The broadcast switches views only while the fragment is added and resumed, otherwise
            // it is dropped.
            if (isAdded() && !isDetached() && !isRemoving() && isResumed()) {
                switchToPodcasts();
            }
        }
    }

    /**
     * View model whose cursor queries the podcasts content URI with no projection, selection or
     * sort order.
     */
    protected static final class PodcastModel extends AcuVm {

        public PodcastModel(@NonNull final Application application) {
            super(application);
            this.cursor.setParams(SimpleContract.getContentUri(
                    application, RadioChannelsProvider.class, RadioChannelsProvider.Podcasts.class),
                    null, null, null, null);
        }
    }

    /**
     * View model for the episodes URI with the raw-SQL flag set as a query parameter. The SQL
     * itself is supplied later by runNewEpisodesQuery.
     */
    protected static final class EpisodeModel extends AcuVm {

        public EpisodeModel(@NonNull final Application application) {
            super(application);
            this.cursor.setParams(SimpleContract.getContentUri(
                    application, RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodes.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null, null, null, null);
        }
    }
}
