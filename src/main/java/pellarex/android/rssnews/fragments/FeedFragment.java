/*
 * Shows the stored news items of one feed in a list and turns taps on them into broadcasts. A
 * cursor loader queries the provider for rows whose feed_id equals the id kept in the fragment
 * arguments, and the inner adapter binds each row to a list item. A bound downloader service
 * reports state changes, and these show or hide a bottom progress bar while this feed is
 * downloading. The scroll listener saves the first fully visible position in settings so the first
 * load can scroll back to it. When interstitial ads are enabled, every third counted tap sends an
 * ad request wrapping the click intent, which returns through ACTION_BOUNCE_BACK and is resent
 * only by the fragment showing the same feed.
 */
package pellarex.android.rssnews.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.RssNews;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssFeedsDownloaderService;
import pellarex.android.rssnews.utils.Res;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.fragments.WideRecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.text.DateFormat;
import java.util.Arrays;

/**
 * News feed fragment.
 */
public final class FeedFragment extends WideRecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        ServiceConnection {

    private static final String UUID = "b59c671e-cb18-4e52-a3a0-f43d948904e6";
    private static final String CLASSNAME = FeedFragment.class.getName();

    /** Play count for showing interstitial ad. */
    private static final int PLAY_COUNT_LIMIT_FOR_SHOWING_INTERSTITIAL_AD = 3;

    /**
     * Extras and actions are prefixed with the fixed UUID string; the URL and title extras ride on
     * the click intent built in onBindViewHolder.
     */
    @Param(type = Param.Type.OUTPUT, dataTypes = CharSequence.class)
    public static final String EXTRA_FEED_URL = UUID + ".FEED_URL";
    @Param(type = Param.Type.OUTPUT, dataTypes = CharSequence.class)
    public static final String EXTRA_FEED_TITLE = UUID + ".FEED_TITLE";
    public static final String ACTION_FEED_ITEM_CLICKED = UUID + ".FEED_ITEM_CLICKED";
    /**
     * Holds a wrapped intent at two levels: the click intent inside an ad request, and the ad
     * request inside a bounce-back broadcast.
     */
    @Param(type = Param.Type.INPUT, dataTypes = Parcelable.class)
    private static final String EXTRA_INTENT = UUID + ".INTENT";
    private static final String ACTION_BOUNCE_BACK = UUID + ".BOUNCE_BACK";

    public static final String ACTION_SHOW_INTERSTITIAL_AD = UUID + ".SHOW_INTERSTITIAL_AD";

    /**
     * Tap counter kept in the settings bundle, not in the arguments, so it is shared through
     * whatever getSettings returns for this settings id.
     */
    private static final String EXTRA_PLAY_COUNT = CLASSNAME + ".PLAY_COUNT";
    public static final String EXTRA_FEED_ID = CLASSNAME + ".FEED_ID";
    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    private static final String KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION =
            "LAST_COMPLETELY_VISIBLE_ITEM_POSITION";

    /**
     * A fresh id per instance; the loader callbacks act only on this id and ignore any other.
     */
    private final int idLoaderData = Ids.newUid();
    private View bottomProgressBar;
    private FeedItemsAdapter feedItemsAdapter;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; null means no live
     * connection, which the binder-thread listener checks.
     */
    private IWakeLockService rssFeedsDownloaderService;

    /**
     * Bound to the looper of the thread that creates the fragment, so the listener's post moves
     * view work off the binder thread.
     */
    private final Handler uiHandler = new Handler();

