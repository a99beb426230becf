/*
 * Configures a podcast-episode home-screen widget: it hosts a PodcastsFragment and, when the user
 * picks an episode, stores the widget-to-episode link through the content provider, starts the
 * widget updater and returns RESULT_OK. onCreate packs the fragment's arguments with this activity
 * as Fad7 messenger provider, a task id and two Message templates; the fragment sends these back
 * and getMessenger routes them to fad7Messenger. View-change messages refresh the action bar,
 * while an episode click performs the save. The result stays RESULT_CANCELED unless the save
 * succeeds.
 */
package app.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import app.R;
import app.fragments.PodcastsFragment;
import app.providers.RadioChannelsProvider;
import app.services.PodcastEpisodeAppWidgetsUpdaterService;
import app.utils.GoogleAnalytics;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.ToastsService;

public class PodcastEpisodeAppWidgetSettingsActivity extends BaseAdsActivity {

    private static final String CLASSNAME = PodcastEpisodeAppWidgetSettingsActivity.class.getName();

    /**
     * Intent extra holding the default title that updateActionBar falls back to.
     */
    private static final String INTERNAL_EXTRA_TITLE = CLASSNAME + ".INTERNAL.TITLE",
            INTERNAL_EXTRA_SUB_TITLE = CLASSNAME + ".INTERNAL.SUB_TITLE";

    /**
     * what codes of the Message templates the fragment sends back on a view change or an episode
     * click.
     */
    private static final int MSG__PODCASTS_FRAGMENT__VIEW_CHANGED = 0,
            MSG__PODCASTS_FRAGMENT__EPISODE_CLICKED = 1;

    private static final int TASK_ID__PODCASTS_FRAGMENT = 0xc6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The arguments are built before super.onCreate() because setFragment hands them to the
        // PodcastsFragment it adds.
        final Bundle podcastsFragmentArgs = new Bundle();
        Fad7.addMessengerProviderAsParentActivity(podcastsFragmentArgs);
        podcastsFragmentArgs.putInt(Fad7.EXTRA_TASK_ID, TASK_ID__PODCASTS_FRAGMENT);
        podcastsFragmentArgs.putParcelable(PodcastsFragment.EXTRA_ON_VIEW_CHANGE_LISTENER,
                Message.obtain(null, MSG__PODCASTS_FRAGMENT__VIEW_CHANGED));
        podcastsFragmentArgs.putParcelable(PodcastsFragment.EXTRA_ON_EPISODE_CLICK_LISTENER,
                Message.obtain(null, MSG__PODCASTS_FRAGMENT__EPISODE_CLICKED));

        assignIntentBuilder() //
                .setUseToolbarAsActionBar() //
                .setLayoutId(R.layout.activity__app_widget__podcast_episode__settings) //
                .setFragment(PodcastsFragment.class, R.id.fragment__podcasts, podcastsFragmentArgs);
        super.onCreate(savedInstanceState);

        // Cancelled by default, so backing out or any failure reports no configuration to the
        // widget host.
        setResult(RESULT_CANCELED);

        // Only a configure request carrying a valid widget id is handled; anything else closes at
        // once.
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction()) || getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        //noinspection ConstantConditions
        getIntent().putExtra(INTERNAL_EXTRA_TITLE, (CharSequence) getString(R.string.podcasts));
        updateActionBar();

        GoogleAnalytics.sendScreenView(getContext(), GoogleAnalytics.Screen.APP_WIDGET_SETTINGS);
    } /* onCreate() */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow is handled like the back key.
                onBackPressed();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        } /* switch */
    } /* onOptionsItemSelected() */

    private int getAppWidgetId() {
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    } /* getAppWidgetId() */

    @Nullable
    @Override
    public Messenger getMessenger(@NonNull final Fad7 fad7) {
        switch (fad7.getTaskId()) {
            case TASK_ID__PODCASTS_FRAGMENT:
                return fad7Messenger;
            default:
                return super.getMessenger(fad7);
        }
    } /* getMessenger() */

    @NonNull
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {

        @Override
        public void handleMessage(@NonNull final Fad7 fad7, final int taskId, @NonNull final Message msg) {
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK_ID__PODCASTS_FRAGMENT: {
                    switch (msg.what) {
                        case MSG__PODCASTS_FRAGMENT__VIEW_CHANGED:
                            updateActionBar();

                            break;
                        case MSG__PODCASTS_FRAGMENT__EPISODE_CLICKED:
                            // -1 marks a click message that carries no episode id.
                            final long episodeId = msg.getData().getLong(PodcastsFragment.EXTRA_EPISODE_ID, -1);
                            if (episodeId == -1) {
                                ToastsService.toastLong(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                return;
                            }

                            final int appWidgetId = getAppWidgetId();
                            final ContentValues values = new ContentValues();
                            // The row is keyed by the widget id under _id, and the insert URI
                            // carries the replace parameter set to true.
                            values.put("_id", appWidgetId);
                            values.put("episode_id", episodeId);
                            final Uri contentUri = SimpleContract.getContentUri(getContext(),
                                    RadioChannelsProvider.class,
                                    RadioChannelsProvider.PodcastEpisodeAppWidgets.class)
                                    .buildUpon()
                                    .appendQueryParameter(SimpleContract.PARAM_REPLACE,
                                            SimpleContract.TRUE_AS_STRING)
                                    .build();
                            // A null Uri from insert is treated as a failed save, and the activity
                            // closes with the cancelled result.
                            if (getContentResolver().insert(contentUri, values) == null) {
                                ToastsService.toastLong(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                return;
                            }

                            // Refreshes just this widget so it shows the newly chosen episode.
                            PodcastEpisodeAppWidgetsUpdaterService
                                    .IntentBuilder
                                    .newAppWidgetsUpdater(getContext(), appWidgetId)
                                    .start();

                            // The widget id is returned in the result as the configure contract
                            // requires.
                            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                            finish();

                            break;
                    }

                    break;
                }
            }
        }
    });

    /**
     * Sets the title and Up arrow from the fragment's view: in the episodes view the selected
     * podcast's title and an Up arrow, otherwise the stored default title and no arrow; an empty
     * podcast title also falls back.
     */
    private void updateActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return;

        CharSequence subTitle = null;
        boolean displayHomeAsUpEnabled = false;

        final Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment__podcasts);
        if (f instanceof PodcastsFragment) {
            // View 1 lists the episodes of the selected podcast
            displayHomeAsUpEnabled = ((PodcastsFragment) f).getCurrentView() == PodcastsFragment.VIEW_EPISODES;
            if (displayHomeAsUpEnabled)
                subTitle = ((PodcastsFragment) f).getSelectedPodcastTitle();
        }

        if (subTitle != null && !TextUtils.isEmpty(subTitle))
            setTitle(subTitle);
        else setTitle(getIntent().getCharSequenceExtra(INTERNAL_EXTRA_TITLE));

        actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
    } /* updateActionBar() */

} /* PodcastEpisodeAppWidgetSettingsActivity */
