/*
 * Shows a grid of radio regions read from RadioChannelsProvider and, when a resource flag allows,
 * switches to a channel search list while the search box has text. Two view models hold the region
 * and channel cursors. updateLoaders picks one, builds a fresh adapter and reruns that model's
 * query; the matching observer then hands the cursor to the adapter, sets the empty text and
 * restores the saved scroll position on the first load. The fragment binds to the channels updater
 * service in onActivityCreated and unbinds in onDestroy, and the state the updater reports drives
 * the empty-list message. Region clicks, the remembered region at startup and soft-input changes
 * are reported through Messages kept under argument keys, and the region adapter places ad rows
 * among the regions and caches their views by item id.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.adapters.AdViewCache;
import app.adapters.AdViewHolder;
import app.adapters.RadioChannelsAdapter;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.google.ads.consent.ConsentStatus;

import dik.arch.AcuVm;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.SQLite;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

/**
 * The fragment is its own ServiceConnection, the one passed to bindService in onActivityCreated
 * and to unbindService in onDestroy.
 */
public final class RadioRegionsFragment extends RecyclerViewFragment implements ServiceConnection
{
    /**
     * Returned by getSettingsId as this fragment's settings id.
     */
    private static final String UUID = "401ae6c4-31a3-4271-a410-06b945cdcf5c";
    private static final String CLASSNAME = RadioRegionsFragment.class.getName();
    /**
     * Request code for the external search activity; onActivityResult matches results against it.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Argument key that isStartup reads and then clears, so only the first read on this fragment's
     * arguments sees true.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.IN_OUT)
    private static final String INTERNAL_EXTRA_STARTUP = CLASSNAME + ".INTERNAL.STARTUP";
    @Param(dataTypes = long.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_REGION_ID = CLASSNAME + ".REGION_ID";
    @Param(dataTypes = Message.class, type = Param.Type.INPUT)
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = CLASSNAME + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";
    @Param(dataTypes = CharSequence.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_REGION_NAME = CLASSNAME + ".REGION_NAME";

    private static final String COLUMN_COUNT = "COUNT";

    /**
     * Argument key of the Message that receives clicked regions; setOnRegionClickedListener sets
     * or removes it and notifyOnRegionClicked reads it.
     */
    private static final String EXTRA_ON_REGION_CLICK_LISTENER = CLASSNAME + ".ON_REGION_CLICK_LISTENER";

    /**
     * Settings key of the adapter position that is saved on every scroll and restored by the
     * observers when a cursor first reaches a new adapter.
     */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    private final Go go = App.newGo("RadioRegionsFragment");

    /**
     * Built with the looper of the thread that constructs the fragment; the updater listener posts
     * its UI work here because service callbacks may arrive on another thread.
     */
    private final Handler uiHandler = new Handler();

    private SearchViewEx searchView;
    private IWakeLockService radioChannelsUpdaterService;
    /**
     * Last state pushed by the updater service; it starts idle so updateEmptyText has a state
     * before the service first reports.
     */
    private int radioChannelsUpdaterServiceState = WakeLockService.SERVICE_STATE_IDLE;

    /**
     * Each model pairs with an adapter that updateLoaders recreates; each observer feeds its
     * current adapter and skips it while that field is null.
     */
    private RegionsModel regionsModel;
    private RadioRegionsAdapter radioRegionsAdapter;

    private ChannelsModel channelsModel;
    private RadioChannelsAdapter radioChannelsAdapter;

    /**
     * Sets the listener which receives clicked regions.
     *
     * @param onRegionClickedListener listener.
     * @param <T>                     this type.
     * @return this object, for chaining.
     */
    @SuppressWarnings("UnusedReturnValue")
    public <T extends RadioRegionsFragment> T setOnRegionClickedListener(@Nullable Message onRegionClickedListener)
    {
        // Needs the arguments Bundle to exist already, since getArguments is used without a null
        // check; a null listener removes the key instead of storing null.
        if (onRegionClickedListener != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, onRegionClickedListener);
        else getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);

