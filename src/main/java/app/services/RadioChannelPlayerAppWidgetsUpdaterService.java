/*
 * Refreshes the home-screen App widgets that control radio channel playback. An intent carrying
 * widget IDs reaches onStartCommand, which hands an AppWidgetsUpdater to executeCommand. The
 * updater binds RadioChannelPlayerService and waits up to five seconds for it, keeping a listener
 * that records the playing channel, radio title and state. For each ID it reads the widget's
 * channel from AppWidgetsSettings, queries the channel name, region name and logo through
 * RadioChannelsProvider, loads the logo with Fresco and pushes RemoteViews with play/pause and
 * volume buttons. Afterwards it unregisters the listener, unbinds and, unless interrupted, sends
 * the intent's post pending intents.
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
import app.utils.AppWidgetsSettings;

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
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RadioChannelPlayerAppWidgetsUpdaterService extends WakeLockService {

    // *********************************************************************************************
    // CLASS
    // *********************************************************************************************

    private static final String UUID = "_490d8ecc_3372_4d7c_8992_0989ff8d7088";
    /**
     * Alias for the joined region name, prefixed so it cannot clash with a radio_channels column:
     * without it, regions.display_name would collide with the channel's own display_name, which
     * queryChannelData reads by that plain name.
     */
    private final static String COLUMN_REGION_DISPLAY_NAME = UUID + "__region_display_name";
    /**
     * Method name that RemoteViews.setInt invokes on each button view to set its background from a
     * resource ID.
     */
    private static final String METHOD_NAME_SET_BACKGROUND_RESOURCE = "setBackgroundResource";

    private static final String CLASSNAME = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();

        /**
     * To refer to this service:
     * <ul>
     * <li><em>When using explicit intent</em>: Use
     * {@link app.services.RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder}.</li>
     * <li><em>When using implicit intent</em>: Use this action and extra
     * {@link #ACTION_UPDATE_APP_WIDGETS}, {@link #EXTRA_APP_WIDGET_IDS}.</li>
     * </ul>
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * The IDs of App widgets, as an <code>int</code> array.
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    // *********************************************************************************************
    // FIELDS
    // *********************************************************************************************

    private final Go go = App.newGo(RadioChannelPlayerAppWidgetsUpdaterService.class.getSimpleName());

    // *********************************************************************************************
    // INHERITED METHODS
    // *********************************************************************************************

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action other than ACTION_UPDATE_APP_WIDGETS fall through to
        // WakeLockService's default handling.
        int result;
        if (null==intent) {
            result = super.onStartCommand(intent, flags, startId);

        } else {
            final String action = intent.getAction();
            if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
                executeCommand(new AppWidgetsUpdater(intent));

                // ONLY accept "Update App widgets" request.
                // So we return this value here.
                result = START_NOT_STICKY;

            } else
                result = super.onStartCommand(intent, flags, startId);
        }

        return result;
    }

    /**
     * Always answers false to the base class's wake-lock check.
     */
    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    // *********************************************************************************************
    // SUB-CLASSES
    // *********************************************************************************************

    private class AppWidgetsUpdater implements Runnable, ServiceConnection {

        /**
         * Set in run before the widget loop; updateAppWidget pushes its views through this field,
         * so it needs run to have set it first.
         */
        private AppWidgetManager mAppWidgetManager;

        @NonNull
        private final Intent mIntent;
        /**
         * The volatile fields are written from binder callbacks on other threads and read by the
         * thread running run().
         */
        private volatile IWakeLockService mPlayerService;
        /**
         * Stays -1 until the first onStateChanged; updatePlayerState ignores any bundle unless
         * this holds SERVICE_STATE_WORKING.
         */
        private volatile int mPlayerServiceState = -1;
        /**
         * The channel fields below are overwritten by queryChannelData for each widget in turn, so
         * they describe only the widget being updated.
         */
        private long mChannelId = -1;
        private volatile long mPlayingChannelId = -1;
        private CharSequence mChannelDisplayName;
        private CharSequence mChannelRegionName;
        private volatile CharSequence mPlayingRadioTitle;
        private volatile Radio.RadioState mPlayingRadioState;
        private Uri mChannelLogoUri;

        public AppWidgetsUpdater(@NonNull Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            // BIND_AUTO_CREATE creates the player service if it is not already running, so its
            // state can be read.
            bindService(new Intent(getContext(), RadioChannelPlayerService.class), this,
                    BIND_AUTO_CREATE);
            // Wait for bind command, so that I can be notified whenever Radio
            // channel player service changes its states, so that I can update
            // App widgets.
            final long tick = System.currentTimeMillis();
            // Polls every 10 ms for up to 5000 ms until onServiceConnected sets mPlayerService. On
            // timeout or interrupt the widgets are still updated, but mPlayingChannelId stays -1,
            // so each widget shows the play icon and no radio title.
            do {
                if (null!=mPlayerService)
                    break;
                try {Thread.sleep(10);} catch (InterruptedException e) {go.e(e); break;}
            } while (System.currentTimeMillis()-tick < 5000);
            try {
                final int[] appWidgetIds = mIntent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                // Without the IDs extra nothing is drawn, yet the finally block still unregisters,
                // unbinds and sends the post pending intents.
                if (null==appWidgetIds)
                    return;

                mAppWidgetManager = AppWidgetManager.getInstance(getContext());
                for (int appWidgetId : appWidgetIds) {
                    queryChannelData(appWidgetId);
                    updateAppWidget(appWidgetId);
                    // Checked between widgets, so an interrupt stops after the current one and
                    // also suppresses the post pending intents below.
                    if (Thread.currentThread().isInterrupted())
                        return;
                }

            } finally {
                // The listener goes before unbinding, so the player service keeps no stale one.
                if (null!=mPlayerService)
                    try {mPlayerService.unregisterEventListener(mPlayerServiceEventListener);} catch (Throwable t) {go.e(t);}
                // Called even if the bind never connected; any exception is only logged so the
                // finally block can go on.
                try {unbindService(this);} catch (Throwable t) {go.e(t);}
                if (!Thread.currentThread().isInterrupted()) {
                    sendPostPendingIntents(mIntent);
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registering here lets the player service push messages and state changes that fill
            // the playing-channel fields read by updateAppWidget.
            mPlayerService = IWakeLockService.Stub.asInterface(service);
            try {mPlayerService.registerEventListener(mPlayerServiceEventListener);}
            catch (RemoteException e) {
                go.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so the finally block in run skips unregistering on a dead binder.
            mPlayerService = null;
        }

        private final IWakeLockServiceEventListener mPlayerServiceEventListener
                = new IWakeLockServiceEventListener.Stub() {

            @Override
            public void onMessage(Message msg) throws RemoteException {
                // Only player state changes matter to the widgets; every other message is ignored.
                switch (msg.what) {
                    // player state changed
                    case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE: {
                        updatePlayerState(msg.getData());
                        break;
                    }

                    default:
                        break;
                }
            }

            @Override
            public void onStateChanged(int newState) throws RemoteException {
                // Stored before the switch so updatePlayerState sees SERVICE_STATE_WORKING when it
                // checks.
                mPlayerServiceState = newState;
                switch (newState) {
                    // service is ready
                    case SERVICE_STATE_WORKING: {
                        // Pulls a full snapshot of the current player state instead of waiting for
                        // the next change message.
                        final Bundle data = mPlayerService.getBundleValue(RadioChannelPlayerService.ID_PLAYER_STATE);
                        updatePlayerState(data);
                        break;
                    }

                    // service is gone
                    case SERVICE_STATE_IDLE:
                        // With the player gone no widget should show a title, and no channel ID
                        // read from settings should match the -1 sentinel in normal use.
                        mPlayingChannelId = -1;
                        mPlayingRadioTitle = null;
                        break;

                    default:
                        break;
                }
            }

            private void updatePlayerState(@Nullable Bundle data) {
                // A bundle counts only while the service is working; otherwise all three fields
                // are reset, for example when a state message arrives while mPlayerServiceState is
                // still -1.
                final boolean hasPlayerState = data != null
                        && mPlayerServiceState==SERVICE_STATE_WORKING;
                mPlayingChannelId = hasPlayerState
                        ? data.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                        : -1;
                mPlayingRadioTitle = hasPlayerState
                        ? data.getCharSequence(RadioChannelPlayerService.EXTRA_RADIO_TITLE)
                        : null;
                mPlayingRadioState = hasPlayerState
                        ? (Radio.RadioState) data.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE)
                        : null;
            }

        };

        /**
         * Sends raw SQL through the provider, joining the widget's channel row to its region.
         * Because the join is INNER, a channel with no matching region returns no row and all
         * three display fields become null, while mChannelId still holds the settings value.
         */
        private void queryChannelData(int appWidgetId) {
            mChannelId = AppWidgetsSettings.getRadioChannelId(getContext(), appWidgetId);
            final Cursor data = getContentResolver()
                    .query(SimpleContract.getContentUri(getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class)
                            .buildUpon()
                            .appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL,
                                    SimpleContract.TRUE_AS_STRING)
                            .build(), null, Strings.join("SELECT",
                                    "radio_channels.*",
                                    ',', "regions.display_name", "AS", COLUMN_REGION_DISPLAY_NAME, "FROM", "radio_channels",
                                    "INNER", "JOIN", "regions", "ON", "radio_channels.channel_id", '=', mChannelId,
                                    "AND", "radio_channels.region_id", '=', "regions._id"),
                            null, null);
            try {
                // Only the first row is read; the channel_id condition should match one channel.
                if (null!=data && data.moveToFirst()) {
                    mChannelDisplayName = data.getString(data.getColumnIndex("display_name"));
                    mChannelRegionName = data.getString(data.getColumnIndex(COLUMN_REGION_DISPLAY_NAME));
                    final String channelLogoUri = data.getString(data.getColumnIndex("logo_uri"));
                    // Null or empty strings both give a null Uri, which makes updateAppWidget use
                    // the default radio icon and skip the fetch.
                    mChannelLogoUri = !TextUtils.isEmpty(channelLogoUri)
                            // there IS channel logo Uri
                            ? Uri.parse(channelLogoUri)
                            // there is no channel logo Uri
                            : null;

                } else {
                    mChannelDisplayName = mChannelRegionName = null;
                    mChannelLogoUri = null;
                }

            } finally {if (null!=data) data.close();}
        }

        /**
         * Widgets whose provider info is null, such as IDs no longer bound to a widget, are
         * skipped without an update.
         */
        private void updateAppWidget(int appWidgetId) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
            final AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (null==appWidgetInfo)
                return;

            final RemoteViews remoteViews = new RemoteViews("com.freeradioNigeria", R.layout.app_widget__radio_channel_player__4x1);
            Bitmap channelLogo = null;
            // With no logo Uri the built-in radio drawable is shown; a failed or timed-out fetch
            // sets no image, leaving the layout's own.
            if (null==mChannelLogoUri)
                remoteViews.setImageViewResource(R.id.image__logo, R.drawable.ic_tabletop_radio);
            else {
                try {
                    channelLogo = fetchChannelLogo();
                    if (null!=channelLogo)
                        remoteViews.setImageViewBitmap(R.id.image__logo, channelLogo);

                } catch (Throwable t) {go.e(t);}
            }
            remoteViews.setTextViewText(R.id.text__title, mChannelDisplayName);
            remoteViews.setTextViewText(R.id.text__sub_title, mChannelRegionName);
            // The stream title appears only on the widget whose channel is the one now playing;
            // others get empty text.
            remoteViews.setTextViewText(R.id.text__radio_title, mChannelId==mPlayingChannelId ? mPlayingRadioTitle : null);
            // Tapping the widget body opens MainActivity as a restarted task.
            remoteViews.setOnClickPendingIntent(R.id.root, new MainActivity.IntentBuilder(getContext())
                    .makeRestartTask()
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_up, MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            remoteViews.setOnClickPendingIntent(R.id.image__media_volume_down, MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            // Playing, buffering and connecting all count as active. Example: widget channel 7,
            // playing channel 7, state BUFFERING gives a pause button; playing channel 9 gives a
            // play button that starts channel 7.
            if (mPlayingChannelId==mChannelId
                    && (mPlayingRadioState==Radio.RadioState.RADIO_STATE_PLAYING
                    || mPlayingRadioState==Radio.RadioState.RADIO_STATE_BUFFERING
                    || mPlayingRadioState==Radio.RadioState.RADIO_STATE_CONNECTING)) {
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_pause__white);

            } else {
                remoteViews.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), mChannelId).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_play__white);
            }
            // selectableItemBackground is resolved from the theme to a drawable resource and set
            // on the three buttons for touch feedback, only on Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final int bgrRes = Ru.resolveResourceId(getContext(), android.R.attr.selectableItemBackground);
                for (int id : new int[]{ R.id.image__media_volume_up, R.id.image__media_volume_down, R.id.image__media_play_pause }) {
                    remoteViews.setInt(id, METHOD_NAME_SET_BACKGROUND_RESOURCE, bgrRes);
                }
            }
            // The logo was copied by fetchChannelLogo and is owned here, so it is recycled once
            // the views have been handed to the manager.
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            if (null!=channelLogo)
                channelLogo.recycle();
        }

        /**
         * Turns Fresco's asynchronous fetch into a blocking call: callbacks run on whichever
         * thread delivers the result, set flags, and this thread polls them. The image is decoded
         * at a square size based on app_widget_min_width_1p5_cells.
         */
        @Nullable
        private Bitmap fetchChannelLogo() {
            if (null==mChannelLogoUri)
                return null;

            final AtomicBoolean done = new AtomicBoolean(false);
            final AtomicReference<Bitmap> result = new AtomicReference<>();
            final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(mChannelLogoUri)
                    .setResizeOptions(new ResizeOptions(
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells)))
                    .build();
            final ImagePipeline imagePipeline = Fresco.getImagePipeline();
            final DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, null);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {

                @Override
                public void onNewResultImpl(Bitmap bmp) {
                    if (null !=bmp)
                        result.set(bmp.copy(Bitmap.Config.ARGB_8888, false));
                    // Marked done on success and on failure alike, so the wait loop below ends as
                    // soon as either callback fires.
                    done.set(true);
                }

                @Override
                public void onFailureImpl(DataSource dataSource) {
                    if (null!=dataSource)
                        dataSource.close();
                    done.set(true);
                }

            }, CallerThreadExecutor.getInstance());
            try {
                final long tick = System.currentTimeMillis();
                // Polls every 10 ms for up to 30000 ms; a timeout or interrupt returns null, and
                // the finally block closes the data source on every path.
                do {
                    if (done.get())
                        return result.get();

                    try {Thread.sleep(10);}
                    catch (InterruptedException e) {
                        go.e(e);
                        return null;
                    }

                } while (System.currentTimeMillis()-tick < 30000);

            } finally {
                dataSource.close();
            }

            return null;
        }

    }

    // *********************************************************************************************
    // Intent builder
    // *********************************************************************************************

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Base URI for this service's intents, built from the class name.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.freeradioNigeria")
                .appendPath(CLASSNAME)
                .build();

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, action, uri);
        }

        @NonNull
        public static IntentBuilder
        newAppWidgetsUpdater(@NonNull Context context, @Nullable int... appWidgetIds) {
            // The action and joined IDs also go into the data URI because Intent.filterEquals
            // ignores extras but compares data, so pending intents built for different ID sets
            // stay distinct.
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS, DUMMY_URI.buildUpon()
                    .appendPath(ACTION_UPDATE_APP_WIDGETS)
                    .appendQueryParameter(EXTRA_APP_WIDGET_IDS, Strings.joinWith(',', new Object[]{ appWidgetIds }))
                    .build())
                    .setAppWidgetIds(appWidgetIds);
        }

        /**
         * The unchecked cast returns whatever builder subtype the caller expects, for chaining; a
         * null array is stored as is, and run then updates no widget.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            return (T) this;
        }

    }

}
