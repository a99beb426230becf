/*
 * Lists newspapers from the provider in a RecyclerView and broadcasts
 * ACTION_NEWSPAPER_ITEM_CLICKED with the newspaper's id and title when an item is tapped. Binds to
 * RssNewsUpdaterService and follows its state through an event listener, which, with the network
 * status, picks the empty-list text. An empty result with a network available starts the updater.
 * On each scroll event the first completely visible position is saved in settings under UUID and
 * restored on the first load. onViewCreated creates the adapter, onActivityCreated binds and
 * starts the loader, and onDestroy unregisters and unbinds.
 */
package pellarex.android.rssnews.fragments;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.RssNews;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssNewsUpdaterService;
import pellarex.android.rssnews.utils.Res;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.fragments.WideRecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.net.Networks;
import bratania.android.res.Ids;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

/**
 * Shows list of {@link RssNewsProvider.Newspapers newspapers}.
 */
public final class NewspapersFragment extends WideRecyclerViewFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection {

    /**
     * Settings id for this fragment and prefix of its output extras and broadcast action.
     */
    private static final String UUID = "99bce088-ebe8-4764-b5d3-bbe1c51adbb8";

    @NonNull
    private static final String CLASSNAME = NewspapersFragment.class.getName();

    /**
     * Required argument, type {@link PendingIntent}.
     */
    @NonNull
    @Param(type = Param.Type.INPUT, dataTypes = PendingIntent.class, required = true)
    public static final String EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT = CLASSNAME + ".NOTIFICATION_CONTENT_PENDING_INTENT";

    /**
     * Type is long.
     */
    @NonNull
    @Param(type = Param.Type.OUTPUT, dataTypes = long.class)
    public static final String EXTRA_NEWSPAPER_ID = UUID + ".NEWSPAPER_ID";

    /**
     * Type is {@link CharSequence}.
     */
    @NonNull
    @Param(type = Param.Type.OUTPUT, dataTypes = CharSequence.class)
    public static final String EXTRA_NEWSPAPER_TITLE = UUID + ".NEWSPAPER_TITLE";

    /**
     * Broadcast through Gi3.sendBroadcast when a newspaper item is clicked, with
     * EXTRA_NEWSPAPER_ID and EXTRA_NEWSPAPER_TITLE attached.
     */
    @NonNull
    public static final String ACTION_NEWSPAPER_ITEM_CLICKED = UUID + ".NEWSPAPER_ITEM_CLICKED";

