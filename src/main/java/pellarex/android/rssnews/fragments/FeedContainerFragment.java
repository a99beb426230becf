/*
 * Loads the single Feeds row for this fragment's feed ID with a cursor loader, and swaps a child
 * fragment into its container to match that row's content type: an RSS list, a web view for HTML
 * with a URL, or a loading placeholder. Each cursor handled while the fragment is resumed also
 * starts a time-checked download for the feed. The update menu action deletes the feed's stored
 * RSS items in a batch and hands the downloader to that batch as its result pending intent. The
 * feed ID lives in the arguments bundle, so arguments must exist before setFeedId or getFeedId is
 * called.
 */
package pellarex.android.rssnews.fragments;

import android.app.PendingIntent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssFeedsDownloaderService;

import bratania.android.fad7.Fad7;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Container for {@link FeedFragment} or {@link WebViewFragmentEx}.
 *
 */
public final class FeedContainerFragment extends Fad7 implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String CLASSNAME = FeedContainerFragment.class.getName();

    /**
     * The argument for this is the feed ID, {@link java.lang.Long Long}.
     */
    public static final String EXTRA_FEED_ID = CLASSNAME + ".FEED_ID";

    /**
     * The loader ID.
     */
    private final int idLoaderData = Ids.newUid();

    /**
     * Last cursor delivered by the loader; changeFeedCursor closes it when a different cursor
     * replaces it.
     */
    private Cursor feedCursor;

    public FeedContainerFragment() {
    }

    @NonNull
    public <T extends FeedContainerFragment> T setFeedId(long id) {
        // Needs an arguments bundle set beforehand; the unchecked cast returns this, typed for
        // call chaining.
        getArguments().putLong(EXTRA_FEED_ID, id);
        //noinspection unchecked
        return (T) this;
    }// setFeedId()

    public long getFeedId() {
        // Gives -1 when no ID was stored, and that value then goes into the loader and delete
        // selections as it is.
        return getArguments().getLong(EXTRA_FEED_ID, -1);
    }// getFeedId()

    /*
     * OVERRIDES
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }// onCreate()

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rn__650a8c99__fragment__feed_container, menu);
    }// onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The update action consumes the event; any other item gets the result of super.
        boolean result = true;
        if (item.getItemId() == R.id.rn__650a8c99__action__update) {
            // The downloader is not started here but passed as the batch's result pending intent,
            // so it is tied to the delete batch for this feed's RSS items.
            Uri uriRssFeeds = SimpleContract.getContentUri(getContext(),
                    RssNewsProvider.class, RssNewsProvider.RssFeeds.class);
            CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null,
                    uriRssFeeds.getAuthority())
                    .addOperations(CPOBuilder.newDelete(uriRssFeeds,
                            Strings.join("feed_id", '=', getFeedId())).build())
                    .setPendingIntentResult(
                            RssFeedsDownloaderService.IntentBuilder
                                    .newFeedDownloader(getContext(), getFeedId())
                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .start();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }// onOptionsItemSelected

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rn__650a8c99__fragment__feed_container, container, false);
    }// onCreateView()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID, so after a restart the last cursor
        // can be delivered again rather than queried anew.
        getLoaderManager().initLoader(idLoaderData, null, this);
    }// onActivityCreated()

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other loader ID gets null, which matches the ID checks in onLoadFinished and
        // onLoaderReset.
        return id == idLoaderData
                ? new CursorLoader(getContext(),
                SimpleContract.getContentUri(getContext(),
                        RssNewsProvider.class, RssNewsProvider.Feeds.class),
                null,
                Strings.join("feed_id", '=', getFeedId()),
                null, null)
                : null;
    }// onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == idLoaderData)
            changeFeedCursor(data);
    }// onLoadFinished()


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        // On reset the old cursor is closed via changeFeedCursor and the loading fragment is shown
        // if the fragment is resumed.
        if (id == idLoaderData)
            changeFeedCursor(null);
    }// onLoaderReset()

    /*
     * PRIVATE METHODS
     */

    private void changeFeedCursor(@Nullable Cursor newCursor) {
        // The previous cursor is closed before being replaced, so it must not be used elsewhere
        // after a swap. The loader hands the same cursor again when the fragment starts anew; that
        // one stays open.
        if (feedCursor != null && feedCursor != newCursor) feedCursor.close();
        feedCursor = newCursor;

        // When the fragment is not attached and resumed, no child transaction or download happens,
        // though the new cursor is still kept.
        if (!(isAdded() && !isDetached() && !isRemoving() && isResumed())) return;

        // content type: 1 = feed, 2 = HTML, anything else = undefined
        int contentType = RssNewsProvider.Feeds.CONTENT_TYPE_UNKNOWN;
        String url = null;

        // A null or empty cursor leaves the type unknown, so the default branch shows the loading
        // fragment.
        if (newCursor != null && newCursor.moveToFirst()) {
            contentType = newCursor.getInt(newCursor.getColumnIndex("content_type"));
            url = newCursor.getString(newCursor.getColumnIndex("url"));
        }

        Fad7 subfragment;
        switch (contentType) {
            case RssNewsProvider.Feeds.CONTENT_TYPE_RSS:
                subfragment = new FeedFragment().setFeedId(getFeedId());
                break;
            case RssNewsProvider.Feeds.CONTENT_TYPE_HTML:
                // An HTML row with a null or empty URL still shows the loading fragment instead of
                // an empty web view.
                subfragment = TextUtils.isEmpty(url) ? new LoadingFragment() : new WebViewFragmentEx().setTarget(url);
                break;
            default:
                subfragment = new LoadingFragment();
                break;
        }

        // after loading, we always check for RSS feeds to get newly updated ones.
        RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(getContext(), getFeedId())
                .setCheckForTime(true).start();

        // replace leaves one child in the container, so each cursor swap drops the previous
        // subfragment.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rn__650a8c99__fragment__feed_container__sub_fragment, subfragment)
                .commit();

    }// changeFeedCursor()


}// class FeedContainerFragment
