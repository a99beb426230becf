/*
 * Shows one newspaper's feeds as tabs over a ViewPager, with one FeedContainerFragment page per
 * feed. onActivityCreated starts a CursorLoader on the provider's Feeds table, filtered by the
 * newspaper id argument. onLoadFinished turns the display_name column into tab titles and hands
 * the cursor to FeedFragmentsAdapter, which builds each page from the feed_id column. The same
 * titles drive the options-menu topic picker: the menu item is enabled only when titles exist, and
 * a choice comes back as a message through fad7Messenger, which moves the pager.
 */
package pellarex.android.rssnews.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.app.AmateurFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.RssNews;
import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.Arrays;

/**
 * <p>
 * This fragment shows content of a {@link #EXTRA_NEWSPAPER_ID newspaper}, organize by {@link #tabLayout topics}.
 * </p>
 */
public final class NewspaperFeedsFragment extends Fad7 implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                  MessengerProvider<Fad7> {

    /**
     * Prefix for the argument key below and for every debug log line in this class.
     */
    @NonNull
    private static final String CLASSNAME = NewspaperFeedsFragment.class.getName();

    /**
     * Required argument.
     */
    @NonNull
    public static final String EXTRA_NEWSPAPER_ID = CLASSNAME + ".NEWSPAPER_ID";

    /**
     * Swapped with progressBar by showProgressBar; the views below are set in onCreateView before
     * any loader callback can use them.
     */
    private View contentView;
    private View progressBar;
    private TabLayout tabLayout;
    private ViewPager pager;
    /**
     * Null means the last load had no feeds. onCreateView resets it so a recreated view rebuilds
     * its tabs on the next load that returns at least one feed.
     */
    private String[] tabTitles;

    /**
     * Set in onViewCreated, which runs before onActivityCreated starts the loader whose callbacks
     * use it.
     */
    @Nullable
    private FeedFragmentsAdapter feedFragmentsAdapter;

    /**
     * Loader id unique to this instance; every loader callback compares against it and ignores
     * other ids.
     */
    private final int idLoaderData = Ids.newUid();

    /**
     * Passed to the Fad7 built in onOptionsItemSelected and matched through getTaskId() in the
     * handler below.
     */
    private static final int TASK_ID__TOPIC_SELECTION = 0;