    /**
     * Created in onViewCreated, before the loader is started in onActivityCreated.
     */
    private NewspapersAdapter newspapersAdapter;
    private final int idLoaderData = Ids.newUid();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    @Nullable
    private IWakeLockService rssNewsUpdaterService;
    /**
     * Service callbacks come through a binder stub, so their view work is posted here rather than
     * run on the calling thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays -1 until the first onStateChanged; updateEmptyText acts only on the working and idle
     * states.
     */
    private int rssNewsUpdaterServiceState = -1;
    private final IWakeLockServiceEventListener rssNewsUpdaterServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(final int state) throws RemoteException {
            // A repeated state changes nothing and posts no work.
            if (rssNewsUpdaterServiceState != state) {
                rssNewsUpdaterServiceState = state;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While the loader runs, onLoadFinished will call updateEmptyText itself
                        // once the result is known.
                        if (getLoaderManager().hasRunningLoaders()) return;
                        updateEmptyText();
                    }
                });
            }
        }

        @Override
        public void onMessage(Message message) throws RemoteException {
        }
    };

    /**
     * <p>
     * Constants to save/retrieve position of the first completely visible item on screen as dragging.
     * </p>
     * <p>It is type {@code int}.</p>
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION = "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // Saved on every scroll event. findFirstCompletelyVisibleItemPosition gives -1
                // when no item is fully visible, and restoring skips that value.
                getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION,
                        ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition());
            }
        }
    };

    @Override
    protected Object getSettingsId() {
        // Keys getSettings() storage, which holds the saved scroll position.
        return UUID;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);
        // Shown until the first load decides between the list, an error, or a state-based message.
        setEmptyText(R.string.rn__650a8c99__msg__loading_news);
        setAdapter(newspapersAdapter = new NewspapersAdapter(getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later in
        // onServiceConnected.
        getContext().bindService(new Intent(getContext(), RssNewsUpdaterService.class), this, Context.BIND_AUTO_CREATE);
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    @Override
    public void onDestroy() {
        // Unregisters only when connected; the unbind below runs either way.
        if (rssNewsUpdaterService != null) {
            try {
                rssNewsUpdaterService.unregisterEventListener(rssNewsUpdaterServiceEventListener);
            } catch (RemoteException e) {
                Log.e(RssNews.TAG, e.getMessage(), e);
            }
        }

        // The bind was made in onActivityCreated, even if its connection has not come yet or has
        // gone.
        try {
            getContext().unbindService(this);
        } catch (Throwable t) {
            Log.e(RssNews.TAG, t.getMessage(), t);
        }

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////
    ////// LoaderManager.LoaderCallbacks<Cursor>

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == idLoaderData) {
            // Shows the progress bar whenever a loader is created; onLoadFinished hides it.
            showProgressBar();
            loader = new CursorLoader(
                    getContext(),
                    SimpleContract.getContentUri(getContext(), RssNewsProvider.class, RssNewsProvider.Newspapers.class),
                    null, null, null, null
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == idLoaderData) {
            // True only on reloads; the first cursor into this adapter is the one that restores
            // the saved scroll position.
            final boolean hasOldCursor = newspapersAdapter.getCursor() != null;
            newspapersAdapter.changeCursor(data);

            if (data == null) {
                // A null cursor means the query failed, so the error text replaces the loading
                // text.
                setEmptyText(R.string.rn__650a8c99__msg__unknown_error_try_again);
            } else if (data.getCount() == 0) {
                // Empty list: the text comes from the service state, and the updater is started to
                // fetch newspapers when a network is available.
                updateEmptyText();

                if (Networks.isNetworkAvailable(getContext())) {
                    // The notification PendingIntent argument goes to the updater along with the
                    // context.
                    RssNewsUpdaterService.IntentBuilder.newUpdater(
                            getContext(), getArguments().getParcelable(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT)
                    ).start();
                }
            }

            hideProgressBar();

            if (!hasOldCursor) {
                final int lastCompletelyVisibleItemPosition = getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
                // For example, saved 5 with 10 items scrolls to 5. Saved 0 or -1 is skipped
                // because the list already starts at the top, and saved 12 with 10 items is out of
                // range.
                if (lastCompletelyVisibleItemPosition > 0 && newspapersAdapter.getItemCount() > lastCompletelyVisibleItemPosition) {
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id == idLoaderData) {
            newspapersAdapter.changeCursor(null);
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////// ServiceConnection

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Turns the binder into the service interface so the listener can be registered.
        rssNewsUpdaterService = IWakeLockService.Stub.asInterface(service);
        try {
            rssNewsUpdaterService.registerEventListener(rssNewsUpdaterServiceEventListener);
        } catch (RemoteException e) {
            Log.e(RssNews.TAG, e.getMessage(), e);
            // If registration fails, the user gets a toast and the hosting activity is finished.
            ToastsService.startToShowLongToast(getContext(), R.string.rn__650a8c99__msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        rssNewsUpdaterService = null;
    }

    //////////////////////////////////////////////////////////////////////

    private void updateEmptyText() {
        final Cursor cursor = newspapersAdapter.getCursor();
        // Only an empty list gets a state message. Other states, including the initial -1, leave
        // the current text as it is.
        if (cursor == null || cursor.getCount() <= 0) {
            switch (rssNewsUpdaterServiceState) {
                case WakeLockService.SERVICE_STATE_WORKING:
                    setEmptyText(R.string.rn__650a8c99__msg__loading_news);
                    break;

                case WakeLockService.SERVICE_STATE_IDLE:
                    // Idle with a network means an update can still be started, so the loading
                    // text stays; with no network the user is told to retry.
                    setEmptyText(Networks.isNetworkAvailable(getContext()) ?
                            R.string.rn__650a8c99__msg__loading_news :
                            R.string.rn__650a8c99__msg__network_not_available_try_again
                    );
                    break;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////// INNER CLASSES

    private class NewspapersAdapter extends RecyclerViewFragment.BaseCursorAdapter<NewspapersAdapter.ViewHolder> {

        /**
         * Column indexes, refreshed in changeCursor whenever a cursor with rows arrives.
         */
        private int colId;
        private int colNewspaperId;
        private int colDisplayName;
        private int colLogoUri;

        private final int colorAccent;
        private final int colorBgrBoxBorder;

        public NewspapersAdapter(@Nullable Context context) {
            super(context);
            // Stable ids come from the _id column through getItemId.
            setHasStableIds(true);

            // Theme accent resolved once in the constructor, with white when the attribute is
            // missing.
            colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
            colorBgrBoxBorder = Ru.getColor(context, R.color.rn__650a8c99__bgr__box__border);
        }

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            super.changeCursor(cursor);
            // Lookups need at least one row; a null or empty cursor keeps the previous indexes,
            // but then there are no items to bind.
            if (cursor != null && cursor.moveToFirst()) {
                colId = cursor.getColumnIndex("_id");
                colNewspaperId = cursor.getColumnIndex("newspaper_id");
                colDisplayName = cursor.getColumnIndex("display_name");
                colLogoUri = cursor.getColumnIndex("logo_uri");
            }
        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor, so every read must move it to its own position first, as
            // onBindViewHolder does.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rn__650a8c99__fragment__newspapers__list_item__newspaper, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            getCursor().moveToPosition(position);

            // Values are copied into finals so the click listener reports this row even after the
            // cursor has moved on.
            final long newspaperId = getCursor().getLong(colNewspaperId);
            final CharSequence displayName = getCursor().getString(colDisplayName);
            final String logoUri = getCursor().getString(colLogoUri);

            holder.textDisplayName.setText(displayName);
            final Typeface typefaceForNewspaperTitle = Res.getTypefaceForNewspaperTitle(getContext());
            if (typefaceForNewspaperTitle != null) {
                holder.textDisplayName.setTypeface(typefaceForNewspaperTitle);
            }
            // A null or empty URI clears the image so a recycled holder does not keep an earlier
            // logo.
            if (TextUtils.isEmpty(logoUri)) {
                holder.imageLogo.setImageBitmap(null);
            } else {
                holder.imageLogo.setImageURI(Uri.parse(logoUri));
            }

            holder.imageBoxTopRightStick.setColorFilter(colorAccent);

            // A new listener is set on every bind, so a recycled view reports the row it currently
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title falls back to the application label when the display name is
                    // empty.
                    Gi3.sendBroadcast(getContext(), new Intent(ACTION_NEWSPAPER_ITEM_CLICKED)
                                    .putExtra(EXTRA_NEWSPAPER_ID, newspaperId)
                                    .putExtra(EXTRA_NEWSPAPER_TITLE, TextUtils.isEmpty(displayName) ?
                                                    getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()) :
                                                    displayName)
                    );
                }
            });
        }

        /**
         * Holds the views looked up once per inflated item, reused by onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final SimpleDraweeView imageLogo;
            public final ImageView imageBoxTopRightStick;
            public final TextView textDisplayName;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                imageLogo = Views.findById(itemView,
                        R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__image__logo);
                imageBoxTopRightStick = Views.findById(itemView,
                        R.id.rn__650a8c99__image__box__top_right__stick);
                textDisplayName = Views.findById(itemView,
                        R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__text__display_name);
            }
        }//.ViewHolder

    }//.NewspapersAdapter

}
