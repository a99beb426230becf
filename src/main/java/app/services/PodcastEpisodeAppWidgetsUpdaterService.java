/*
 * Refreshes podcast-episode home screen widgets on request. An ACTION_UPDATE_APP_WIDGETS intent
 * with the widget ids as an extra becomes an AppWidgetsUpdater command. That command binds to
 * RadioChannelPlayerService, waits up to five seconds for the connection, and learns from a
 * listener which episode is playing and in what state. For each id it reads the widget's episode
 * and podcast from RadioChannelsProvider, fetches the episode image through Fresco, and pushes
 * RemoteViews with the titles, image, volume buttons and a play/pause button. It then unregisters
 * the listener, unbinds, and sends post pending intents unless interrupted or cancelled.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class PodcastEpisodeAppWidgetsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = PodcastEpisodeAppWidgetsUpdaterService.class.getName();

    /**
     * Prefix for the aliased podcast title column, so that name does not collide with any
     * podcast_episodes column brought in by the join.
     */
    private static final String UUID = "_0bfea726_0129_4c11_a6e5_ff7a6ec33d66";

    private static final String COLUMN_PODCAST_TITLE = UUID + "__podcast_title";

    /**
     * Name of the View method that RemoteViews.setInt calls to set each button's background.
     */
    private static final String METHOD_NAME_SET_BACKGROUND_RESOURCE = "setBackgroundResource";

    @Override
    protected boolean shouldUseWakeLock() {
        // Tells the base service that widget updates need no wake lock.
        return false;
    }

    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    private final Go go = App.newGo(PodcastEpisodeAppWidgetsUpdaterService.class.getSimpleName());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
            // The command keeps the whole intent, so it can read the widget ids later on its own
            // thread.
            executeCommand(new AppWidgetsUpdater(intent, flags, startId));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Fields written by binder callbacks and read by the worker thread in run() are volatile. The
     * per-widget fields are overwritten by queryEpisodeData on each pass of the loop.
     */
    private final class AppWidgetsUpdater extends CommandHandler implements ServiceConnection {

        private volatile IWakeLockService radioChannelPlayerService;
        /**
         * -1 until the listener reports a state; updatePlayerState accepts a bundle only while
         * this equals SERVICE_STATE_WORKING.
         */
        private volatile int radioChannelPlayerServiceState = -1;

        /**
         * -1 means the widget has no episode row.
         */
        private long episodeId = -1;
        /**
         * -1 means nothing is playing, or the player is not in the working state.
         */
        private volatile long playingEpisodeId = -1;
        private CharSequence episodeTitle;
        private CharSequence podcastTitle;
        private Uri episodeImageUri;
        private volatile Radio.RadioState radioState;

        private AppWidgetManager appWidgetManager;

        private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = //
                new IWakeLockServiceEventListener.Stub() {
                    @Override
                    public void onStateChanged(int newState) throws RemoteException {
                        radioChannelPlayerServiceState = newState;
                        switch (newState) {
                            case SERVICE_STATE_WORKING:
                                // Player is ready: read its current state
                                Bundle playerState = radioChannelPlayerService
                                        .getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE);
                                updatePlayerState(playerState);
                                break;
                            case SERVICE_STATE_IDLE:
                                // Clearing the id makes the play/pause check fail, so each widget
                                // shows a play button; radioState keeps its last value.
                                playingEpisodeId = -1;
                                break;
                        }
                    }

                    @Override
                    public void onMessage(Message msg) throws RemoteException {
                        switch (msg.what) {
                            case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE:
                                // Player state update
                                updatePlayerState(msg.getData());
                                break;
                        }
                    }

                    private void updatePlayerState(@Nullable Bundle playerState) {
                        // A bundle and the WORKING state are both needed. Otherwise the id becomes
                        // -1 and the state null. For example, a state-change message that arrives
                        // while the state is still -1 yields playingEpisodeId -1.
                        boolean isPrepared = playerState != null
                                && radioChannelPlayerServiceState == SERVICE_STATE_WORKING;
                        playingEpisodeId = isPrepared
                                ? playerState.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1)
                                : -1;
                        radioState = isPrepared
                                ? (Radio.RadioState) playerState.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE)
                                : null;
                    }
                };

        public AppWidgetsUpdater(@NonNull Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            // Binding is asynchronous: the service field is set later in onServiceConnected, so
            // the loop below polls it every 10 ms.
            bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, BIND_AUTO_CREATE);
            // After five seconds the update goes on without a player; playingEpisodeId then stays
            // -1 and every widget shows play.
            for (long t = System.currentTimeMillis(); radioChannelPlayerService == null;) {
                // Wait for 5 seconds at maximum.
                if (System.currentTimeMillis() - t >= 5000) break;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    go.e(e);
                    // An interrupt ends only the wait; the widgets are still updated.
                    break;
                }
            }//for

            try {
                final int[] appWidgetIds = getIntent().getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                // With no ids there is nothing to draw, but the finally block still unregisters
                // and unbinds.
                if (appWidgetIds == null) return;
                appWidgetManager = AppWidgetManager.getInstance(getContext());
                for (int appWidgetId : appWidgetIds) {
                    // Must run first: it fills episodeId, the titles and the image URI that
                    // updateAppWidget reads.
                    queryEpisodeData(appWidgetId);
                    updateAppWidget(appWidgetId);
                    // Checked after each widget, so an interrupt stops the loop only once the
                    // current widget has been pushed.
                    if (Thread.currentThread().isInterrupted()) return;
                }//for
            } finally {
                // The listener goes before unbinding, so the player service keeps no stale one.
                if (radioChannelPlayerService != null)
                    try {
                        radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
                    } catch (Throwable t) {
                        go.e(t);
                    }
                try {
                    // Has its own try block, so a failure to unregister cannot skip the unbind,
                    // and no exception escapes the finally block.
                    unbindService(this);
                } catch (Throwable t) {
                    go.e(t);
                }

                // Post pending intents go out only when the command finished without interruption
                // or cancellation.
                if (!isInterrupted() && !isCancelled()) sendPostPendingIntents();
            }//finally
        }//run()

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Once set, this ends the polling loop in run(). The listener is registered here
            // because the remote service exists only after the connection.
            radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
            try {
                radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                // If registration fails, the field stays set, so the widgets are drawn with no
                // playback state.
                go.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Once null, the finally block in run() skips unregistering.
            radioChannelPlayerService = null;
        }

        /**
         * First query: maps the widget id to its episode_id through the PodcastEpisodeAppWidgets
         * item URI. If there is no row, episodeId becomes -1.
         */
        private void queryEpisodeData(int appWidgetId) {
            Cursor cursor = getContentResolver().query( //
                    SimpleContract.getContentItemUri( //
                            getContext(), RadioChannelsProvider.class, //
                            RadioChannelsProvider.PodcastEpisodeAppWidgets.class, //
                            appWidgetId), //
                    new String[]{"episode_id"}, //
                    null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    episodeId = cursor.getLong(cursor
                            .getColumnIndex("episode_id"));
                } else {
                    episodeId = -1;
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // Second query, in raw SQL mode. It joins the episode to its podcast so that one row
            // holds the episode title, image URI and podcast title. The podcast title is aliased
            // because both tables have a title column.
            cursor = getContentResolver().query( //
                    SimpleContract.getContentItemUri( //
                            getContext(), RadioChannelsProvider.class, //
                            RadioChannelsProvider.PodcastEpisodes.class, //
                            episodeId).buildUpon()
                            .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                                    SimpleContract.TRUE_AS_STRING)
                            .build(), //
                    null, //
                    Strings.join("SELECT",
                            "podcast_episodes.*",
                            ',',
                            "podcasts.title",
                            "AS",
                            COLUMN_PODCAST_TITLE,

                            "FROM",
                            "podcast_episodes",
                            "INNER", "JOIN",
                            "podcasts",
                            "ON",
                            "podcast_episodes.podcast_id",
                            '=',
                            "podcasts._id",

                            "WHERE",
                            "podcast_episodes._id",
                            '=', episodeId),
                    null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    episodeTitle = cursor.getString(cursor
                            .getColumnIndex("title"));
                    podcastTitle = cursor.getString(cursor
                            .getColumnIndex(COLUMN_PODCAST_TITLE));
                    String imageUri = cursor.getString(cursor
                            .getColumnIndex("image_uri"));
                    // A null or empty image_uri becomes null, so updateAppWidget falls back to the
                    // podcast icon.
                    episodeImageUri = !TextUtils.isEmpty(imageUri) ? Uri.parse(imageUri) : null;
                } else {
                    // No row, including when episodeId is -1, clears all three fields, so the
                    // widget gets empty texts and the default icon.
                    episodeTitle = podcastTitle = null;
                    episodeImageUri = null;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }//queryEpisodeData()

        private void updateAppWidget(int appWidgetId) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            // A null provider info means the id is not bound to a widget, so it is skipped.
            if (appWidgetProviderInfo == null) return;

            RemoteViews remoteViews = new RemoteViews("com.freeradioNigeria",
                    R.layout.app_widget__podcast_episode__4x1);

            Bitmap fetchedBimap = null;
            if (episodeImageUri == null) {
                remoteViews.setImageViewResource(R.id.image__logo, R.drawable.ic__podcast);
            } else {
                try {
                    // This blocks for up to 30 seconds. If it returns null or throws, image__logo
                    // is left as the layout defines it.
                    fetchedBimap = fetchEpisodeImage();
                    if (fetchedBimap != null) {
                        remoteViews.setImageViewBitmap(R.id.image__logo, fetchedBimap);
                    }
                } catch (Throwable t) {
                    go.e(t);
                }
            }

            remoteViews.setTextViewText(R.id.text__title, episodeTitle);
            remoteViews.setTextViewText(R.id.text__sub_title, podcastTitle);

            // Tapping anywhere else on the widget opens MainActivity. FLAG_UPDATE_CURRENT reuses a
            // matching pending intent and replaces its extras.
            remoteViews.setOnClickPendingIntent(R.id.root, new MainActivity.IntentBuilder(getContext())
                    .makeRestartTask()
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            //region Volume control
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_up,
                    MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(getContext())
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_down,
                    MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(getContext())
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            //endregion Volume control

            //region Play/pause
            if (playingEpisodeId == episodeId
                    && (radioState == Radio.RadioState.RADIO_STATE_PLAYING
                    || radioState == Radio.RadioState.RADIO_STATE_BUFFERING
                    || radioState == Radio.RadioState.RADIO_STATE_CONNECTING)) {
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause,
                        RadioChannelPlayerService.IntentBuilder.newPauser(getContext())
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause,
                        R.drawable.ic__color_action__media_pause__white);
            } else {
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause,
                        RadioChannelPlayerService.IntentBuilder.newEpisodePlayer(getContext(), episodeId)
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause,
                        R.drawable.ic__color_action__media_play__white);
            }
            //endregion Play/pause

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Turns the theme attribute into a drawable resource id, since RemoteViews can
                // only pass a resource id to setBackgroundResource.
                int selectableItemBgr = Ru.resolveResourceId(getContext(), android.R.attr.selectableItemBackground);
                for (int id : new int[]{
                        R.id.image__media_volume_up,
                        R.id.image__media_volume_down,
                        R.id.image__media_play_pause,
                }) {
                    remoteViews.setInt(id, METHOD_NAME_SET_BACKGROUND_RESOURCE, selectableItemBgr);
                }//for
            }//if: honeycomb

            // Uses the manager fetched once in run().
            this.appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            if (fetchedBimap != null) {
                // The bitmap is the copy made in fetchEpisodeImage, so recycling it frees only
                // that copy.
                fetchedBimap.recycle();
            }
        }//updateAppWidget()

        @Nullable
        private Bitmap fetchEpisodeImage() {
            if (episodeImageUri == null) return null;

            // Turns Fresco's asynchronous fetch into a blocking call: the subscriber sets
            // doneFlag, and the loop below polls it.
            final AtomicBoolean doneFlag = new AtomicBoolean(false);
            final AtomicReference<Bitmap> result = new AtomicReference<>();
            // The image is decoded to a square whose side is the dimension used for both width and
            // height.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(episodeImageUri)
                    .setResizeOptions(new ResizeOptions(
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells)))
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>> dataSource = //
                    imagePipeline.fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap bmp) {
                    // The bitmap handed to the subscriber is only valid during the callback, so a
                    // copy is stored.
                    if (bmp != null) result.set(bmp.copy(Bitmap.Config.ARGB_8888, false));
                    doneFlag.set(true);
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    if (dataSource != null) dataSource.close();
                    doneFlag.set(true);
                }
            }, CallerThreadExecutor.getInstance());

            try {
                for (long t = System.currentTimeMillis(); !doneFlag.get(); ) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        go.e(e);
                        return null;
                    }
                    // After 30 seconds, or on interrupt, null is returned and the widget keeps its
                    // default image.
                    if (System.currentTimeMillis() - t >= 30000) {
                        // About 30 seconds passed; we'll give up.
                        return null;
                    }
                }//for

                return result.get();
            } finally {
                // Runs on every exit path to release the request; the stored copy is unaffected.
                dataSource.close();
            }
        }//fetchEpisodeImage()
    }//inner class AppWidgetsUpdater

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * The factory appends the action and the ids as a query parameter, so intents for
         * different id sets have different data.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.freeradioNigeria")
                .appendPath(UUID)
                .build();

        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull Context context, @Nullable int... appWidgetIds) {
            return new IntentBuilder(context,
                    ACTION_UPDATE_APP_WIDGETS,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_UPDATE_APP_WIDGETS)
                            .appendQueryParameter(EXTRA_APP_WIDGET_IDS,
                                    Strings.joinWith(',', new Object[]{appWidgetIds}))
                            .build()).setAppWidgetIds(appWidgetIds);
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, PodcastEpisodeAppWidgetsUpdaterService.class, action, uri);
        }

        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return (T) this;
        }
    }//IntentBuilder
}