    /**
     * The Handler takes the Looper of the thread that constructs this fragment. Messages arrive
     * here through getMessenger.
     */
    private final Messenger fad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj is expected to be the Fad7 that sent the message; its task id selects the
            // branch.
            final Fad7 fad7 = (Fad7) msg.obj;
            switch (fad7.getTaskId()) {
                case TASK_ID__TOPIC_SELECTION:
                    switch (msg.what) {
                        case MSG_TOPIC_SELECTED:
                            // arg1 carries the chosen index. For example, with 3 tabs a selection
                            // of 2 moves to the third page, while -1 or 3 is ignored but still
                            // dismisses the Fad7.
                            final int selection = msg.arg1;
                            if (selection >= 0 && selection < feedFragmentsAdapter.getCount()) {
                                // Posted to the pager so the page change runs on the pager's own
                                // queue, with a smooth scroll.
                                pager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pager.setCurrentItem(selection, true);
                                    }
                                });
                            }
                            fad7.dismiss();
                    }//.switch(msg.what)
                    break;
            }
        }
    });

    /**
     * What-code placed in the message template given to setSingleChoiceItems and matched in the
     * handler.
     */
    private static final int MSG_TOPIC_SELECTED = 0;

    //////////////////////////////////////////////////////////////////////
    ////// LIFE CYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests onCreateOptionsMenu calls for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.rn__650a8c99__fragment__newspaper_feeds, menu);
        // Disabled until titles exist. onLoadFinished invalidates the menu whenever the titles
        // change, which runs this again.
        menu.findItem(R.id.rn__650a8c99__action__select_topic).setEnabled(tabTitles != null && tabTitles.length > 0);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mustReturn = true;
        if (item.getItemId() == R.id.rn__650a8c99__action__select_topic) {
            // Lists the current tab titles with -1 as the preselected index. The pick returns
            // through the MSG_TOPIC_SELECTED template to the messenger this fragment provides.
            new Fad7(TASK_ID__TOPIC_SELECTION, this).setTitle(R.string.rn__650a8c99__text__select_topic)
                    .setSingleChoiceItems(tabTitles, -1, Message.obtain(null, MSG_TOPIC_SELECTED))
                    .setNegativeButton(android.R.string.cancel).show(getFragmentManager());
        } else {
            mustReturn = super.onOptionsItemSelected(item);
        }

        return mustReturn;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onCreateView()");

        tabTitles = null;
        final View rootView = inflater.inflate(R.layout.rn__650a8c99__fragment__newspaper_feeds, container, false);
        contentView = Views.findById(rootView, R.id.rn__650a8c99__content);
        progressBar = Views.findById(rootView, R.id.rn__650a8c99__progress_bar);
        tabLayout = Views.findById(rootView, R.id.rn__650a8c99__tab_layout);
        pager = Views.findById(rootView, R.id.rn__650a8c99__pager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onViewCreated()");

        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager keeps the feed pages nested in this fragment's lifecycle.
        feedFragmentsAdapter = new FeedFragmentsAdapter(getChildFragmentManager());
        pager.setAdapter(feedFragmentsAdapter);
        // Keeps the tabs in step with swipes. The opposite direction, tab to page, is attached in
        // onLoadFinished once tabs exist.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(idLoaderData, null, this);
    }

    //////////////////////////////////////////////////////////////////////
    ////// LoaderManager.LoaderCallbacks<Cursor>

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onCreateLoader() >> " + id);

        Loader<Cursor> loader = null;
        if (id == idLoaderData) {
            // The progress bar shows only when a new loader is created; onLoadFinished hides it
            // again.
            showProgressBar(true);
            loader = new CursorLoader(
                    getContext(),
                    SimpleContract.getContentUri(
                            getContext(), RssNewsProvider.class, RssNewsProvider.Feeds.class),
                    null,
                    Strings.join("newspaper_id", '=', getArguments().getLong(EXTRA_NEWSPAPER_ID, -1)),
                    null,
                    null
            );
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onLoadFinished() >> " + id);

        if (id == idLoaderData) {
            final String[] newTabTitles;
            // moveToFirst fails on an empty cursor, so zero rows give null titles, the same as a
            // null cursor.
            if (data != null && data.moveToFirst()) {
                newTabTitles = new String[data.getCount()];
                // The column index is looked up once; each row is then read by absolute position.
                final int colDisplayName = data.getColumnIndex("display_name");
                for (int i = 0; i < newTabTitles.length; i++) {
                    data.moveToPosition(i);
                    newTabTitles[i] = data.getString(colDisplayName);
                }
            } else {
                newTabTitles = null;
            }

            // Tabs are rebuilt only when the titles differ. Arrays.equals treats two nulls as
            // equal, so repeated empty results leave the tabs alone.
            if (!Arrays.equals(tabTitles, newTabTitles)) {
                if (RssNews.DEBUG.get())
                    Log.d(RssNews.TAG, CLASSNAME + "#onLoadFinished() >> updating tabLayout... with " + (newTabTitles != null ? newTabTitles.length : 0) + " tabs");

                tabTitles = newTabTitles;
                // The listener is detached while tabs are removed, added and selected, so the
                // rebuild does not drive the pager.
                tabLayout.setOnTabSelectedListener(null);
                tabLayout.removeAllTabs();
                if (this.tabTitles != null) {
                    for (String t : this.tabTitles) {
                        tabLayout.addTab(tabLayout.newTab().setText(t));
                    }
                }

                // Make sure currently selected tab is highlighted.
                final int currentItem = pager.getCurrentItem();
                // For example, with the pager on page 2 and 3 new tabs, tab 2 is selected; with
                // only 2 tabs, none is selected.
                if (tabLayout.getTabCount() > currentItem) {
                    tabLayout.getTabAt(currentItem).select();
                }

                // Reattached so that tapping a tab now moves the pager.
                tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(pager));
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-runs onCreateOptionsMenu so the topic item's enabled state
                            // follows the new titles.
                            activity.supportInvalidateOptionsMenu();
                        }
                    });
                }
            }

            // Runs on every load, even when the tabs were unchanged, because the adapter must take
            // ownership of each new cursor.
            feedFragmentsAdapter.changeCursor(data);
            showProgressBar(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (RssNews.DEBUG.get()) Log.d(RssNews.TAG, CLASSNAME + "#onLoaderReset()");

        final int id = loader.getId();
        // Drops the cursor before the loader closes it, so the pager stops reading from it.
        if (id == idLoaderData) feedFragmentsAdapter.changeCursor(null);
    }

    //////////////////////////////////////////////////////////////////////
    ////// MessengerProvider<Fad7>

    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        // One messenger serves every Fad7; the handler tells them apart by task id.
        return fad7Messenger;
    }

    //////////////////////////////////////////////////////////////////////

    private void showProgressBar(boolean show) {
        if (show) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////////
    ////// INNER CLASSES

    private final class FeedFragmentsAdapter extends AmateurFragmentStatePagerAdapter {

        /**
         * Owned by the adapter once passed to changeCursor.
         */
        @Nullable
        private Cursor cursor;
        /**
         * Updated only when a new cursor has rows; an empty cursor leaves the old value, but
         * getCount is then 0, so getItem is not reached.
         */
        private int colFeedId;

        public FeedFragmentsAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Assumes a non-null cursor and a position below getCount, which the pager only asks
            // for.
            cursor.moveToPosition(position);
            return new FeedContainerFragment().setFeedId(cursor.getLong(colFeedId));
        }

        public synchronized void changeCursor(@Nullable Cursor newCursor) {
            // Closes the old cursor before replacing it, so the caller must not use a cursor once
            // it has been handed over. The loader hands the same cursor again when the fragment
            // starts anew; that one stays open.
            if (cursor != null && cursor != newCursor) cursor.close();
            cursor = newCursor;

            // Column lookup needs at least one row; an empty or null cursor skips it.
            if (newCursor != null && newCursor.moveToFirst()) {
                colFeedId = newCursor.getColumnIndex("feed_id");
            }

            // Lets the pager recount pages and rebuild fragments for the new cursor.
            notifyDataSetChanged();
        }

    }//FeedFragmentsAdapter

}