        //noinspection unchecked
        return (T) this;
    }

    @Override
    protected Object getSettingsId()
    {
        return UUID;
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.fragment__radio_regions;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager()
    {
        // The column count comes from an integer resource, so it can differ per configuration;
        // both adapters are given the same value.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Enables onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // Both models are scoped to this fragment, so they survive configuration changes with
        // their cursors; each gets an unfiltered query at once, with this fragment as observer
        // owner.
        regionsModel = ViewModelProviders.of(this).get(RegionsModel.class);
        runNewRegionsModelQuery(null);

        channelsModel = ViewModelProviders.of(this).get(ChannelsModel.class);
        runNewChannelsModelQuery(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The base progress bar is hidden at once; the query paths show it again with text while
        // loading.
        super.hideProgressBar();

        // The search view is configured for every new view; its query listener calls
        // updateLoaders, which rebuilds the adapter for the current text.
        searchView = Views.findById(contentView, R.id.search);
        searchView.setVisibility(getResources().getBoolean(R.bool.fragment__radio_regions__search_view__enabled) ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchViewOnQueryTextListener);
        searchView.setOnCloseListener(searchViewOnCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchViewSearchAutoCompleteExEventListener);

        // Adapters from an earlier view get a null cursor and are dropped; updateLoaders, run from
        // onActivityCreated, makes new ones for this view.
        setAdapter(null);
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);
        if (radioChannelsAdapter != null)
        {
            radioChannelsAdapter.changeCursor(null);
            radioChannelsAdapter.setEventListener(null);
            radioChannelsAdapter = null;
        }
        if (radioRegionsAdapter != null)
        {
            radioRegionsAdapter.changeCursor(null);
            radioRegionsAdapter = null;
        }

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is built only for the visible page, and only when the host intent gives no tab
        // index (-1) or the index equals this fragment's EXTRA_INDEX argument; for example tab 1
        // with EXTRA_INDEX 1 inflates it, tab 2 with EXTRA_INDEX 1 does not.
        if (getUserVisibleHint())
        {// Ensure that fragment is visible.
            int parentActivityCurrentTabIndex;
            FragmentActivity activity = getActivity();
            if (activity != null)
                parentActivityCurrentTabIndex = activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1);
            else parentActivityCurrentTabIndex = -1;
            int selfIndex = getArguments().getInt(BaseFragment.EXTRA_INDEX, -1);

            if (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex)
            {
                inflater.inflate(R.menu.fragment__radio_regions, menu);
                // The external search item also depends on a boolean resource.
                menu.findItem(R.id.fragment__radio_regions__action__external_search)
                        .setVisible(getResources().getBoolean(R.bool.fragment__radio_regions__search_menu_item__enabled)
                                && (parentActivityCurrentTabIndex < 0 || parentActivityCurrentTabIndex == selfIndex));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.fragment__radio_regions__action__external_search:
                // Starts the external channel search for a result; the picked channel comes back
                // in onActivityResult under REQ__PICK_RADIO_CHANNEL_TO_PLAY.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, this, REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                return true;
        }// switch

        // Unhandled items return false so other handlers can process them.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // BIND_AUTO_CREATE starts the updater service if it is not running, and onServiceConnected
        // later registers the state listener. updateLoaders runs here, after the view exists,
        // because it reads the search view query.
        getContext().bindService(new Intent(getContext(), RadioChannelsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        updateLoaders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode)
                {
                    case Activity.RESULT_OK:
                        // The picked channel id is the trailing number of the returned URI, as
                        // ContentUris.parseId reads it, and is broadcast for playback; cancelled
                        // or other results fall through and do nothing.
                        Gi3.sendBroadcast(getContext(),
                                new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                        .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                ContentUris.parseId(data.getData())));
                        return;
                }
                break;
        }// switch
    }

    @Override
    public void onDestroy()
    {
        // Unregistering happens only once the service has connected; unbinding undoes the binding
        // of onActivityCreated either way. Each step logs its own failure so the other step still runs.
        if (radioChannelsUpdaterService != null)
        {
            try
            {
                radioChannelsUpdaterService.unregisterEventListener(radioChannelsUpdaterServiceEventListener);
            }
            catch (Throwable t)
            {
                go.e(t);
            }
        }

        try
        {
            getContext().unbindService(this);
        }
        catch (Throwable t)
        {
            go.e(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder is wrapped as the AIDL interface and the state listener is registered; if
        // registering throws, an error toast is shown and the host activity is finished.
        radioChannelsUpdaterService = IWakeLockService.Stub.asInterface(service);
        try
        {
            radioChannelsUpdaterService.registerEventListener(radioChannelsUpdaterServiceEventListener);
        }
        catch (RemoteException e)
        {
            go.e(e);
            ToastsService.startToShowLongToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // With the reference cleared, onDestroy skips unregistering but still unbinds.
        radioChannelsUpdaterService = null;
    }

    /**
     * Reads the startup flag with true as default, and the finally block writes false after that
     * value is taken, so the first call returns true and every later call on the same arguments
     * returns false. Synchronized so two callers cannot both see true.
     */
    public synchronized boolean isStartup()
    {
        try
        {
            return getArguments().getBoolean(INTERNAL_EXTRA_STARTUP, true);
        }
        finally
        {
            getArguments().putBoolean(INTERNAL_EXTRA_STARTUP, false);
        }// finally
    }

    private void runNewRegionsModelQuery(@Nullable String whereFilter)
    {
        // A null or empty filter leaves the selection null, so every region row is queried.
        StringBuilder sbWhereFilter = null;
        if (!TextUtils.isEmpty(whereFilter))
            sbWhereFilter = new StringBuilder(SQLite.escape(whereFilter));

        // Put wildcards inside the quotes of the escaped string.
        if (sbWhereFilter != null && sbWhereFilter.length() >= 2)
        {
            // For example, if the escaped text is 'ab' (4 chars), inserting at 1 gives '%ab' and
            // then inserting at length minus 1 gives '%ab%', which matches any name containing ab.
            sbWhereFilter.insert(1, '%');
            sbWhereFilter.insert(sbWhereFilter.length() - 1, '%');
        }

        showProgressBarWithText(R.string.text__loading_radios);
        // The observer is attached again here because updateLoaders removes it while channel
        // search is shown.
        regionsModel.cursor.observe(this, regionsModelObserver);
        regionsModel.cursor.setParams(null,
                sbWhereFilter != null ? Strings.join("display_name", "LIKE", sbWhereFilter) : null,
                null, null);
    }

    /**
     * @param whereFilter filter radio channels by this string.
     */
    private void runNewChannelsModelQuery(@Nullable String whereFilter)
    {
        // Same escaping and wildcard wrapping as runNewRegionsModelQuery.
        StringBuilder sbWhereFilter = null;
        if (!TextUtils.isEmpty(whereFilter))
            sbWhereFilter = new StringBuilder(SQLite.escape(whereFilter));

        if (sbWhereFilter != null && sbWhereFilter.length() >= 2)
        {
            sbWhereFilter.insert(1, '%');
            sbWhereFilter.insert(sbWhereFilter.length() - 1, '%');
        }

        showProgressBarWithText(R.string.text__loading_radios);
        // Builds a full SQL statement rather than a selection: channels whose name matches the
        // filter, joined to their region for its display name under a fixed alias, sorted by name
        // without case and capped at 10 rows. It is passed in the selection slot of setParams,
        // paired with the raw SQL flag on the ChannelsModel URI.
        final StringBuilder sql = new StringBuilder(Strings.join(
                "SELECT", "radio_channels.*", ',',
                "regions.display_name",
                "AS", "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                "FROM", "radio_channels",
                "INNER", "JOIN", "regions",
                "ON", "radio_channels.region_id",
                '=', "regions._id",
                "WHERE", "radio_channels.display_name",
                "LIKE", sbWhereFilter,
                "ORDER", "BY", "radio_channels.display_name",
                "COLLATE", "NOCASE",
                "LIMIT", 10
        ));

        // Attached again because updateLoaders removes this observer when it shows regions.
        channelsModel.cursor.observe(this, channelsModelObserver);
        channelsModel.cursor.setParams(null, sql.toString(), null, null);
    }

    private void updateEmptyText()
    {
        // Needs radioRegionsAdapter to be non-null. A status shows only while the region list has
        // no cursor or no rows: in idle state a loading or a no-network text, chosen by network
        // availability, and in working state a downloading text; any other state leaves the
        // display as it is.
        Cursor cursor = radioRegionsAdapter.getCursor();
        if (cursor == null || cursor.getCount() <= 0)
            switch (radioChannelsUpdaterServiceState)
            {
                case WakeLockService.SERVICE_STATE_IDLE:
                    showProgressBarWithText(Networks.isNetworkAvailable(getContext())
                            ? R.string.text__loading_radios
                            : R.string.msg__network_not_available_try_again);
                    break;

                case WakeLockService.SERVICE_STATE_WORKING:
                    showProgressBarWithText(R.string.msg__downloading_channels_data);
            }
    }

    private void updateLoaders()
    {
        // The query comes from the search view, so this must run after onCreateView has created
        // it.
        String whereFilter = Strings.toString(searchView.getQuery(), true);

        // The old adapter is detached first; each branch then installs its new adapter before
        // running the query, so the observer delivers into the new one.
        setAdapter(null);
        // An empty query hides the keyboard, posted to the search view's queue rather than run
        // inside this call.
        if (TextUtils.isEmpty(whereFilter))
            searchView.post(() -> Views.hideSoftInput(getContext(), searchView));

        // With this flag set, search text switches the list from regions to a channel search;
        // without it, the text filters regions by name.
        if (getResources().getBoolean(R.bool.fragment__radio_regions__use_search_view_for_channels_instead_of_regions))
        {
            if (TextUtils.isEmpty(whereFilter))
            {
                // Removing the channel observer stops channel results from arriving while regions
                // are shown.
                channelsModel.cursor.removeObserver(channelsModelObserver);
                radioRegionsAdapter = new RadioRegionsAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
                setAdapter(radioRegionsAdapter);
                runNewRegionsModelQuery(whereFilter);
            }
            else
            {// Filter radio channels when `whereFilter` is not empty.
                // Removing the regions observer stops region results from arriving while channels
                // are shown.
                regionsModel.cursor.removeObserver(regionsModelObserver);
                radioChannelsAdapter = new RadioChannelsAdapter(getContext(),
                        true, getResources().getInteger(R.integer.fragment__radio_channels__columns));
                radioChannelsAdapter.setEventListener(radioChannelsAdapterEventListener);
                setAdapter(radioChannelsAdapter);
                runNewChannelsModelQuery(whereFilter);
            }
        }
        else
        {
            radioRegionsAdapter = new RadioRegionsAdapter(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
            setAdapter(radioRegionsAdapter);
            runNewRegionsModelQuery(whereFilter);
        }
    }

    /**
     * hasOldCursor is read before changeCursor so the scroll restore below runs only when the
     * adapter gets its first cursor, not on each requery.
     */
    private final Observer<Cursor> regionsModelObserver = cursor ->
    {
        boolean hasOldCursor = radioRegionsAdapter != null && radioRegionsAdapter.getCursor() != null;
        if (radioRegionsAdapter != null)
            radioRegionsAdapter.changeCursor(cursor);

        // A null cursor is treated as a failed query.
        if (cursor == null)
            setEmptyText(R.string.msg__unknown_error_try_again);
        else
        {
            // An empty result shows the updater-driven status through updateEmptyText.
            if (cursor.getCount() == 0)
            {
                updateEmptyText();
                // An empty region table (no search query) with a network available starts a full
                // regions update in the updater service.
                if (TextUtils.isEmpty(searchView.getQuery()) && Networks.isNetworkAvailable(getContext()))
                    RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext())
                            .start();
            }
        }

        hideProgressBar();

        // The saved position is restored only if it is above 0 and below the adapter's item count,
        // which includes ad rows; for example a saved 30 with 25 items is ignored.
        if (!hasOldCursor && radioRegionsAdapter != null)
        {
            int lastCompletelyVisibleItemPosition = getSettings()
                    .getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
            if (lastCompletelyVisibleItemPosition > 0
                    && radioRegionsAdapter.getItemCount() > lastCompletelyVisibleItemPosition)
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
        }
    };

    private final Observer<Cursor> channelsModelObserver = cursor ->
    {
        // Same first-cursor logic as the regions observer, but a null or empty result shows the
        // no-channels text and a non-empty one clears it.
        boolean hasOldCursor = radioChannelsAdapter != null && radioChannelsAdapter.getCursor() != null;
        if (radioChannelsAdapter != null)
            radioChannelsAdapter.changeCursor(cursor);

        if (cursor != null)
        {
            if (cursor.getCount() == 0)
                setEmptyText(R.string.text__no_channels);
            else setEmptyText(null);
        } else setEmptyText(R.string.text__no_channels);

        hideProgressBar();

        if (!hasOldCursor && radioChannelsAdapter != null)
        {
            int lastCompletelyVisibleItemPosition = getSettings()
                    .getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
            // Reads the same settings key that the region list uses.
            if (lastCompletelyVisibleItemPosition > 0
                    && radioChannelsAdapter.getItemCount() > lastCompletelyVisibleItemPosition)
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
        }
    };

    /**
     * Hides the keyboard on any scroll state change and saves the first fully visible position on
     * every scroll event.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
            Views.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // The cast holds because newLayoutManager returns a GridLayoutManager, a subclass of
            // LinearLayoutManager. The value is -1 when no item is fully visible, and the
            // observers' above-0 check ignores it.
            getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition());
        }
    };

    /**
     * Called by the updater service: the new state is stored at once, and the UI update is posted
     * to uiHandler.
     */
    private final IWakeLockServiceEventListener radioChannelsUpdaterServiceEventListener = new IWakeLockServiceEventListener.Stub()
    {
        @Override
        public void onStateChanged(final int state) throws RemoteException
        {
            RadioRegionsFragment.this.radioChannelsUpdaterServiceState = state;
            uiHandler.post(() ->
            {
                try
                {
                    // updateEmptyText runs only when neither model's cursor has an observer.
                    if (!(regionsModel.cursor.hasObservers() || channelsModel.cursor.hasObservers()))
                        updateEmptyText();
                }
                catch (Throwable t)
                {
                    go.e(t);
                }
            });
        }

        // Messages from the service are ignored.
        @Override
        public void onMessage(Message msg) throws RemoteException
        {
        }
    };

    /**
     * Tied to the search field's input method connection: a connect hides the ad container and the
     * list ads and reports 1 under the soft-input key, and a disconnect undoes both and reports 0.
     */
    private final SearchViewSearchAutoCompleteEx.EventListener searchViewSearchAutoCompleteExEventListener = new SearchViewSearchAutoCompleteEx.EventListener()
    {
        @Override
        public void onInputMethodServiceConnect()
        {
            View contentView = getView();
            if (contentView != null)
            {
                View adViewContainer = contentView.findViewById(R.id.fragment__ads);
                if (adViewContainer != null)
                    adViewContainer.setVisibility(View.GONE);
            }

            // Notify the listener that the soft input is shown.
            try
            {
                // A failed send is caught so the adapters' ads are still toggled below.
                RadioRegionsFragment.this.sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            }
            catch (Throwable t)
            {
                go.e(t);
            }

            if (radioRegionsAdapter != null)
                radioRegionsAdapter.setAdsVisible(false);
            if (radioChannelsAdapter != null)
                radioChannelsAdapter.setAdsVisible(false);
        }

        @Override
        public void onInputMethodServiceDisconnect()
        {
            View contentView = getView();
            if (contentView != null)
            {
                View adViewContainer = contentView.findViewById(R.id.fragment__ads);
                if (adViewContainer != null)
                    adViewContainer.setVisibility(View.VISIBLE);
            }

            // Notify the listener that the soft input is hidden.
            try
            {
                // As on connect, a failed send does not stop the ads from being shown again.
                RadioRegionsFragment.this.sendMsg(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            }
            catch (Throwable t)
            {
                go.e(t);
            }

            if (radioRegionsAdapter != null)
                radioRegionsAdapter.setAdsVisible(true);
            if (radioChannelsAdapter != null)
                radioChannelsAdapter.setAdsVisible(true);
        }
    };

    /**
     * Hides the keyboard; returning false lets the SearchView run its own close handling.
     */
    private final SearchView.OnCloseListener searchViewOnCloseListener = new SearchView.OnCloseListener()
    {
        @Override
        public boolean onClose()
        {
            Views.hideSoftInput(getContext(), searchView);
            return false;
        }
    };

    /**
     * Submit and every text change both rebuild the list through updateLoaders, so filtering is
     * live while typing; returning true marks the event as handled.
     */
    private final SearchView.OnQueryTextListener searchViewOnQueryTextListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            updateLoaders();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            updateLoaders();
            return true;
        }
    };

    private final RadioChannelsAdapter.EventListener radioChannelsAdapterEventListener = new RadioChannelsAdapter.EventListener()
    {
        @Override
        public void onItemClick(long channelId)
        {
            // Starts playback of the clicked channel, then clears the query, which fires the
            // query-change listener and rebuilds the list, and restarts the main activity task
            // showing tab index 2.
            RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId).start();

            // Clear the search query.
            searchView.post(() -> searchView.setQuery(null, true));

            // Change selected tab.
            new MainActivity.IntentBuilder(getContext())
                    .setShowTab(2)
                    .makeRestartTask().start();
        }
    };

    /**
     * Region grid adapter. While banner ads are on and visible, position 0 and every
     * (listItemsPerBannerAd + 1)-th position after it hold an ad row, and the other positions map
     * to cursor rows.
     */
    private final class RadioRegionsAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder>
    {
        private final String CLASSNAME = getClass().getName();

        public final class RegionViewHolder extends RecyclerView.ViewHolder
        {
            @LayoutRes
            public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.list_item__radio_region;

            @NonNull
            public final CardView cardView;
            @NonNull
            public final TextView textTitle;
            @NonNull
            public final TextView textSubTitle;
            @NonNull
            public final ImageView imageLocation;
            @NonNull
            public final ImageView imageNavigateNext;

            public RegionViewHolder(@NonNull View itemView)
            {
                super(itemView);
                cardView = Views.findById(itemView, R.id.card);
                textTitle = Views.findById(itemView, R.id.text__title);
                textSubTitle = Views.findById(itemView, R.id.text__sub_title);
                imageLocation = Views.findById(itemView, R.id.image__location);
                imageNavigateNext = Views.findById(itemView, R.id.image__navigate_next);
            }
        }// ViewHolder

        private final int columnCount;

        /**
         * Column indices, resolved in changeCursor from each new cursor before any row is read.
         */
        private int colId;
        private int colDisplayName;
        private int colSubChannelCount;
        /**
         * Tint applied to the location and next icons of each region row.
         */
        private final int colorControlNormal;

        // Cache list of AdViews because they may load new ads when scrolling.
        private final boolean showBannerAdsInLists;
        /**
         * showBannerAdsInLists is fixed at construction, while bannerAdsVisible follows the
         * keyboard through setAdsVisible; ad rows exist only when both are true.
         */
        private boolean bannerAdsVisible;
        private final int listItemsPerBannerAd;
        /**
         * Null when banner ads are off; ad positions then never occur, so onBindAdViewHolder never
         * reaches it.
         */
        private final AdViewCache adViewCache;

        public RadioRegionsAdapter(@NonNull Context context, int columnCount)
        {
            super(context);
            // Stable ids come from getItemId: the region _id for region rows and a value derived
            // from the position for ad rows.
            setHasStableIds(true);
            this.columnCount = columnCount;
            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);
            this.showBannerAdsInLists = AdMob.isSupported(getContext())
                    && getResources().getBoolean(R.bool.ads__show_banners_in_lists);
            bannerAdsVisible = showBannerAdsInLists;
            listItemsPerBannerAd = getResources().getInteger(R.integer.ads__lists__items_per_banner);
            adViewCache = showBannerAdsInLists ? new AdViewCache() : null;
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor)
        {
            // Indices are refreshed for each non-null cursor before the base adapter takes it,
            // because the startup walk below and the bind methods read these fields.
            if (cursor != null)
            {
                colId = cursor.getColumnIndex("_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colSubChannelCount = cursor.getColumnIndex("sub_channel_count");

                // Notify the listener about the user's last working region, if it is in the cursor.
                long userLastWorkingRadioRegionId = AppSettings.getUserLastWorkingRadioRegionId(getContext());
                // Only the first cursor of this fragment is walked, before it is handed to the base
                // adapter. A match fires the region-click message, so starting up can reopen the
                // user's last region without a tap.
                if (isStartup() && userLastWorkingRadioRegionId != -1 && cursor.moveToFirst())
                {
                    do
                    {
                        long regionId = cursor.getLong(colId);
                        if (userLastWorkingRadioRegionId == regionId)
                        {
                            notifyOnRegionClicked(regionId, cursor.getString(colDisplayName));
                            break;
                        }
                    } while (cursor.moveToNext());
                }
            }

            // A null cursor skips all of the above and only clears the base adapter.
            super.changeCursor(cursor);
        }

        @Override
        public int getItemCount()
        {
            // Adds one ad row for each started group of listItemsPerBannerAd regions: with 12
            // regions and 5 per ad, ceil(12/5) = 3, so 15 positions; 0 regions add no ads.
            int regionCount = super.getItemCount();
            return regionCount + ((bannerAdsVisible && showBannerAdsInLists)
                    ? (int) Math.ceil((float) regionCount / (float) listItemsPerBannerAd)
                    : 0);
        }

        /**
         * @param position adapter's position.
         * @return if the passed in {@code position} is for {@link AdView}, otherwise false.
         */
        private boolean isPositionForAdView(int position)
        {
            // With 5 per ad, positions 0, 6 and 12 are ads, each divisible by 6.
            return bannerAdsVisible && showBannerAdsInLists
                    && (position % (listItemsPerBannerAd + 1)) == 0;
        }

        /**
         * @param position adapter's position.
         * @return the cursor position.
         */
        private int getCursorPosition(int position)
        {
            // Subtracts the ad rows at or before the position: with 5 per ad, position 1 gives 1 -
            // ceil(1/6) = 0, position 7 gives 7 - 2 = 5 and position 13 gives 13 - 3 = 10.
            // Meaningful only for region positions.
            return (bannerAdsVisible && showBannerAdsInLists)
                    ? ((int) (position - Math.ceil((float) position / (float) (listItemsPerBannerAd + 1))))
                    : position;
        }

        @Override
        public long getItemId(int position)
        {
            // Ad rows get -position * 2, for example -12 at position 6, which also keys
            // adViewCache. Region rows move the cursor to their row and return its _id, or -1 if
            // the move fails; onBindRegionViewHolder relies on that move.
            return isPositionForAdView(position) ? -position * 2
                    : getCursor().moveToPosition(getCursorPosition(position)) ? getCursor().getLong(colId) : -1;
        }

        @Override
        public int getItemViewType(int position)
        {
            // The view type is the layout resource id itself, so onCreateViewHolder inflates it
            // directly.
            return isPositionForAdView(position)
                    ? R.layout.ad_view_container
                    : R.layout.list_item__radio_region;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            // Any other view type leaves the result null.
            RecyclerView.ViewHolder result = null;
            switch (viewType)
            {
                case R.layout.ad_view_container:
                    result = new AdViewHolder(itemView);
                    break;

                case R.layout.list_item__radio_region:
                    result = new RegionViewHolder(itemView);
                    break;
            }// switch

            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            if (viewHolder instanceof RegionViewHolder)
                onBindRegionViewHolder((RegionViewHolder) viewHolder, position);
            else if (viewHolder instanceof AdViewHolder)
                onBindAdViewHolder((AdViewHolder) viewHolder, position);
        }

        private void onBindRegionViewHolder(RegionViewHolder holder, int position)
        {
            Cursor cursor = getCursor();

            // getItemId also moves the cursor to this row, so the two reads below must come after
            // it.
            final long regionId = getItemId(position);
            final String displayName = cursor.getString(colDisplayName);
            final int subChannelCount = cursor.getInt(colSubChannelCount);

            // Set UI data.
            holder.textTitle.setText(displayName != null ? displayName.toUpperCase() : null);
            holder.textSubTitle.setText(getResources().getQuantityString(
                    R.plurals.ptext__x_stations, subChannelCount, subChannelCount));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                holder.textSubTitle.setTypeface(Typeface.MONOSPACE);

            // Set event listeners,...
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Remember the clicked region, then notify the listener.
                    AppSettings.setUserLastWorkingRadioRegionId(getContext(), regionId);
                    notifyOnRegionClicked(regionId, displayName);
                }
            });
            // Both icons are tinted on every bind.
            for (ImageView v : new ImageView[]{holder.imageLocation, holder.imageNavigateNext})
                v.setColorFilter(colorControlNormal);
        }

        private void onBindAdViewHolder(final AdViewHolder holder, int position)
        {
            // The item id is also the cache key, so rebinding the same ad position reuses its view
            // while it stays cached.
            final long itemId = getItemId(position);
            AdView adView = adViewCache.get(itemId);
            if (adView != null)
            {
                RadioRegionsFragment.this.go.d("Getting AdView #" + itemId + " from cache");
                // A cached view is resumed, shown, then filled again.
                adView.resume();
                holder.showBannerAd(adView, true);// Call this before `adView.fillAdContent()`.
                adView.fillAdContent();
            }
            else
            {
                RadioRegionsFragment.this.go.d("Creating AdView #" + itemId);
                // Without a cached view, the holder is emptied and a new banner or native view is
                // made, chosen by Ads.isUsingNormalBannerInLists, with the stored consent status.
                holder.removeAllViews();
                final ConsentStatus consentStatus = AppSettings.Ads.getAdMobConsentStatus(getContext());
                final AdView newAdView = Ads.isUsingNormalBannerInLists(getContext())
                        ? new pellarex.android.ad_mob.AdView(getContext(), consentStatus)
                        : new NativeAdView(getContext(), consentStatus,
                                R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
                // Cached before loading so a recycle of this holder can find and destroy the view
                // while its load is pending.
                adViewCache.put(itemId, newAdView);
                newAdView.setEventListener(new AdViewEventListener()
                {
                    @Override
                    public void onFailedToLoad(int errorCode)
                    {
                        // Handle the case RadioRegionsFragment detached from activity,... before
                        // AdView's callback is called.
                        if (!(isAdded() || isResumed()) || isDetached() || isRemoving())
                            return;

                        Log.d("RUY_BED2569D_153", String.valueOf(RadioRegionsAdapter.this.getClass()) + "::AdViewEventListener::onFailedToLoad() -> " + errorCode);
                        // On failure the first view is hidden and a fallback view of the matching
                        // kind from the second ad package takes its place.
                        holder.showBannerAd(newAdView, false);

                        final AdView fallback;
                        if (Ads.isUsingNormalBannerInLists(getContext()))
                            fallback = new pellarex.android.facebook_ads.AdView(getContext());
                        else
                            fallback = new pellarex.android.facebook_ads.NativeAdView(getContext(),
                                    pellarex.android.facebook_ads.NativeAdView.Type.SMALL, null);

                        fallback.setEventListener(new AdViewEventListener()
                        {
                            @Override
                            public void onFailedToLoad(int errorCode)
                            {
                                holder.showBannerAd(fallback, false);
                            }

                            @Override
                            public void onLoaded()
                            {
                                holder.showBannerAd(fallback, true);// Call this before `fallback.fillAdContent()`.
                                fallback.fillAdContent();
                            }

                            @Override
                            public void onVideoEnded()
                            {
                            }
                        });
                        // The fallback replaces the first view in the cache, and the replaced
                        // view, if one is still cached, is destroyed.
                        AdView oldAdView = adViewCache.put(itemId, fallback);
                        if (oldAdView != null)
                            oldAdView.destroy();
                        fallback.loadAd();// Make sure this is called after `adViewCache.put(itemId, fallback)`
                    }

                    @Override
                    public void onLoaded()
                    {
                        // Handle the case RadioRegionsFragment detached from activity,... before
                        // AdView's callback is called.
                        if (!(isAdded() || isResumed()) || isDetached() || isRemoving())
                            return;

                        Log.d("RUY_BED2569D_153", String.valueOf(RadioRegionsAdapter.this.getClass()) + "::AdViewEventListener::onLoaded()");
                        holder.showBannerAd(newAdView, true);
                    }

                    @Override
                    public void onVideoEnded()
                    {
                    }
                });
                // Starts loading; the listener above then shows the view or switches to the
                // fallback.
                newAdView.loadAd();
            }
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder)
        {
            // Only ad holders need cleanup; region holders hold nothing beyond their views.
            if (holder instanceof AdViewHolder)
                onAdViewHolderRecycled((AdViewHolder) holder);
        }

        private void onAdViewHolderRecycled(AdViewHolder holder)
        {
            holder.removeAllViews();
            // Looks up by the id the holder was bound with, so the destroyed view is the one cached
            // for that slot. It leaves the cache, so a later bind of the slot makes a new one.
            AdView adView = adViewCache.put(holder.getItemId(), null);
            if (adView != null)
            {
                adView.setEventListener(null);
                adView.destroy();
            }
        }

        private void notifyOnRegionClicked(long regionId, @Nullable CharSequence regionName)
        {
            // Gets a message from cloneMessage for the listener key; when one is returned, the
            // region id and name are attached in a Bundle under EXTRA_REGION_ID and
            // EXTRA_REGION_NAME and sent.
            Message msg = cloneMessage(EXTRA_ON_REGION_CLICK_LISTENER);
            if (msg != null)
            {
                Bundle data = new Bundle();
                data.putLong(EXTRA_REGION_ID, regionId);
                data.putCharSequence(EXTRA_REGION_NAME, regionName);
                msg.setData(data);
                sendMsg(msg);
            }
        }

        public void setAdsVisible(boolean visible)
        {
            // Only a real change refreshes the list, because toggling ads shifts every position
            // and changes the item count.
            if (bannerAdsVisible != visible)
            {
                bannerAdsVisible = visible;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts its cursor on the regions content URI of RadioChannelsProvider with no selection.
     */
    protected static final class RegionsModel extends AcuVm
    {
        public RegionsModel(@NonNull Application application)
        {
            super(application);
            this.cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.Regions.class), null, null, null, null);
        }// RegionsModel()
    }

    /**
     * Starts its cursor on the channels content URI with the raw SQL query parameter set to the
     * contract's true value, the URI that runNewChannelsModelQuery's full statement is paired
     * with.
     */
    protected static final class ChannelsModel extends AcuVm
    {
        public ChannelsModel(@NonNull Application application)
        {
            super(application);
            this.cursor.setParams(
                    SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                            .build(),
                    null, null,
                    null, null);
        }// ChannelsModel()
    }
}