    private final IWakeLockServiceEventListener rssFeedsDownloaderServiceEventListener = new
            IWakeLockServiceEventListener.Stub() {
                @Override
                public void onStateChanged(int newState) throws RemoteException {
                    // Runs on a binder thread before the post; the service field can be cleared by
                    // the main thread in the meantime, so it is read once and a cleared one ends
                    // here.
                    final IWakeLockService service = rssFeedsDownloaderService;
                    if (service == null) return;
                    // Reads the service's detailed state bundle, then its array of feed ids now
                    // downloading.
                    final Bundle data = service
                            .getBundleValue(RssFeedsDownloaderService.ID_STATE_IN_DETAILS);
                    final long[] downloadingFeedIds =
                            data.getLongArray(RssFeedsDownloaderService.EXTRA_DOWNLOADING_FEED_IDS);
                    // binarySearch relies on the id array being sorted ascending; a non-negative
                    // index means this fragment's feed is among the downloads.
                    final boolean downloadingNews = Arrays.binarySearch(downloadingFeedIds, getFeedId()) >= 0;

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The visibility is computed on the binder thread and only applied
                            // here, on the handler's thread.
                            bottomProgressBar.setVisibility(downloadingNews ? View.VISIBLE : View.GONE);
                        }
                    });
                }

                // Only state changes matter here; messages from the service are ignored.
                @Override
                public void onMessage(Message msg) throws RemoteException {
                }
            };//rssFeedsDownloaderServiceEventListener

    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        // Saved on every scroll event; findFirstCompletelyVisibleItemPosition
                        // gives -1 when no item is fully visible, which onLoadFinished treats as
                        // nothing to restore.
                        getSettings().putInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, ((LinearLayoutManager)
                                layoutManager).findFirstCompletelyVisibleItemPosition());
                    }
                }
            };//recyclerViewOnScrollListener

    /**
     * Wraps the given intent under EXTRA_INTENT in an ACTION_BOUNCE_BACK broadcast, which
     * onReceiveGi3Broadcast in every live instance receives.
     */
    public static void bounceBack(@NonNull Context context, @NonNull Intent originalIntent) {
        Gi3.sendBroadcast(context,
                new Intent(ACTION_BOUNCE_BACK)
                        .putExtra(EXTRA_INTENT, originalIntent));
    }//bounceBack()

    /**
     * Stores the id in the fragment arguments so it survives recreation, and returns this cast to
     * the caller's subtype for chaining.
     */
    public <T extends FeedFragment> T setFeedId(@Nullable long feedId) {
        getArguments().putLong(EXTRA_FEED_ID, feedId);
        return (T) this;
    }//setFeedId()

    public long getFeedId() {
        // Gives -1 when no feed id was set.
        return getArguments().getLong(EXTRA_FEED_ID, -1);
    }//getFeedId()

    /**
     * All instances share this settings id, so the saved scroll position and tap count are common
     * to every feed list.
     */
    @Override
    protected Object getSettingsId() {
        return UUID;
    }//getSettingsId()

    @Override
    protected int getLayoutResourceId() {
        return R.layout.rn__650a8c99__fragment__feed;
    }//getLayoutResourceId()

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attached before the adapter, so scrolls during the first fill are also recorded.
        getRecyclerView().addOnScrollListener(recyclerViewOnScrollListener);

        bottomProgressBar = Views.findById(view, R.id.rn__650a8c99__progress_bar__bottom);

        // The empty text reads as loading until the first cursor arrives.
        setEmptyText(R.string.rn__650a8c99__msg__loading_news);
        feedItemsAdapter = new FeedItemsAdapter(getContext());
        setAdapter(feedItemsAdapter);
    }//onViewCreated()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The bind is undone only in onDestroy; the connection callbacks below fill and clear the
        // service field.
        getContext().bindService(new Intent(getContext(), RssFeedsDownloaderService.class),
                this, Context.BIND_AUTO_CREATE);

        // initLoader reuses a loader with this id if the manager already has one, otherwise it
        // calls onCreateLoader.
        getLoaderManager().initLoader(idLoaderData, null, this);
    }//onActivityCreated()

    @Override
    public void onDestroy() {
        // Unregisters only if the connection was made, but always unbinds: the bind was made even
        // if the connection has not come yet or has gone. The field is cleared in finally even if
        // unbinding throws.
        if (rssFeedsDownloaderService != null) {
            try {
                rssFeedsDownloaderService.unregisterEventListener(rssFeedsDownloaderServiceEventListener);
            } catch (Throwable t) {
                Log.e(RssNews.TAG, t.getMessage(), t);
            }
        }
        try {
            getContext().unbindService(this);
        } catch (Throwable t) {
            Log.e(RssNews.TAG, t.getMessage(), t);
        } finally {
            rssFeedsDownloaderService = null;
        }

        super.onDestroy();
    }//onDestroy()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final CursorLoader loader;
        if (id == idLoaderData) {
            showProgressBar();
            // Selection is joined from the column name, '=' and the feed id, so only this feed's
            // rows come back; with no id set it filters on -1.
            loader = new CursorLoader(getContext(),
                    SimpleContract.getContentUri(getContext(), RssNewsProvider.class, RssNewsProvider.RssFeeds.class),
                    null, Strings.join("feed_id", '=', getFeedId()), null, null);
        } else
            loader = null;

        return loader;
    }//onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == idLoaderData) {
            // A null cursor before the swap marks the first load, the only time the saved position
            // is restored.
            final boolean hasContentBefore = feedItemsAdapter.getCursor() != null;

            feedItemsAdapter.changeCursor(data);

            hideProgressBar();

            if (!hasContentBefore) {
                final int lastCompletelyVisibleItemPosition =
                        getSettings().getInt(KEY_LAST_COMPLETELY_VISIBLE_ITEM_POSITION, -1);
                // Position 0 is skipped since the list already starts there, and -1 means none was
                // saved; for example, saved 12 with 20 items scrolls to 12, but with 10 items
                // nothing happens.
                if (lastCompletelyVisibleItemPosition > 0 &&
                        feedItemsAdapter.getItemCount() > lastCompletelyVisibleItemPosition)
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
            }
        }//if
    }//onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // Releases the cursor so the adapter holds no closed data.
        if (id == idLoaderData)
            feedItemsAdapter.changeCursor(null);
    }//onLoaderReset()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Converts the raw binder to the service interface, then registers the listener so state
        // changes start flowing.
        rssFeedsDownloaderService = IWakeLockService.Stub.asInterface(service);
        try {
            rssFeedsDownloaderService.registerEventListener(rssFeedsDownloaderServiceEventListener);
        } catch (RemoteException e) {
            Log.e(RssNews.TAG, e.getMessage(), e);
        }
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
        rssFeedsDownloaderService = null;
    }//onServiceDisconnected()

    @Override
    protected IntentFilter shouldUseGi3() {
        // ACTION_BOUNCE_BACK is the only action onReceiveGi3Broadcast acts on.
        return new IntentFilter(ACTION_BOUNCE_BACK);
    }//shouldUseGi3()

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver thisBroadcastReceiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri scheme) {
        super.onReceiveGi3Broadcast(thisBroadcastReceiver, intent, action, scheme);

        if (ACTION_BOUNCE_BACK.equals(action)) {
            // The bounce carries the ad request intent, which in turn carries the click intent
            // under the same key.
            final Intent originalIntent = intent.getParcelableExtra(EXTRA_INTENT);
            final String originalAction = originalIntent.getAction();
            // Every live feed list hears the bounce; only the one that asked sends the click.
            if (ACTION_SHOW_INTERSTITIAL_AD.equals(originalAction)
                    && originalIntent.getLongExtra(EXTRA_FEED_ID, -1) == getFeedId()) {
                // Sends the click intent that was held back when the ad request went out,
                // finishing the deferred tap.
                Gi3.sendBroadcast(getContext(), ((Intent) originalIntent.getParcelableExtra(EXTRA_INTENT)));
            }
        }//if
    }//onReceiveGi3Broadcast()


    /**
     * Binds cursor rows to list items and turns taps into click or ad-request broadcasts.
     */
    private final class FeedItemsAdapter extends RecyclerViewFragment.BaseCursorAdapter<FeedItemsAdapter.ViewHolder> {

        /**
         * Column indexes cached on each non-null cursor swap; a null swap keeps the old values.
         */
        private int colId, colTitle, colDescription, colPublishDate, colTargetUrl, colImageUrl;

        protected final class ViewHolder extends RecyclerView.ViewHolder {
            public final SimpleDraweeView image;
            public final TextView textTitle;
            public final TextView textDescription;
            public final TextView textDate;

            public ViewHolder(View itemView) {
                super(itemView);
                image = Views.findById(itemView, R.id.rn__650a8c99__fragment__feed__list_item__feed_item__image);
                textTitle = Views.findById(itemView, R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__title);
                textDescription =
                        Views.findById(itemView, R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__description);
                textDate = Views.findById(itemView, R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__date);
            }//ViewHolder()
        }//ViewHolder

        public FeedItemsAdapter(@Nullable Context context) {
            super(context);
            // Stable ids come from the _id column through getItemId.
            setHasStableIds(true);
        }//FeedItemsAdapter()

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colTitle = cursor.getColumnIndex("title");
                colDescription = cursor.getColumnIndex("description");
                colPublishDate = cursor.getColumnIndex("publish_date");
                colTargetUrl = cursor.getColumnIndex("target_url");
                colImageUrl = cursor.getColumnIndex("image_url");
            }
        }//changeCursor()

        @Override
        public long getItemId(int position) {
            // Each lookup moves the shared cursor first, so the position must be within the row
            // count.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }//getItemId()

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater
                    .inflate(R.layout.rn__650a8c99__fragment__feed__list_item__feed_item, parent, false);
            return new ViewHolder(itemView);
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            getCursor().moveToPosition(position);

            final CharSequence title = getCursor().getString(colTitle);
            final String description = getCursor().getString(colDescription);
            final CharSequence targetUrl = getCursor().getString(colTargetUrl);
            final long publishDate = getCursor().getLong(colPublishDate);
            final String imageUrl = getCursor().getString(colImageUrl);

            // Items with no image URL hide the image view and clear any bitmap left from a
            // recycled row.
            if (TextUtils.isEmpty(imageUrl)) {
                holder.image.setImageBitmap(null);
                holder.image.setVisibility(View.GONE);
            } else {
                holder.image.setImageURI(Uri.parse(imageUrl));
                holder.image.setVisibility(View.VISIBLE);
            }//if-else
            holder.textTitle.setText(title);
            // The typeface is applied only when one is configured; otherwise the title keeps the
            // layout's typeface.
            final Typeface typefaceForFeedTitle = Res.getTypefaceForFeedTitle(getContext());
            if (typefaceForFeedTitle != null)
                holder.textTitle.setTypeface(typefaceForFeedTitle);
            holder.textDescription.setText(description);
            // Timestamps within the first week after the epoch, such as 0, are treated as missing
            // and hide the date; later ones show the time if today, else the date.
            if (publishDate <= DateUtils.WEEK_IN_MILLIS)
                holder.textDate.setVisibility(View.GONE);
            else {
                holder.textDate
                        .setText(DateUtils.formatSameDayTime(publishDate, System.currentTimeMillis(),
                                DateFormat.SHORT, DateFormat.SHORT));
                holder.textDate.setVisibility(View.VISIBLE);
            }//if-else

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on items without a target URL do nothing and do not count toward the
                    // ad.
                    if (!TextUtils.isEmpty(targetUrl)) {
                        final Intent feedItemClickedIntent =
                                new Intent(ACTION_FEED_ITEM_CLICKED)
                                        .putExtra(EXTRA_FEED_URL, targetUrl)
                                        .putExtra(EXTRA_FEED_TITLE,
                                                TextUtils.isEmpty(title)
                                                        ? getContext().getApplicationInfo()
                                                        .loadLabel(getContext().getPackageManager())
                                                        : title
                                        );

                        if (getResources().getBoolean(R.bool.rn__650a8c99__feed_fragment__interstitial_ads__enabled)) {
                            final Bundle extras = getSettings();
                            // Counts taps across all feed lists; for example counts 3 and 6
                            // satisfy count % 3 == 0 and send the ad request, while 1, 2, 4 and 5
                            // send the click directly.
                            int playCount = extras.getInt(EXTRA_PLAY_COUNT, 0);
                            extras.putInt(EXTRA_PLAY_COUNT, ++playCount);
                            if (playCount > 0 && (playCount % PLAY_COUNT_LIMIT_FOR_SHOWING_INTERSTITIAL_AD) == 0) {
                                Gi3.sendBroadcast(getContext(),
                                        new Intent(ACTION_SHOW_INTERSTITIAL_AD)
                                                .putExtra(EXTRA_INTENT, feedItemClickedIntent)
                                                .putExtra(EXTRA_FEED_ID, getFeedId()));
                                // The click is not sent here; it comes back later through the
                                // bounce-back path.
                                return;
                            }//if
                        }//if

                        // Reached when ads are disabled or the count is not a multiple of three.
                        Gi3.sendBroadcast(getContext(), feedItemClickedIntent);
                    }
                }
            });//itemView
        }//onBindViewHolder()
    }//FeedItemsAdapter
}
