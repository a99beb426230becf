/*
 * Acts as a container that moves among three child screens: a list of newspapers, the feeds of one
 * newspaper, and a web view of one feed. Clicks arrive through onReceiveGi3Broadcast for the two
 * actions named in shouldUseGi3. Each click replaces the child fragment, pushes a back stack
 * entry, and stores the choice through getSettings, so a fresh start can rebuild the same depth. A
 * back stack listener trims the stored keys and sets EXTRA_DESCRIPTION for depth 0, 1 or 2, then
 * broadcasts the new depth. onBackPressed pops child entries before deferring to the parent class.
 */
package app.fragments;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.activities.MainActivity;

import pellarex.android.rssnews.fragments.NewspaperFeedsFragment;
import pellarex.android.rssnews.fragments.NewspapersFragment;
import pellarex.android.rssnews.fragments.WebViewFragmentEx;

import bratania.android.gi3.Gi3;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

public final class RssNewsManagerFragment extends
        AdsFragment
{

    /**
     * Appended to the class name so that the action and the settings id are distinct strings.
     */
    private static final String UUID = "aa2b324c-5f58-4dde-b922-a3e311be1057";

    private static final String CLASSNAME = RssNewsManagerFragment.class.getName();

    /**
     * Broadcast on every change of the child back stack, carrying EXTRA_BACK_STACK_ENTRY_COUNT.
     */
    public static final String ACTION_BACK_STACK_CHANGED =
            CLASSNAME + UUID + ".BACK_STACK_CHANGED";

    /**
     * Output. The number of back stack entries.
     */
    @Param(dataTypes = int.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_BACK_STACK_ENTRY_COUNT = CLASSNAME
            + ".BACK_STACK_ENTRY_COUNT";

    /**
     * Input/Output. The ID of last clicked item.
     *
     * @see Settings
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_SELECTED_NEWSPAPER_ID = CLASSNAME
            + ".LAST_SELECTED_NEWSPAPER_ID";

    /**
     * Input/Output. The title last clicked item.
     *
     * @see #KEY_LAST_SELECTED_NEWSPAPER_ID
     * @see Settings
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_SELECTED_NEWSPAPER_TITLE = CLASSNAME
            + ".LAST_SELECTED_NEWSPAPER_TITLE";

    /**
     * Input/Output. The last URL the user viewed.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_VIEWED_FEED_URL = CLASSNAME
            + ".LAST_VIEWED_FEED_URL";

    /**
     * Input/Output. The title of the last feed the user viewed.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.IN_OUT)
    private static final String KEY_LAST_VIEWED_FEED_TITLE = CLASSNAME
            + ".LAST_VIEWED_FEED_TITLE";

    /**
     * Output. The description. Its content depends on which sub-fragment is viewed.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.OUTPUT)
    public static final String EXTRA_DESCRIPTION = CLASSNAME
            + ".DESCRIPTION";

    @Override
    protected Object getSettingsId()
    {
        return CLASSNAME + '.' + UUID;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onBackPressed()
    {
        // If the fragment is neither added nor resumed, or is being removed or detached, the child
        // stack is left as it is and the parent class decides.
        if (!(isAdded() || isResumed()) || isRemoving() || isDetached())
            return super.onBackPressed();

        final FragmentManager fragmentManager = getChildFragmentManager();
        // Each press goes back one level, e.g. from the feed view (2) to the feeds list (1); at
        // depth 0 the parent class handles it.
        if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStack();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment__rss_news_manager, container,
                false);
    }

    @Override
    protected IntentFilter shouldUseGi3()
    {
        return Gi3.newIntentFilter(null, "99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ITEM_CLICKED",
                "b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_ITEM_CLICKED");
    }

    @Override
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data)
    {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);

        // A missing newspaper id arrives as -1, the same value used below to mean that no
        // newspaper is stored.
        if ("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ITEM_CLICKED".equals(action))
        {
            switchToNewspaperFeedsFragment(
                    intent.getLongExtra("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ID", -1l),
                    intent.getCharSequenceExtra("99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_TITLE")
            );
        } else if ("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_ITEM_CLICKED".equals(action))
        {
            switchToFeedViewerFragment(
                    intent.getCharSequenceExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_URL"),
                    intent.getCharSequenceExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_TITLE")
            );
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Registered before the replays below, so their back stack changes also reach the listener
        // and refresh settings and description.
        getChildFragmentManager().addOnBackStackChangedListener(childFragmentManagerOnBackStackChangedListener);

        // Only on a fresh start; after recreation the child FragmentManager restores its own
        // fragments and back stack, and rebuilding here would stack duplicates.
        if (savedInstanceState == null)
        {
            final NewspapersFragment newspapersFragment = new NewspapersFragment();
            // FLAG_UPDATE_CURRENT reuses any matching PendingIntent for request code 0 and
            // replaces its extras.
            newspapersFragment.getArguments().putParcelable(NewspapersFragment.EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT,
                    new MainActivity.IntentBuilder(getContext()).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__rss_news_manager__sub_fragment, newspapersFragment)
                    .commit();

            //	Switch to NewspaperFeedsFragment directly
            final long lastSelectedNewspaperId = getSettings().getLong(KEY_LAST_SELECTED_NEWSPAPER_ID, -1l);
            // Replaying the navigation pushes one entry, returning to depth 1, and writes the same
            // id and title back.
            if (lastSelectedNewspaperId != -1l)
                switchToNewspaperFeedsFragment(lastSelectedNewspaperId,
                        getSettings().getCharSequence(KEY_LAST_SELECTED_NEWSPAPER_TITLE));

            //	Switch to FeedViewerFragment directly
            final CharSequence lastViewedFeedUrl = getSettings().getCharSequence(KEY_LAST_VIEWED_FEED_URL);
            // Runs after the newspaper step so the feed view lands on top of it at depth 2; the
            // listener deletes the feed keys whenever depth drops to 1 or 0, so they survive only
            // while a feed was showing.
            if (!TextUtils.isEmpty(lastViewedFeedUrl))
                switchToFeedViewerFragment(lastViewedFeedUrl,
                        getSettings().getCharSequence(KEY_LAST_VIEWED_FEED_TITLE));
        }
    }

    //@formatter:off
    /*****************************************
     * PRIVATE                               *
     *****************************************/
    //@formatter:on

    private final FragmentManager.OnBackStackChangedListener childFragmentManagerOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {

        @Override
        public void onBackStackChanged()
        {
            final int backStackEntryCount = getChildFragmentManager()
                    .getBackStackEntryCount();
            // Counts above 2 match no case and leave settings and description unchanged, but are
            // still broadcast.
            switch (backStackEntryCount)
            {
                // Back at the newspaper list: all four keys go, so the next fresh start opens the
                // list, and the description is dropped.
                case 0:
                {
                    for (final String key : new String[]{KEY_LAST_SELECTED_NEWSPAPER_ID,
                            KEY_LAST_SELECTED_NEWSPAPER_TITLE, KEY_LAST_VIEWED_FEED_URL,
                            KEY_LAST_VIEWED_FEED_TITLE})
                        getSettings().remove(key);

                    getArguments().remove(EXTRA_DESCRIPTION);
                    break;
                }
                // Feeds list: only the feed keys go, so a restart stops at this depth, and the
                // stored newspaper title becomes the description.
                case 1:
                {
                    for (final String key : new String[]{KEY_LAST_VIEWED_FEED_URL,
                            KEY_LAST_VIEWED_FEED_TITLE})
                        getSettings().remove(key);

                    getArguments().putCharSequence(EXTRA_DESCRIPTION,
                            getSettings().getCharSequence(KEY_LAST_SELECTED_NEWSPAPER_TITLE));

                    break;
                }
                case 2:
                {
                    // Feed view: the title stored by switchToFeedViewerFragment becomes the
                    // description.
                    getArguments().putCharSequence(EXTRA_DESCRIPTION,
                            getSettings().getCharSequence(KEY_LAST_VIEWED_FEED_TITLE));

                    break;
                }
            }

            // Sent after settings and arguments are updated for the new depth.
            Gi3.sendBroadcast(getContext(), new Intent(ACTION_BACK_STACK_CHANGED)
                    .putExtra(EXTRA_BACK_STACK_ENTRY_COUNT, backStackEntryCount));
        }
    };

    private void switchToNewspaperFeedsFragment(long newspaperId, @Nullable CharSequence newspaperTitle)
    {
        final NewspaperFeedsFragment fragment = new NewspaperFeedsFragment();
        fragment.getArguments().putLong(NewspaperFeedsFragment.EXTRA_NEWSPAPER_ID, newspaperId);
        // commit only schedules the transaction, so the settings written below are in place before
        // the listener runs and reads the title.
        getChildFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.fragment__rss_news_manager__sub_fragment, fragment)
                .commit();

        // These keys let onActivityCreated reopen this newspaper on a fresh start until the stack
        // returns to depth 0.
        getSettings().putLong(KEY_LAST_SELECTED_NEWSPAPER_ID, newspaperId);
        getSettings().putCharSequence(KEY_LAST_SELECTED_NEWSPAPER_TITLE, newspaperTitle);
    }

    private void switchToFeedViewerFragment(@NonNull CharSequence feedUrl, @Nullable CharSequence feedTitle)
    {
        final WebViewFragmentEx fragment = new WebViewFragmentEx();
        fragment.getArguments().putCharSequence(WebViewFragmentEx.EXTRA_TARGET, feedUrl);
        // Pushed on top of whatever child is showing; popping it brings back the previous screen.
        getChildFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.fragment__rss_news_manager__sub_fragment, fragment)
                .commit();

        // Kept until the stack drops below depth 2, when the listener removes both keys.
        getSettings().putCharSequence(KEY_LAST_VIEWED_FEED_URL, feedUrl);
        getSettings().putCharSequence(KEY_LAST_VIEWED_FEED_TITLE, feedTitle);
    }
}
