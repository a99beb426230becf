/*
 * Shows radio channels from RadioChannelsProvider in a grid, filtered by the arguments set through
 * the setters or extras, and lets the user search for, pick or play a channel. onCreate wires two
 * view models: ChannelModel's cursor feeds RadioChannelsAdapter and is re-queried by
 * runNewChannelModelQuery on each search change, while RegionModel's cursor starts a server
 * refresh when a region is stale. onActivityCreated creates the adapter and binds
 * RadioChannelPlayerService, whose callbacks mark the playing channel, and onDestroy undoes both.
 * A click can broadcast a play request, send a caller-supplied Message and finish the host
 * activity with the channel URI, which is how startActivityForExternalSearch hands a pick back to
 * onActivityResult. The scroll position is saved in the fragment's settings and restored on the
 * first cursor the adapter receives.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import dik.arch.AcuVm;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.io.IOException;

public final class RadioChannelsFragment extends RecyclerViewFragment
        implements ServiceConnection {

    private static final String CLASSNAME = RadioChannelsFragment.class.getName();

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_FAVORITES_ONLY = CLASSNAME + ".SHOW_FAVORITES_ONLY";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FOR_SEARCH_ONLY = CLASSNAME + ".FOR_SEARCH_ONLY";

    /**
     * Input: extra value is {@code long}.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = CLASSNAME + ".SHOW_RECENT_PLAYED_ONLY";

    /**
     * Input: extra value is {@link android.os.Message Message}.
     */
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = CLASSNAME
            + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    private static final String EXTRA_USE_SEARCH_VIEW_IN_MENU = CLASSNAME + ".USE_SEARCH_VIEW_IN_MENU";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED = CLASSNAME + ".DONT_PLAY_CHANNEL_ON_CLICKED";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = CLASSNAME
            + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";

    /**
     * Input: extra value is {@code boolean}.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED = CLASSNAME
            + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";

    /**
     * Output: extra value is {@code long}.
     */
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";

    /**
     * Input: extra value is {@link android.os.Message Message}.
     * <p>
     * Or set it using {@link #setOnRadioChannelClickedListener(android.os.Message)}.
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = CLASSNAME
            + ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    /**
     * Used as the LIMIT of the recent-played query, so that mode lists at most this many channels.
     */
    public static final int MAX_RECENT_CHANNELS = 10;

    /**
     * Request code for the external search screen; onActivityResult only reacts to this value.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Returned by getSettingsId, so the saved scroll position is kept under this constant key
     * rather than per instance.
     */
    private static final String UUID = "db95e8d8-9c52-4da6-8855-d64408e11260";

    /**
     * Broadcast action sent by performBackButtonClick and matched by the filter from shouldUseGi3.
     */
    private static final String ACTION_PERFORM_BACK_BUTTON_CLICK = CLASSNAME
            + ".PERFORM_BACK_BUTTON_CLICK";

    /**
     * Settings key for the first completely visible adapter position, written while scrolling and
     * read when the first cursor reaches the adapter.
     */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    private final Go       go = App.newGo("RadioChannelsFragment");
    /**
     * Search view from the layout; it stays null until onCreateView, so code that may run earlier
     * checks it before use.
     */
    private       SearchViewEx searchView;
    /**
     * Trimmed current search text; null or empty means no name filter in runNewChannelModelQuery.
     */
    private       String       searchQuery;

    private ChannelModel channelModel;
    private RegionModel  regionModel;

    /**
     * Holds the channel list cursor across configuration changes; its URI is fixed here and only
     * the SQL text changes later.
     */
    protected static final class ChannelModel extends AcuVm {

        public ChannelModel(@NonNull Application app) {
            super(app);

            // The content URI gets an extra query parameter set to SimpleContract.TRUE_AS_STRING,
            // and the remaining arguments stay null because runNewChannelModelQuery later supplies
            // the full SELECT text.
            cursor.setParams(SimpleContract.getContentUri(app,
                                                          RadioChannelsProvider.class,
                                                          RadioChannelsProvider.RadioChannels.class)
                                     .buildUpon()
                                     .appendQueryParameter(
                                             "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                             SimpleContract.TRUE_AS_STRING)
                                     .build(),
                             null,
                             null,
                             null,
                             null);
        }

    }

    /**
     * Holds the cursor of the single region row; onCreate sets its parameters and observes it
     * through changeRegionCursor.
     */
    protected static final class RegionModel extends AcuVm {

        public RegionModel(@NonNull Application app) {
            super(app);
        }

    }

    /**
     * Sends a broadcast to do back button click.
     *
     * @param context the context.
     */
    public static final void performBackButtonClick(Context context) {
        // Any live instance whose shouldUseGi3 filter matches receives this; onReceiveGi3Broadcast
        // decides whether it acts.
        Gi3.sendBroadcast(context, new Intent(ACTION_PERFORM_BACK_BUTTON_CLICK));
    }

    @Override
    protected Object getSettingsId() {
        return UUID;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__radio_channels;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The column count comes from a resource, so it can differ per screen configuration; the
        // same value is passed to the adapter in onActivityCreated.
        return new GridLayoutManager(getContext(),
                                     getResources().getInteger(R.integer
                                                                       .fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set so onCreateOptionsMenu is called at all; it is set before the base class
        // runs its own onCreate.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, so a recreated fragment gets the same model
        // and cursor back.
        channelModel = ViewModelProviders.of(this).get(ChannelModel.class);
        channelModel.cursor.observe(this, cursor -> {
            RadioChannelsAdapter adapter = radioChannelsAdapter;
            // Remembered before changeCursor, because the scroll restore below must only happen
            // the first time the adapter gets a cursor, not after every search.
            boolean hasOldCursor = (adapter != null) && (adapter.getCursor() != null);
            // The adapter is only created in onActivityCreated, so a cursor delivered before that
            // is not handed to any adapter here.
            if (adapter != null) {
                adapter.changeCursor(cursor);
            }

            // Example: saved position 25 with 40 items scrolls to 25; with only 20 items, or a
            // saved value of -1 or 0, the list stays at the top.
            if ((adapter != null) && !hasOldCursor) {
                int lastVisibleItemPosition = getSettings().getInt(
                        KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
                if ((lastVisibleItemPosition > 0) &&
                        (adapter.getItemCount() > lastVisibleItemPosition)) {
                    getRecyclerView().scrollToPosition(lastVisibleItemPosition);
                }
            }

            // Only the plain listing (not search, favorites or recent mode) keeps the loading text
            // while nothing has arrived; the other modes show their empty text instead.
            if (!getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY) &&
                    !getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) &&
                    !getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY) &&
                    ((adapter == null) || (adapter.getItemCount() <= 0))) {
                showProgressBarWithText(R.string.text__loading_radios);
            } else {
                hideProgressBar();
            }
        });
        // Starts the first channel query with an empty search, so every argument filter is applied
        // from the start.
        runNewChannelModelQuery();

        regionModel = ViewModelProviders.of(this).get(RegionModel.class);
        // A missing region id gives -1 as the item id; the observer closes the previous region
        // cursor each time a new one arrives.
        regionModel.cursor.setParams(
                SimpleContract.getContentItemUri(getContext(),
                                                 RadioChannelsProvider.class,
                                                 RadioChannelsProvider.Regions.class,
                                                 getArguments().getLong(EXTRA_REGION_ID, -1)),
                null, null, null, null)
                .observe(this, this::changeRegionCursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        // The layout must contain a SearchViewEx with this id, because it is used without a null
        // check below.
        searchView = Views.findById(result, R.id.search);

        // Shown only when the menu does not host its own search view and the resource allows an
        // inline one; both search views share the same listeners.
        searchView.setVisibility(
                (!isUsingSearchViewInMenu() &&
                        getResources().getBoolean(R.bool.fragment__radio_channels__search_view__enabled))
                        ? View.VISIBLE
                        : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);

        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(
                searchViewSearchAutoCompleteExEventListener);

        // Favorites and recent modes show their empty text at once, while the full listing shows
        // the loading text until data arrives.
        if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY))
            setEmptyText(R.string.msg__no_favorite_radios);
        else if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            setEmptyText(R.string.text__no_channels);
        else
            showProgressBarWithText(R.string.text__loading_radios);

        // Hides the keyboard on scroll and saves the scroll position, see
        // recyclerViewOnScrollListener.
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only the fragment the user can see adds menu items, so hidden tabs in the same activity
        // do not add duplicates.
        if (getUserVisibleHint()) {
            FragmentActivity activity = getActivity();
            // The parent activity may put its current tab index in its intent; -1 means no tab
            // information.
            int parentActivityCurrentTabIndex =
                    (activity != null)
                            ? activity.getIntent().getIntExtra(
                            "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                            : -1;
            int selfIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);
            // With no tab information the menu is always added; otherwise only the fragment whose
            // EXTRA_INDEX matches the current tab adds it.
            if ((parentActivityCurrentTabIndex < 0) ||
                    (parentActivityCurrentTabIndex == selfIndex)) {
                inflater.inflate(R.menu.fragment__radio_channels, menu);

                MenuItem searchMenuItemForSearchView = menu.findItem(R.id
                                                                             .fragment__radio_channels__action__search);
                searchMenuItemForSearchView.setVisible(
                        isUsingSearchViewInMenu() &&
                                ((parentActivityCurrentTabIndex < 0) ||
                                        (parentActivityCurrentTabIndex == selfIndex)));

                if (isUsingSearchViewInMenu()) {
                    // The action view is a SearchViewEx, as declared by the menu resource, and
                    // gets the same query, close and keyboard listeners as the inline view.
                    final SearchViewEx searchViewForActionMenu = (SearchViewEx) MenuItemCompat
                            .getActionView(searchMenuItemForSearchView);
                    // Expanded from the start and without a submit button, so typing alone drives
                    // the query through onQueryTextChange.
                    searchViewForActionMenu.setIconifiedByDefault(false);
                    searchViewForActionMenu.setSubmitButtonEnabled(false);
                    searchViewForActionMenu.setOnQueryTextListener(searchViewOnQueryTextListener);
                    searchViewForActionMenu.setOnCloseListener(searchViewOnCloseListener);

                    searchViewForActionMenu.getSearchViewSearchAutoCompleteEx().setEventListener(
                            searchViewSearchAutoCompleteExEventListener);

                    searchViewForActionMenu.getSearchViewSearchAutoCompleteEx().setTextColor(
                            getResources().getColor(R.color.action_bar__text));

                    // Posted so focus and the soft keyboard are requested after the action view is
                    // laid out.
                    searchViewForActionMenu.post(() -> {
                        searchViewForActionMenu.requestFocus();
                        Views.showSoftInput(getContext(),
                                            searchViewForActionMenu.getSearchViewSearchAutoCompleteEx());
                    });
                }

                MenuItem externalSearchMenuItem = menu.findItem(R.id
                                                                        .fragment__radio_channels__action__external_search);
                // The external search item is the alternative to an in-menu search view, so the
                // two are never shown together.
                externalSearchMenuItem.setVisible(
                        !isUsingSearchViewInMenu() &&
                                getResources().getBoolean(R.bool
                                                                  .fragment__radio_channels__search_menu_item__enabled) &&
                                ((parentActivityCurrentTabIndex < 0) ||
                                        (parentActivityCurrentTabIndex == selfIndex)));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.fragment__radio_channels__action__external_search:
                // This fragment is the result target, so the pick comes back to onActivityResult
                // with request code 0.
                startActivityForExternalSearch(getContext(), getArguments(), this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                result = true;
                break;

            default:

        }
        // Returns true only for the external search item, leaving all other items to other
        // handlers.
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This fragment is the ServiceConnection; the binding is undone in onDestroy, and
        // BIND_AUTO_CREATE starts the service if needed.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
                                 this,
                                 Context.BIND_AUTO_CREATE);

        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        // The second argument is false in favorites mode and true otherwise.
        radioChannelsAdapter = new RadioChannelsAdapter(
                getActivity(),
                !showFavoritesOnly,
                getResources().getInteger(R.integer.fragment__radio_channels__columns));
        radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
        // Only the recent-played list gets the long-click menu handler.
        if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            radioChannelsAdapter.setItemLongClickMenuHandler(
                    new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(getContext()));
        setAdapter(radioChannelsAdapter);

        if (forSearchOnly)
            setEmptyText(R.string.text__no_channels);
        else if (showFavoritesOnly)
            setEmptyText(R.string.msg__no_favorite_radios);
        else
            showProgressBarWithText(R.string.text__loading_radios);

        // The ads fragment is added only on first creation, since the fragment manager restores
        // child fragments itself after recreation, and only in favorites or recent modes when the
        // layout has the container.
        if ((savedInstanceState == null) &&
                (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) ||
                        getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) &&
                (getView().findViewById(R.id.fragment__ads) != null)) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__ads, new AdsFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    // The returned data URI ends in the channel id, as built by
                    // handleChannelClicked, and the id is broadcast as a play request.
                    case Activity.RESULT_OK:
                        Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                          ContentUris.parseId(data.getData())));
                        break;

                    default:

                }
                break;

            default:

        }
    }

    @Override
    public void onDestroy() {
        // The listener is unregistered first, and the finally block still unbinds if that fails,
        // or if the service never connected. Both errors are only logged, so destruction continues.
        try {
            if (radioChannelPlayerService != null)
                try {
                    radioChannelPlayerService.unregisterEventListener(
                            radioChannelPlayerServiceEventListener);
                } catch (Throwable e) {
                    go.e(e);
                }
        } finally {
            try {
                getContext().unbindService(this);
            } catch (Throwable e) {
                go.e(e);
            }
        }

        // The adapter's cursor is set to null before the adapter itself is closed.
        radioChannelsAdapter.changeCursor(null);
        try {
            radioChannelsAdapter.close();
        } catch (IOException e) {
            go.e(e);
        }

        super.onDestroy();
    }

    /**
     * Takes over a new region cursor, closing the previous one, and requests a region refresh when
     * the stored data is too old.
     */
    private void changeRegionCursor(@Nullable Cursor newCursor) {
        if (regionCursor != null) {
            regionCursor.close();
        }

        regionCursor = newCursor;
        // An empty cursor, as for a missing region, skips the age check.
        if ((newCursor != null) && newCursor.moveToFirst()) {
            long lastUpdate = newCursor.getLong(newCursor
                                                        .getColumnIndex("last_update"));
            // Example: last_update 40 minutes ago gives 2,400,000 ms, more than the 1,800,000 ms
            // of half an hour, so the updater service is started for the region.
            if (System.currentTimeMillis() - lastUpdate > AlarmManager.INTERVAL_HALF_HOUR) {
                // The update is forced from the server with the same region id the region cursor
                // was queried with.
                RadioChannelsUpdaterService.IntentBuilder
                        .newRegionUpdater(getContext(),
                                          getArguments().getLong(EXTRA_REGION_ID, -1))
                        .setAlwaysUpdateFromServer(true)
                        .start();
            }
        }
    }

    /*-------------------------------------------------------
     * Implement ServiceConnection
     *−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−
     */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is wrapped as IWakeLockService, and the field stays null until this runs,
        // which onDestroy checks.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            // From here on, player state changes reach radioChannelPlayerServiceEventListener and
            // update the playing mark.
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes onDestroy skip unregistering, though it still unbinds.
        this.radioChannelPlayerService = null;
    }

    /*-------------------------------------------------------
     * PRIVATE STUFF
     *−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−−
     */

    private IWakeLockService  radioChannelPlayerService;
    /**
     * Created in onActivityCreated and read by the cursor observer, the player listener and
     * onDestroy.
     */
    private RadioChannelsAdapter radioChannelsAdapter;
    /**
     * Last region cursor received; changeRegionCursor closes it when the next one arrives.
     */
    private Cursor               regionCursor;

    private boolean isUsingSearchViewInMenu() {
        // Set to true only by startActivityForExternalSearch, since the key is private.
        return getArguments().getBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, false);
    }

    private boolean shouldPlayChannelOnClicked() {
        // Plays on click unless the caller asked otherwise, as the external search screen does.
        return !getArguments().getBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }

    private boolean isFinishingParentActivityOnItemClicked() {
        return getArguments().getBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }

    //=================================================

    public static void startActivityForExternalSearch(@NonNull Context context,
                                                      @Nullable Bundle data,
                                                      @Nullable Object activityOrSupportFragment,
                                                      int requestCode) {
        // Copies the caller's arguments, dropping the tab index, both listener Messages and the
        // external-search flag, so they do not carry over to the new screen.
        Bundle bundle = new Bundle();
        if (data != null) {
            bundle.putAll(data);
            for (String s : new String[]{
                    BaseFragment.EXTRA_INDEX,
                    EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER,
                    EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                    EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH,
            })
                bundle.remove(s);
        }
        // The search screen is forced into search mode with its search view in the menu, finishes
        // on a click and does not play the channel itself; the caller plays it from
        // onActivityResult.
        bundle.putBoolean(EXTRA_FOR_SEARCH_ONLY, true);
        bundle.putBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, true);
        bundle.putBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        bundle.putBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        ActivityWithFragments.IntentBuilder builder = new ActivityWithFragments.IntentBuilder(context,
                                                                                              DialogWhenLargeActivity
                                                                                                      .class)
                .setHomeAsUp()
                .setFragment(RadioChannelsFragment.class, bundle);
        // Without an Activity or support Fragment target, or with a negative request code, the
        // screen is started without expecting a result.
        if ((!(activityOrSupportFragment instanceof Activity) && !(activityOrSupportFragment instanceof Fragment))
                || requestCode < 0)
            builder.start();
        else if (activityOrSupportFragment instanceof Activity)
            builder.startForResult((Activity) activityOrSupportFragment, requestCode);
        else if (activityOrSupportFragment instanceof Fragment)
            builder.startForResult((Fragment) activityOrSupportFragment, requestCode);
    }

    public static void startActivityForExternalSearch(@NonNull Context context, @Nullable Bundle data) {
        // Starts the search screen with no result target.
        startActivityForExternalSearch(context, data, null, -1);
    }

    public static void startActivityForExternalSearch(@NonNull Context context) {
        // Starts the search screen with default arguments and no result target.
        startActivityForExternalSearch(context, null);
    }

    /**
     * Sets value for {@link #EXTRA_SHOW_FAVORITES_ONLY}.
     *
     * @param showFavoritesOnly {@code true} or {@code false}.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setShowFavoritesOnly(boolean showFavoritesOnly) {
        // Needs an existing arguments bundle; the value is read during lifecycle callbacks, so set
        // it before the fragment is added.
        getArguments().putBoolean(EXTRA_SHOW_FAVORITES_ONLY, showFavoritesOnly);

        // The unchecked cast lets calls chain with the caller's own subclass type.
        return (T) this;
    }

    /**
     * Sets value for {@link #EXTRA_FOR_SEARCH_ONLY}.
     *
     * @param forSearchOnly {@code true} or {@code false}.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setForSearchOnly(boolean forSearchOnly) {
        // Turns on the search-only empty text and the default filter used when there is no query.
        getArguments().putBoolean(EXTRA_FOR_SEARCH_ONLY, forSearchOnly);

        return (T) this;
    }

    /**
     * Sets value for {@link #EXTRA_REGION_ID}.
     *
     * @param regionId the region ID, or {@code -1} for all regions.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setRegionId(long regionId) {
        // -1 disables the region filter in runNewChannelModelQuery and is also the item id given
        // to the region cursor.
        getArguments().putLong(EXTRA_REGION_ID, regionId);

        return (T) this;
    }

    /**
     * Sets value for {@link #EXTRA_SHOW_RECENT_PLAYED_ONLY}.
     *
     * @param showRecentPlayedOnly {@code true} or {@code false}.
     */
    @NonNull
    public <T extends RadioChannelsFragment> T setShowRecentPlayedOnly(boolean showRecentPlayedOnly) {
        // Adds the last-played filter, ordering and LIMIT to the query, the long-click handler and
        // the ads fragment.
        getArguments().putBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, showRecentPlayedOnly);
        return (T) this;
    }

    /**
     * Sets the {@link android.os.Message Message} as listener object for {@link
     * #EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER}.
     *
     * @param msg the {@link android.os.Message Message}, or {@code null} to un-set.
     */
    public <T extends RadioChannelsFragment> T setOnRadioChannelClickedListener(@Nullable Message msg) {
        // Null removes the key so handleChannelClicked sends nothing.
        if (msg != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, msg);
        else
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);

        return (T) this;
    }

    //=================================================

    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener
            = new IWakeLockServiceEventListener.Stub() {

        @Override
        public void onStateChanged(int state) throws RemoteException {
            updatePlayingChannelId();
        }

        @Override
        public void onMessage(Message msg) throws RemoteException {
            updatePlayingChannelId();
        }

        // Reads the playing channel id from the service and marks it in the adapter; -1 when the
        // service reports no player state.
        private void updatePlayingChannelId() throws RemoteException {
            final long newChannelId;

            // Callbacks can arrive before the adapter or the view exists; nothing is marked then.
            if (radioChannelsAdapter == null)
                return;

            final RecyclerView recyclerView = getRecyclerView();
            if (recyclerView == null)
                return;

            Bundle playerState = radioChannelPlayerService
                    .getBundleValue("PLAYER_STATE");
            newChannelId = playerState != null
                    ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                    : -1;

            // post runs the adapter change on the main thread, since binder callbacks may arrive
            // on another thread.
            recyclerView.post(() -> radioChannelsAdapter.setPlayingChannelId(newChannelId));
        }
    };

    //=================================================

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView
            .OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state closes the soft keyboard.
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The cast holds because GridLayoutManager extends LinearLayoutManager; when no item
            // is fully visible the saved -1 is ignored on restore.
            getSettings().putInt(
                    KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition());
        }
    };

    //=================================================

    private final SearchViewSearchAutoCompleteEx
            .EventListener searchViewSearchAutoCompleteExEventListener
            = new SearchViewSearchAutoCompleteEx.EventListener() {

        @Override
        public void onInputMethodServiceConnect() {
            // While the keyboard is connected, the ads container is hidden in favorites and recent
            // modes to leave room for results.
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) ||
                    getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View fragmentView = getView();
                if (fragmentView != null) { // just to be sure
                    final View adsContainer = fragmentView.findViewById(R.id.fragment__ads);
                    if (adsContainer != null)
                        adsContainer.setVisibility(View.GONE);
                }
            }

            try {
                // Reports 1 under the soft-input listener key; errors are passed to go.e so the
                // keyboard event still completes.
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable e) {
                go.e(e);
            }
        }

        @Override
        public void onInputMethodServiceDisconnect() {
            // The ads container shows again once the keyboard disconnects.
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) ||
                    getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View fragmentView = getView();
                if (fragmentView != null) { // just to be sure
                    final View adsContainer = fragmentView.findViewById(R.id.fragment__ads);
                    if (adsContainer != null)
                        adsContainer.setVisibility(View.VISIBLE);
                }
            }

            try {
                // Reports 0 under the same key as the connect case.
                sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable e) {
                go.e(e);
            }
        }
    };

    //=================================================

    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView
            .OnCloseListener() {

        @Override
        public boolean onClose() {
            Views.hideSoftInput(getContext(), searchView);
            // Returning false leaves the SearchView's default close handling in place.
            return false;
        }
    };

    //=================================================

    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView
            .OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Null and empty queries are compared as they are, so only non-empty text is trimmed.
            if (!TextUtils.isEmpty(query))
                query = query.trim();
            // Example: typing "Jazz " already stored "Jazz", so submitting "Jazz " trims to an
            // equal value and does not re-query.
            if (!TextUtils.equals(searchQuery, query)) {
                RadioChannelsFragment.this.searchQuery = query;
                runNewChannelModelQuery();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every edit re-runs the query, so results follow the typed text.
            RadioChannelsFragment.this.searchQuery = (newText != null) ? newText.trim() : null;
            runNewChannelModelQuery();
            return true;
        }
    };

    /**
     * Builds the channel SELECT from the current arguments and search text and hands it to
     * ChannelModel, whose observer then updates the adapter.
     */
    private void runNewChannelModelQuery() {
        showProgressBarWithText(R.string.text__loading_radios);

        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean showFavoritesOnly = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        final boolean hasQuery = !TextUtils.isEmpty(searchQuery);

        // With the search text cleared, the keyboard is hidden.
        if (!hasQuery && (searchView != null))
            Views.hideSoftInput(getContext(), searchView);

        // The join adds each channel's region display name under its own alias, and WHERE 1=1 lets
        // every later filter begin with AND whichever filters apply.
        StringBuilder query = new StringBuilder(
                Strings.join("SELECT",
                             "radio_channels.*",
                             ',',
                             "regions.display_name",
                             "AS",
                             "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                             "FROM",
                             "radio_channels",
                             "INNER",
                             "JOIN",
                             "regions",
                             "ON",
                             "radio_channels.region_id",
                             '=',
                             "regions._id",
                             "WHERE",
                             "1=1"));

        // Search-only mode with no query adds a default filter from resources, so the list does
        // not show every channel.
        if (forSearchOnly && !hasQuery)
            query.append(Strings.join(' ',
                                      "AND",
                                      getString(R.string
                                                        .fragment__radio_channels__for_search_only__no_query__default_filter)));

        if (showFavoritesOnly)
            query.append(Strings.join(' ',
                                      "AND",
                                      "radio_channels.favorite",
                                      '=',
                                      1));

        // Example: "rock" escapes to 'rock' and becomes '%rock%', so any display name containing
        // the text matches.
        if (hasQuery) {
            // Wraps the escaped query in '%' inside its quotes for a "contains" match.
            StringBuilder filterValue = new StringBuilder(DatabaseUtils.sqlEscapeString(searchQuery));
            if (filterValue.length() >= 2) {
                filterValue.insert(1, '%');
                filterValue.insert(filterValue.length() - 1, '%');
            }
            query.append(Strings.join(' ',
                                      "AND",
                                      "radio_channels.display_name",
                                      "LIKE",
                                      filterValue));
        }

        // Region and favorites filters are added before the recent-played part, which must come
        // last because it carries ORDER BY and LIMIT.
        final long regionId = getArguments().getLong(EXTRA_REGION_ID, -1L);
        if (regionId != -1L)
            query.append(Strings.join(' ',
                                      "AND",
                                      "radio_channels.region_id",
                                      '=',
                                      regionId)
            );

        // Recent mode keeps only channels played at least once, newest first, ties by name
        // ignoring case, and at most MAX_RECENT_CHANNELS rows.
        if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false))
            query.append(Strings.join(' ',
                                      "AND",
                                      "radio_channels.last_played",
                                      '>',
                                      0L,
                                      "ORDER",
                                      "BY",
                                      "radio_channels.last_played",
                                      "DESC",
                                      ',',
                                      "radio_channels.display_name",
                                      "COLLATE",
                                      "NOCASE",
                                      "LIMIT",
                                      MAX_RECENT_CHANNELS
                    )
            );

        // The new SQL text replaces the previous one; the cursor observer installed in onCreate
        // receives the result.
        channelModel.cursor.setParams(null, query.toString(), null, null);
    }

    /*
     * Called from {@link #radioChannelsAdapterEventListener}.
     */
    private void handleChannelClicked(long channelId) {
        // Closes the keyboard, then plays, notifies and finishes as the arguments ask, in that
        // order.
        if (searchView != null)
            Views.hideSoftInput(getContext(), searchView);

        if (shouldPlayChannelOnClicked())
            Gi3.sendBroadcast(getContext(),
                              new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                      .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));

        // A copy of the Message from the arguments carries the channel id under EXTRA_CHANNEL_ID;
        // nothing is sent if no listener is set.
        Message msg = cloneMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        if (msg != null) {
            Bundle data = new Bundle();
            data.putLong(EXTRA_CHANNEL_ID, channelId);
            msg.setData(data);

            sendMsg(msg);
        }

        // The result holds the channel's item URI, from which onActivityResult takes the id with
        // ContentUris.parseId.
        if (isFinishingParentActivityOnItemClicked())
            finishActivity(Activity.RESULT_OK,
                           new Intent(null,
                                      SimpleContract.getContentItemUri(getContext(),
                                                                       RadioChannelsProvider.class,
                                                                       RadioChannelsProvider
                                                                               .RadioChannels
                                                                               .class,
                                                                       channelId))
            );
    }

    //=================================================

    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener
            = new RadioChannelsAdapter.EventListener() {

        @Override
        public void onItemClick(long channelId) {
            // All item clicks from the adapter go through handleChannelClicked.
            handleChannelClicked(channelId);
        }
    };

    //=================================================

    @Override
    protected IntentFilter shouldUseGi3() {
        // This fragment receives only the back-button action sent by performBackButtonClick.
        return new IntentFilter(ACTION_PERFORM_BACK_BUTTON_CLICK);
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver,
                                         @NonNull Intent intent,
                                         @Nullable String action,
                                         @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        FragmentActivity activity = getActivity();
        // Same tab index extra as in onCreateOptionsMenu; -1 when there is no activity or no
        // index.
        int parentActivityCurrentTabIndex = activity != null
                ? activity.getIntent()
                .getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                : -1;

        // Presses back only when the parent's current tab is 0 and the fragment is added,
        // attached, not being removed and resumed, so background instances ignore the broadcast.
        if (ACTION_PERFORM_BACK_BUTTON_CLICK.equals(action) &&
                (parentActivityCurrentTabIndex == 0) &&
                isAdded() &&
                !isDetached() &&
                !isRemoving() &&
                isResumed() &&
                (activity != null)) {
            activity.onBackPressed();
        }
    }

}
