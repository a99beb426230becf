/*
 * Runs one radio channel or podcast episode at a time as a foreground Android service. Commands
 * arrive as intents made by IntentBuilder and are dispatched in handleCommand; a play command
 * stops any current player and submits a new RadioChannelPlayer. That player's run method loads
 * the channel or episode from the content provider, shows the notification and app widgets, starts
 * playback with ExoPlayer or a radio stream class, then polls until it is cancelled or its stop
 * time passes. Player state leaves as bundles through notifyPlayerStateChanged and through the
 * getBundleValue and getIntValue lookups. The service and its player share the radioChannelPlayer
 * and radioChannelPlayerFuture fields under the service's lock, and the phone listeners stop
 * playback during calls while keeping the stream for ACTION_RESUME_LAST_PLAY.
 */
package app.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.appwidgets.PodcastEpisodeAppWidgetProvider;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AppSettings;
import app.utils.AppWidgetsSettings;
import app.utils.FirebaseAnalytics;
import app.utils.RuntimeCounter;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.mosteknoloji.radiostreams.core.radio.HTTPRadio;
import com.mosteknoloji.radiostreams.core.radio.IcyMetadata;
import com.mosteknoloji.radiostreams.core.radio.MMSRadio;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.IntentExecutorService;
import bratania.android.wls.NotifService;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

public final class RadioChannelPlayerService extends WakeLockService {
    private final Go go = App.newGo("RadioChannelPlayerService");

    //==============================================================================================

    //####
    //## OUTPUT PARAMS:
    //####
    /**
     * ID for params {@link #EXTRA_PLAYER_TYPE}, {@link #EXTRA_AUDIO_SESSION_ID},
     * {@link #EXTRA_CHANNEL_DISPLAY_NAME}, {@link #EXTRA_CHANNEL_ID}, {@link #EXTRA_EPISODE_ID},
     * {@link #EXTRA_RADIO_TITLE}, {@link #EXTRA_RADIO_STATE}, {@link #EXTRA_STOP_TIME},
     * {@link #EXTRA_LOGO_URI}.
     */
    @Param(dataTypes = Bundle.class,
            type = Param.Type.OUTPUT)
    public static final String ID_PLAYER_STATE = "PLAYER_STATE";

    /**
     * ID for the audio session.
     */
    @Param(dataTypes = int.class,
            type = Param.Type.OUTPUT)
    public static final String ID_AUDIO_SESSION_ID = "AUDIO_SESSION_ID";

    //==============================================================================================

    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();

    /**
     * Fixed id of the notification channel. It is created on Android O and later and passed to
     * every notification builder in startForeground; on older releases it is passed without
     * creating anything.
     */
    private static final String NOTIFICATION_CHANNEL_UUID = "7434185c-1bd2-4a49-80eb-2b97b2b16657";

    /**
     * The what value of the Message built in notifyPlayerStateChanged; its data bundle is the one
     * returned by obtainState.
     */
    public static final int MSG_PLAYER_STATE_CHANGE = 0;

    /**
     * Actions handled by handleCommand. Any other action makes handleCommand return false, so
     * onStartCommand falls back to the superclass.
     */
    public static final String ACTION_PLAY = CLASSNAME + ".PLAY";
    public static final String ACTION_PAUSE = CLASSNAME + ".PAUSE";
    public static final String ACTION_UPDATE_STOP_TIME = CLASSNAME + ".UPDATE_STOP_TIME";
    public static final String ACTION_RESUME_LAST_PLAY = CLASSNAME + ".RESUME_LAST_PLAY";

    /**
     * Priority used for the audio effects ({@link Integer#MAX_VALUE}).
     */
    public static final int AUDIO_EFFECTS_PRIORITY = Integer.MAX_VALUE;

    /**
     * Values of the player type extra and setting. PLAYER_UNKNOWN is stored whenever no stream
     * should be resumed, and the resume switch in handleCommand ignores it.
     */
    public static final int PLAYER_UNKNOWN = -1;
    public static final int PLAYER_RADIO = 0;
    public static final int PLAYER_EPISODE = 1;

    /**
     * A channel id of -1 marks an episode player in the RadioChannelPlayer constructor, so only
     * one of these two ids is meaningful per intent.
     */
    @Param(dataTypes = long.class,
            type = Param.Type.IN_OUT)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";
    @Param(dataTypes = long.class,
            type = Param.Type.IN_OUT)
    public static final String EXTRA_EPISODE_ID = CLASSNAME + ".EPISODE_ID";
    /**
     * Absolute time in milliseconds (System.currentTimeMillis scale) at which the run loop stops
     * playback; when absent the loop reads Long.MAX_VALUE and never times out.
     */
    @Param(dataTypes = long.class,
            type = Param.Type.IN_OUT)
    public static final String EXTRA_STOP_TIME = CLASSNAME + ".STOP_TIME";
    /**
     * Tried once, after every stream from the database has failed, and only by the radio player.
     */
    @Param(dataTypes = Uri.class,
            type = Param.Type.INPUT)
    public static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";
    @Param(dataTypes = int.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_PLAYER_TYPE = CLASSNAME + ".PLAYER_TYPE";
    @Param(dataTypes = int.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_AUDIO_SESSION_ID = CLASSNAME + ".AUDIO_SESSION_ID";
    @Param(dataTypes = CharSequence.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_CHANNEL_DISPLAY_NAME = CLASSNAME + ".CHANNEL_DISPLAY_NAME";
    @Param(dataTypes = CharSequence.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_RADIO_TITLE = CLASSNAME + ".RADIO_TITLE";
    @Param(dataTypes = Radio.RadioState.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_RADIO_STATE = CLASSNAME + ".RADIO_STATE";
    @Param(dataTypes = Uri.class,
            type = Param.Type.OUTPUT)
    public static final String EXTRA_LOGO_URI = CLASSNAME + ".LOGO_URI";

    //==============================================================================================

    private PhoneStateListener phoneStateListener;
    /**
     * Registered and unregistered together with phoneStateListener; both are null when a
     * permission was missing at onCreate.
     */
    private BroadcastReceiver outgoingCallReceiver;

    //##
    //## Sub-services
    //##
    private RadioChannelPlayer radioChannelPlayer;
    /**
     * Future of the submitted player command. startPlayer starts a new player only when this is
     * null or done, and stopPlayer clears both it and radioChannelPlayer.
     */
    private Future<?> radioChannelPlayerFuture;

    //==============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // The listeners live for the whole service, not per player, so a call stops whichever
        // player is current.
        setupPhoneStateListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the superclass. An intent handled here gives START_NOT_STICKY, so
        // the system does not restart the service with a null intent; unknown actions go to the
        // superclass too.
        return intent == null
                ? super.onStartCommand(intent, flags, startId)
                : handleCommand(intent, flags, startId)
                ? Service.START_NOT_STICKY
                : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Goes through the normal pause command rather than calling stopPlayer directly, so the
        // pause also runs through handleCommand and sends any post intents.
        if (getResources().getBoolean(R.bool.service__radio_channel_player__stop_with_task))
            IntentBuilder.newPauser(this).start();
    }

    @Override
    public void onDestroy() {
        // Listeners go first so no call event can reach finishTask while the player is being
        // stopped.
        releasePhoneStateListeners();
        stopPlayer();

        stopForeground(true);

        // The connectivity receiver is enabled in radioStateChanged when playback starts. It stays
        // enabled only while a last playing stream id is stored, so it can be used for resuming;
        // with nothing to resume it is turned off.
        if (AppSettings.getUserLastPlayingStreamId(this) == -1)
            getPackageManager().setComponentEnabledSetting(
                    new ComponentName(this, NetworkConnectivityReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);

        super.onDestroy();
    }

    //==============================================================================================
    // CLASSES
    //==============================================================================================

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Base data URI for the command intents. Each factory appends the action and, for play
         * intents, the player type and id, so intents for different actions or streams differ in
         * data and are not matched as the same PendingIntent.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.freeradioNigeria")
                .appendPath(CLASSNAME)
                .build();

        //==========================================================================================

        @NonNull
        public static IntentBuilder newChannelPlayer(@NonNull Context context, long channelId) {
            // Example: channel 42 gives the path segments of the base, then ACTION_PLAY, "0" for
            // PLAYER_RADIO, and "42"; the id is also put in EXTRA_CHANNEL_ID, which is what the
            // player reads.
            return new IntentBuilder(context, ACTION_PLAY,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_PLAY)
                            .appendPath(Integer.toString(PLAYER_RADIO))
                            .appendPath(Long.toString(channelId))
                            .build())
                    .setChannelId(channelId);
        }

        @NonNull
        public static IntentBuilder newEpisodePlayer(@NonNull Context context, long episodeId) {
            // Same shape as newChannelPlayer with "1" for PLAYER_EPISODE. No channel id is set, so
            // the player constructor sees -1 and picks the episode type.
            return new IntentBuilder(context, ACTION_PLAY,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_PLAY)
                            .appendPath(Integer.toString(PLAYER_EPISODE))
                            .appendPath(Long.toString(episodeId))
                            .build())
                    .setEpisodeId(episodeId);
        }

        @NonNull
        public static IntentBuilder newPauser(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_PAUSE,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_PAUSE)
                            .build());
        }

        @NonNull
        public static IntentBuilder newStopTimeUpdater(@NonNull Context context, long stopTime) {
            return new IntentBuilder(context, ACTION_UPDATE_STOP_TIME,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_UPDATE_STOP_TIME)
                            .build())
                    .setStopTime(stopTime);
        }

        @NonNull
        public static IntentBuilder newLastPlayResumer(@NonNull Context context) {
            // No data URI is set, so all resume intents share the same data.
            return new IntentBuilder(context, ACTION_RESUME_LAST_PLAY, null);
        }

        //==========================================================================================

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, RadioChannelPlayerService.class, action, uri);
        }

        /**
         * Wraps an existing intent; startForeground uses it to turn a copy of the player's own
         * play intent into a PendingIntent.
         */
        private IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            super(context, intent);
        }

        @NonNull
        public <T extends IntentBuilder> T setChannelId(long channelId) {
            // The unchecked cast returns this as the caller's chosen subtype so calls can be
            // chained; it holds only when T is the actual runtime class.
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);

            //noinspection unchecked
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setEpisodeId(long episodeId) {
            getIntent().putExtra(EXTRA_EPISODE_ID, episodeId);

            //noinspection unchecked
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setStopTime(long stopTime) {
            getIntent().putExtra(EXTRA_STOP_TIME, stopTime);

            //noinspection unchecked
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setBackupMediaUri(@Nullable Uri uri) {
            // A null URI is stored as a null extra, which playNextUrl reads back as no backup.
            getIntent().putExtra(EXTRA_BACKUP_MEDIA_URI, uri);

            //noinspection unchecked
            return (T) this;
        }

    }//class IntentBuilder

    //==============================================================================================
    // INNER CLASSES
    //==============================================================================================

    private final class RadioChannelPlayer extends CommandHandler
            implements Radio.RadioChangeListener {

        private final String CLASSNAME = getClass().getName();

        private final long channelId;
        private final long episodeId;
        private final int playerType;
        private final RuntimeCounter runtimeCounter;
        private List<RadioChannelsUpdaterService.Streaming> radioStreams;
        private List<String> episodeUris;
        private RadioChannelsUpdaterService.Streaming currentRadioStream;
        private SimpleExoPlayer exoPlayer;
        private PhoneStateListener phoneStateListener;
        private String channelDisplayName;
        private String regionDisplayName;
        private String episodeTitle;
        private String podcastTitle;
        private int audioSessionId = -1;
        private Radio radio;
        private String radioTitle;
        private Radio.RadioState radioState;
        private String channelImageUri;
        private String episodeImageUri;
        private final AtomicReference<Bitmap> bmpLargeIcon = new AtomicReference<>();
        private DataSource<CloseableReference<CloseableImage>> frescoDataSource;
        private AppWidgetManager appWidgetManager;
        private boolean alreadyUpdatedLastPlayed = false;
        private boolean alreadyIncrementedUserChannelPlayedCount = false;
        private boolean backupMediaUriTried = false;

        /**
         * Takes the ids from the intent once. A channel id of -1 selects PLAYER_EPISODE even when
         * the episode id is also -1; queryData then finds no row for that id and run ends in the
         * error state.
         */
        public RadioChannelPlayer(@NonNull Intent intent) {
            super(intent);
            channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
            episodeId = intent.getLongExtra(EXTRA_EPISODE_ID, -1);
            playerType = channelId == -1
                    ? PLAYER_EPISODE
                    : PLAYER_RADIO;
            runtimeCounter = new RuntimeCounter();
        }//RadioChannelPlayer.RadioChannelPlayer()

        /**
         * Registered for the whole of run and unregistered in its finally block; it re-applies the
         * audio stream type when the setting changes during playback.
         */
        private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String what = intent.getAction();
                if (AppSettings.Player.MSG__STREAM_TYPE_CHANGED.equals(what)) {
                    updateStreamType();
                }//if()
            }//RadioChannelPlayer.onReceive()
        };//RadioChannelPlayer.messageReceiver

        @Override
        public void run() {
            // Without channel or episode data nothing is shown or played; the error state is still
            // broadcast so listeners learn the play command failed.
            if (!queryData()) {
                radioState = Radio.RadioState.RADIO_STATE_ERROR;
                notifyPlayerStateChanged();
                return;
            }//if()

            // Must be set before the widget updates below and in the finally block, which call
            // getAppWidgetIds on it.
            appWidgetManager = AppWidgetManager.getInstance(getContext());

            try {
                Gi3.registerReceiver(
                        RadioChannelPlayerService.this.getContext(), messageReceiver,
                        new IntentFilter(AppSettings.Player.MSG__STREAM_TYPE_CHANGED));
                // The initial notification shows the launcher icon; fetchLogo below may later
                // replace it by calling startForeground again without a ticker.
                startForeground(true);

                fetchLogo();
                // The radio channel player app widgets follow the channel being played (AppWidgetsSettings).
                if (playerType == PLAYER_RADIO)
                    for (final int id : appWidgetManager.getAppWidgetIds(
                            new ComponentName(getContext(), RadioChannelPlayerAppWidgetProvider.class)))
                        AppWidgetsSettings.setRadioChannelId(getContext(), id, channelId);
                // Both widget kinds are refreshed for any player type, so each can reflect whether
                // the other kind of player is active.
                updateAllRadioChannelPlayerAppWidgets();
                updateAllPodcastEpisodePlayerAppWidgets();


                // When the first URL cannot start, the wait loop is skipped and cleanup runs at
                // once. Later failures are handled in radioStateChanged, which moves to the next
                // URL on the listener's thread while this loop keeps waiting.
                if (playNextUrl()) {
                    // Polls every 100 ms. Example: a stop time of now plus 30 minutes ends the
                    // loop after about 30 minutes; ACTION_UPDATE_STOP_TIME edits this same intent
                    // extra, so a changed timer is seen on the next poll. An interrupt from
                    // stopPlayer breaks out through InterruptedException.
                    while (!isInterrupted() && !isFinished() && !isCancelled()
                            && getIntent().getLongExtra(EXTRA_STOP_TIME, Long.MAX_VALUE) > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            go.e(ex);
                            break;
                        }
                    }//while()
                }//if()

                try {
                    // Only one of the two backends is in use: radio is set for mms and pre-Jelly
                    // Bean streams, exoPlayer otherwise. Any failure is logged so the finally
                    // block still runs.
                    if (radio != null) radio.pause();
                    else exoPlayer.release();
                } catch (Throwable t) {
                    go.e(t);
                }

                // The counter is resumed only in the playing state and paused on buffering,
                // connecting, stopped and error, so this is listening time. 1 * 60 * 1000 = 60000
                // ms; the event is sent only while the stored last-sent time is zero or less, then
                // that time is set, so it goes out once.
                if (runtimeCounter.pause().count() >= 1 * 60 * 1000
                        && AppSettings.Firebase.getEventUserListenedToRadioFor1PlusMinutesLastSent(getContext()) <= 0) {
                    FirebaseAnalytics.sendEventUserListenedToRadioFor1PlusMinutes(getContext(), channelDisplayName);
                    AppSettings.Firebase.setEventUserListenedToRadioFor1PlusMinutesLastSent(getContext(), System.currentTimeMillis());
                }//if()
            } finally {
                unregisterReceiver(messageReceiver);

                // Marks the command finished before the final state is built, which makes
                // getBundleValue and getIntValue report no player from here on.
                finish();
                radioState = Radio.RadioState.RADIO_STATE_STOPPED;

                // A player that was stopped or replaced left the foreground in stopPlayer().
                synchronized (RadioChannelPlayerService.this) {
                    // Checked under the service lock that stopPlayer and startPlayer also hold, so
                    // a finishing old player cannot remove the notification that a newer player
                    // has just posted.
                    if (RadioChannelPlayerService.this.radioChannelPlayer == this) stopForeground(true);
                }//synchronized
                updateAllRadioChannelPlayerAppWidgets();
                updateAllPodcastEpisodePlayerAppWidgets();

                // The bitmap is a private copy made in fetchLogo or decoded in startForeground, so
                // recycling it here frees this player's memory only.
                if (bmpLargeIcon.get() != null)
                    bmpLargeIcon.get().recycle();
                if (frescoDataSource != null)
                    frescoDataSource.close();

                // Sent last so the state carries RADIO_STATE_STOPPED and listeners see the player
                // end after all cleanup.
                notifyPlayerStateChanged();
            }//try
        }//RadioChannelPlayer.run()

        /**
         * Asks the widgets updater service to redraw every placed channel player widget; the
         * widget side reads the current state itself.
         */
        private void updateAllRadioChannelPlayerAppWidgets() {
            RadioChannelPlayerAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(getContext(),
                    appWidgetManager.getAppWidgetIds(
                            new ComponentName(getContext(), RadioChannelPlayerAppWidgetProvider.class)))
                    .start();
        }

        private void updateAllPodcastEpisodePlayerAppWidgets() {
            PodcastEpisodeAppWidgetsUpdaterService.IntentBuilder.newAppWidgetsUpdater(getContext(),
                    appWidgetManager.getAppWidgetIds(
                            new ComponentName(getContext(), PodcastEpisodeAppWidgetProvider.class)))
                    .start();
        }

        /**
         * Fills the display fields and the URL list for the player type. Returns false when the
         * channel or episode row is missing, when a channel has no URL rows, or for an unknown
         * type; an empty result means run goes to the error state.
         */
        private boolean queryData() {
            switch (playerType) {
                // Raw SQL joins the channel with its region so the notification subtitle can show
                // the region name; LIMIT 1 takes only the first match.
                case PLAYER_RADIO: {
                    //Query basic data.
                    Cursor cursor = getContentResolver().query(
                            SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class).buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING).build(),
                            null,
                            Strings.join(
                                    "SELECT",
                                    "radio_channels.*", ',', "regions.display_name", "AS", "__region_display_name",
                                    "FROM", "radio_channels", "INNER", "JOIN", "regions", "ON",
                                    "radio_channels.channel_id", '=', channelId,
                                    "AND", "radio_channels.region_id", '=', "regions._id",
                                    "LIMIT", 1),
                            null, null);
                    try {
                        // A missing channel row fails before any stream is queried.
                        if (cursor == null || !cursor.moveToFirst()) return false;
                        channelDisplayName = cursor.getString(cursor.getColumnIndex("display_name"));
                        channelImageUri = cursor.getString(cursor.getColumnIndex("logo_uri"));
                        regionDisplayName = cursor.getString(cursor.getColumnIndex("__region_display_name"));
                    } finally {
                        if (cursor != null) cursor.close();
                    }//try

                    //Query radio streams.
                    cursor = getContentResolver().query(
                            SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrls.class),
                            new String[]{
                                    "id",
                                    "url",
                                    "type",},
                            Strings.join("channel_id", '=', channelId),
                            null, "item_order");
                    try {
                        if (cursor == null || !cursor.moveToFirst()) return false;
                        // Rows come in item_order, which sets the order in which playNextUrl tries
                        // the streams.
                        radioStreams = new ArrayList<>();
                        do {
                            final String url = cursor.getString(cursor.getColumnIndex("url"));
                            // Inside do-while, continue still goes through cursor.moveToNext, so
                            // an empty URL row is skipped without ending the loop. If every URL is
                            // empty the list stays empty and playNextUrl goes straight to the
                            // backup URI.
                            if (TextUtils.isEmpty(url)) continue;
                            final long streamId = cursor.getLong(cursor.getColumnIndex("id"));
                            final String type = cursor.getString(cursor.getColumnIndex("type"));
                            // A PLS playlist, known by its MIME type or a .pls suffix, is
                            // downloaded now and expanded into one entry per URL, each sharing the
                            // row's stream id so an error report names the database stream. A
                            // playlist that fails to download adds nothing.
                            if ("audio/x-scpls".equals(type)
                                    || url.toLowerCase(Locale.getDefault()).endsWith(".pls")) {
                                for (String u : downloadAndParsePlsOrM3u8File(url)) {
                                    RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                                    streaming.stream_id = streamId;
                                    streaming.url = u;
                                    streaming.type = type;
                                    radioStreams.add(streaming);
                                }//for()
                            } else {
                                RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                                streaming.stream_id = streamId;
                                streaming.url = url;
                                streaming.type = type;
                                radioStreams.add(streaming);
                            }//if()
                        } while (cursor.moveToNext());
                    } finally {
                        if (cursor != null) cursor.close();
                    }//try
                    return true;
                }//case

                // An episode has a single URI, kept in a list so playNextUrl can treat both player
                // types the same way.
                case PLAYER_EPISODE: {
                    Cursor cursor = getContentResolver().query(
                            SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodes.class).buildUpon().appendQueryParameter(SimpleContract.PARAM_USE_RAW_SQL, SimpleContract.TRUE_AS_STRING).build(),
                            null,
                            Strings.join(
                                    "SELECT",
                                    "podcast_episodes.*", ',', "podcasts.title", "AS", "__podcast_title",
                                    "FROM", "podcast_episodes", "INNER", "JOIN", "podcasts", "ON",
                                    "podcast_episodes.podcast_id", '=', "podcasts._id",
                                    "WHERE", "podcast_episodes._id", '=', episodeId,
                                    "LIMIT", 1)
                            , null
                            , null);
                    try {
                        // Each column read assumes the joined row exists; a missing row ends the
                        // method with false before any field is set.
                        if (cursor == null || !cursor.moveToFirst()) return false;

                        episodeTitle = cursor.getString(cursor.getColumnIndex("title"));
                        final String episodeUri = cursor.getString(cursor.getColumnIndex("uri"));
                        episodeImageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                        podcastTitle = cursor.getString(cursor.getColumnIndex("__podcast_title"));
                        episodeUris = new ArrayList<>();
                        episodeUris.add(episodeUri);
                    } finally {
                        if (cursor != null) cursor.close();
                    }//try
                    return true;
                }//case
            }//switch

            return false;
        }//RadioChannelPlayer.queryData()

        /**
         * Plays next URL. If there aren't anymore, then prepare to stop.
         *
         * @return {@code true} if play next URL successfully.
         */
        private boolean playNextUrl() {
            try {
                // Each call takes the head of the remaining list and removes it, so every error
                // advances to the next stream in item_order. Once the list is exhausted, the
                // backup URI is tried once.
                final Iterator<RadioChannelsUpdaterService.Streaming> streams = radioStreams != null ? radioStreams.iterator() : null;
                String currentUrl;
                switch (playerType) {
                    case PLAYER_RADIO: {
                        currentRadioStream = streams != null && streams.hasNext() ? streams.next() : null;
                        if (currentRadioStream != null) {
                            radioStreams.remove(currentRadioStream);
                            currentUrl = currentRadioStream.url;
                        } else {
                            // The backup URI is read only on the first exhausted attempt;
                            // backupMediaUriTried makes every later call return null, so playback
                            // ends instead of retrying the backup forever.
                            final Uri backupMediaUri = backupMediaUriTried ? null
                                    : getIntent().getParcelableExtra(EXTRA_BACKUP_MEDIA_URI);
                            backupMediaUriTried = true;
                            currentUrl = backupMediaUri != null ? backupMediaUri.toString() : null;
                        }//if()
                        break;
                    }//case

                    case PLAYER_EPISODE: {
                        if (episodeUris != null && !episodeUris.isEmpty()) {
                            currentUrl = episodeUris.get(0);
                            episodeUris.remove(0);
                        } else currentUrl = null;
                        break;
                    }//case

                    default:
                        return false;
                }//switch

                // Null or empty means nothing is left to try; callers then report the channel down
                // or end playback.
                if (TextUtils.isEmpty(currentUrl)) return false;

                // The stored resume target is cleared before the new URL starts and set again only
                // when the playing state is reached, so a stream that never plays is not resumed
                // later.
                AppSettings.setUserLastPlayingStreamId(getContext(), -1);
                AppSettings.setUserLastPlayerType(getContext(), PLAYER_UNKNOWN);
                // Backend choice: mms URLs always use MMSRadio; other URLs use ExoPlayer on Jelly
                // Bean and later, and HTTPRadio before that.
                if (currentUrl.startsWith("mms")) radio = new MMSRadio(new URI(currentUrl));
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A previous ExoPlayer from a failed stream is released first so two players
                    // never hold the audio output; a release failure is logged and playback goes
                    // on.
                    if (exoPlayer != null)
                        try {
                            exoPlayer.release();
                            exoPlayer = null;
                        } catch (Throwable t) {
                            go.e(t);
                        }//try

                    // Only a stream from the database carries a type; a backup or episode URL is
                    // passed with a null type and so never takes the HLS path.
                    makeNewExoPlayer(currentUrl, currentRadioStream != null ? currentRadioStream.type : null);
                } else radio = new HTTPRadio(new URI(currentUrl));
                // ExoPlayer reports through its own listener in makeNewExoPlayer, so only the
                // radio backends need this class set as their change listener.
                if (radio != null) {
                    radio.setRadioChangeListener(this);
                    radio.play();
                }//if()
                return true;
            } catch (Throwable t) {
                // Any failure, such as a malformed URI, shows a short toast and counts as a URL
                // that could not be started.
                go.e(t);
                ToastsService.startToShowShortToast(RadioChannelPlayerService.this.getContext(), R.string.msg__channel_not_available);
                return false;
            }//try
        }//RadioChannelPlayer.playNextUrl()

        /**
         * Builds a SimpleExoPlayer whose audio renderer applies the stored audio effects, wires
         * its states into radioStateChanged, sets the stream type, and prepares an HLS or
         * progressive source with playback on as soon as it is ready.
         */
        private void makeNewExoPlayer(@NonNull final String url, @Nullable final String type) {
            go.d("Making new ExoPlayer for: " + url + " | type=" + type);
            // The custom renderers factory lets the default audio renderers be built, then swaps
            // the first MediaCodecAudioRenderer for a subclass that owns the equalizer, bass boost
            // and virtualizer.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(getContext()) {
                        @Override
                        protected void buildAudioRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioProcessor[] audioProcessors,
                                                           Handler eventHandler, AudioRendererEventListener eventListener, int extensionRendererMode, ArrayList<Renderer> out) {
                            super.buildAudioRenderers(context, drmSessionManager, audioProcessors, eventHandler, eventListener,
                                    extensionRendererMode, out);

                            go.i("#buildAudioRenderers()");
                            // Only the first MediaCodecAudioRenderer found is removed; other
                            // renderers in the list stay.
                            MediaCodecAudioRenderer mediaCodecAudioRendererToBeRemoved = null;
                            for (Renderer r : out)
                                if (r instanceof MediaCodecAudioRenderer) {
                                    mediaCodecAudioRendererToBeRemoved = ((MediaCodecAudioRenderer) r);
                                    break;
                                }//if()

                            if (mediaCodecAudioRendererToBeRemoved != null)
                                out.remove(mediaCodecAudioRendererToBeRemoved);

                            // The subclass is built with the same DRM manager, handler, listener
                            // and processors the factory was given, so only the effect handling
                            // differs from the default renderer.
                            MediaCodecAudioRenderer mediaCodecAudioRenderer = new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT,
                                    drmSessionManager,
                                    true, eventHandler, eventListener, AudioCapabilities.getCapabilities(context), audioProcessors) {

                                private final String CLASSNAME = RadioChannelPlayer.this.CLASSNAME + "$MediaCodecAudioRenderer";

                                ////////////////////////////////////////////////////////////

                                private final boolean audioEffectsEnabled = AppSettings.Features.areAudioEffectsEnabled(getContext());
                                // Effect instances bound to the current audio session; they are
                                // replaced whenever a new session id arrives and released when the
                                // renderer is disabled.
                                private Equalizer equalizer;
                                private BassBoost bassBoost;
                                private Virtualizer virtualizer;

                                ////////////////////////////////////////////////////////////

                                @Override
                                protected void onAudioSessionId(int audioSessionId) {
                                    // The session id is stored even when effects are off, because
                                    // obtainState and getIntValue expose it to other components.
                                    super.onAudioSessionId(audioSessionId);
                                    go.i("#onAudioSessionId() >> " + audioSessionId);

                                    RadioChannelPlayer.this.audioSessionId = audioSessionId;
                                    if (!audioEffectsEnabled) return;

                                    // Effects from an earlier session are released before new ones
                                    // are made, so a session change never leaves two sets
                                    // attached.
                                    releaseAudioEffects();
                                    setupEqualizer(audioSessionId);
                                    setupBassBoost(audioSessionId);
                                    setupVirtualizer(audioSessionId);
                                }//onAudioSessionId()

                                @Override
                                protected void onDisabled() {
                                    go.i("#onDisabled()");

                                    // -1 is the value obtainState and getIntValue use for no
                                    // active session.
                                    RadioChannelPlayer.this.audioSessionId = -1;
                                    if (audioEffectsEnabled)
                                        releaseAudioEffects();

                                    super.onDisabled();
                                }//onDisabled()

                                // Uses the top priority so these effects take control of the
                                // session. Stored settings that the device rejects are logged and
                                // the effect is still enabled with its current values.
                                private void setupEqualizer(int audioSessionId) {
                                    equalizer = new Equalizer(AUDIO_EFFECTS_PRIORITY, audioSessionId);
                                    final Equalizer.Settings settings = AudioEffectsProvider.querySettings(getContext(), AudioEffectsProvider.AudioEffects.TYPE_EQUALIZER);
                                    if (settings != null)
                                        try {
                                            equalizer.setProperties(settings);
                                        } catch (Throwable t) {
                                            go.e(t);
                                        }//try
                                    equalizer.setEnabled(true);
                                }//setupEqualizer()

                                private void setupBassBoost(int audioSessionId) {
                                    bassBoost = new BassBoost(AUDIO_EFFECTS_PRIORITY, audioSessionId);
                                    final BassBoost.Settings settings = AudioEffectsProvider.querySettings(getContext(), AudioEffectsProvider.AudioEffects.TYPE_BASS_BOOST);
                                    if (settings != null)
                                        try {
                                            bassBoost.setProperties(settings);
                                        } catch (Throwable t) {
                                            go.e(t);
                                        }//try
                                    bassBoost.setEnabled(true);
                                }//setupBassBoost()

                                private void setupVirtualizer(int audioSessionId) {
                                    virtualizer = new Virtualizer(AUDIO_EFFECTS_PRIORITY, audioSessionId);
                                    final Virtualizer.Settings settings = AudioEffectsProvider.querySettings(getContext(), AudioEffectsProvider.AudioEffects.TYPE_VIRTUALIZER);
                                    if (settings != null)
                                        try {
                                            virtualizer.setProperties(settings);
                                        } catch (Throwable t) {
                                            go.e(t);
                                        }//try
                                    virtualizer.setEnabled(true);
                                }//setupVirtualizer()

                                // Skips effects that were never made; the fields keep their
                                // released instances until the next setup replaces them.
                                private void releaseAudioEffects() {
                                    for (AudioEffect e : new AudioEffect[]{equalizer, bassBoost, virtualizer})
                                        if (e != null) e.release();
                                }//releaseAudioEffects()

                            };//MediaCodecAudioRenderer
                            // Index 0 puts this renderer before the remaining audio renderers in
                            // the list the player gets.
                            out.add(0, mediaCodecAudioRenderer);
                        }//buildAudioRenderers()
                    }//new

                    , new DefaultTrackSelector());//SimpleExoPlayer

            // ExoPlayer states are mapped onto the same RadioState values the radio backends
            // report, so radioStateChanged drives both backends.
            exoPlayer.addListener(new Player.DefaultEventListener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // An error leads radioStateChanged to report the stream down and try the next
                    // URL.
                    radioStateChanged(Radio.RadioState.RADIO_STATE_ERROR);

                }//onPlayerError()

                @Override
                public void onPlayerStateChanged(boolean playWhenReady,
                                                 int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_BUFFERING:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
                            break;
                        case Player.STATE_ENDED:
                            // Ended and idle both map to stopped, which cancels the command and
                            // ends playback.
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            break;
                        case Player.STATE_IDLE:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            break;
                        case Player.STATE_READY:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_PLAYING);
                            break;
                        default:
                            break;
                    }//switch

                }//onPlayerStateChanged()
            });//exoPlayer
            // Applied right after creation; messageReceiver calls it again when the setting
            // changes.
            updateStreamType();

            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            final String userAgent = Util.getUserAgent(getContext(), getString(R.string.app_name));
            final com.google.android.exoplayer2.upstream.DataSource.Factory baseDataSourceFactory;
            // On Lollipop and later the built-in HTTP stack is used with 30000 ms connect and read
            // timeouts and cross-protocol redirects allowed; older releases use OkHttp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) baseDataSourceFactory =
                    new DefaultHttpDataSourceFactory(userAgent, null, 30000, 30000, true);
            else baseDataSourceFactory =
                    new OkHttpDataSourceFactory(new OkHttpClient(), userAgent, bandwidthMeter);
            // Wrapping the HTTP factory lets local URIs such as files or content URIs play as well
            // as network streams.
            final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), bandwidthMeter, baseDataSourceFactory);
            final MediaSource mediaSource;
            final Uri mediaUri = Uri.parse(url);
            // The type is compared case-insensitively with "HLS"; every other or missing type uses
            // the extractor source, which detects the container from the data.
            if ("HLS".equalsIgnoreCase(Strings.toString(type, true)))
                mediaSource = new HlsMediaSource(mediaUri, dataSourceFactory, null, null);
            else mediaSource = new ExtractorMediaSource(mediaUri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            // Play-when-ready is set before prepare, so audio starts as soon as the source is
            // ready without a further call.
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare(mediaSource);
        }//RadioChannelPlayer.makeNewExoPlayer()

        @NonNull
        private List<String> downloadAndParsePlsOrM3u8File(@NonNull String url) {
            // Returns the stream URLs listed in a PLS or M3U-style playlist, or an empty list when
            // the download fails or the command is cancelled before data arrives.
            final List<String> result = new ArrayList<>();

            final StringBuilder data = new StringBuilder();
            try {
                final HttpURLConnection conn = Networks.openHttpConnection(url);
                conn.connect();
                try {
                    int read;
                    int totalRead = 0;
                    byte[] buf = new byte[8192];
                    final InputStream inputStream = conn.getInputStream();
                    // Reading stops at end of stream, on cancellation, or once 10240 bytes are
                    // collected; as the check comes after each append, up to 10240 + 8191 = 18431
                    // bytes can be kept. Bytes are decoded with the platform default charset.
                    while ((read = inputStream.read(buf)) >= 0)
                        if (isInterrupted() || isFinished() || isCancelled()) break;
                        else if (read != 0) {
                            data.append(new String(buf, 0, read));
                            if ((totalRead += read) >= 10240) break;
                        }//if()
                } finally {
                    conn.disconnect();
                }//try
            } catch (Throwable t) {
                go.e(t);
                return result;
            }//try

            // Built lazily from the playlist URL the first time a relative line appears, then
            // reused for every later relative line.
            Uri baseUri = null;
            // Splitting on runs of CR and LF also drops blank lines between entries.
            for (String line : data.toString().split("[\r\n]+")) {
                line = line.trim();
                //Skip comment lines.
                if (line.startsWith("#")) continue;

                if (line.matches("^File[0-9]+=https?://.+?$"))
                    result.add(line.split("=", 2)[1]);
                else if (line.matches("https?://.+?$"))
                    result.add(line);
                else if (line.matches("[^\\\\/?%*:|\"<>=\\[\\]]+")) {
                    if (baseUri == null)
                        try {
                            baseUri = Uri.parse(url);
                            final Uri.Builder builder = new Uri.Builder()
                                    .scheme(baseUri.getScheme())
                                    .authority(baseUri.getAuthority());
                            final List<String> paths = baseUri.getPathSegments();
                            for (int i = 0; i < paths.size() - 1; i++) builder.appendPath(paths.get(i));
                            baseUri = builder.build();
                        } catch (Throwable t) {
                            Log.e("RUY_BED2569D_153", t.getMessage(), t);
                        }//try
                    // If the base could not be built, relative lines are dropped.
                    if (baseUri != null) result.add(baseUri.buildUpon().appendPath(line).build().toString());
                }//if()
            }//for()

            return result;
        }//RadioChannelPlayer.downloadAndParsePlsOrM3u8File()

        /**
         * Builds the playing notification and a paused notification for the pause button to post;
         * the playing one becomes the foreground notification only while this player is the
         * current one. Called again from fetchLogo and on metadata changes to refresh the content.
         */
        @SuppressLint("InlinedApi")
        private void startForeground(boolean showNotificationTicker) {
            // The same builder is reused for both notifications with a different tab: 2 for the
            // playing notification and 0 for the paused one.
            final MainActivity.IntentBuilder mainActivityBuilder = (MainActivity.IntentBuilder) new MainActivity.IntentBuilder(getContext()).makeRestartTask();

            //////////////////////////////////////////////////////////

            if (bmpLargeIcon.get() == null)
                bmpLargeIcon.set(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            // Read once so both layouts use the same bitmap even if fetchLogo replaces it while
            // this runs.
            final Bitmap largeIcon = bmpLargeIcon.get();
            final String notificationChannelId;
            // Creating a channel with an existing id does not duplicate it, so calling this on
            // every refresh is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_UUID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
                notificationChannelId = notificationChannel.getId();
            } else notificationChannelId = NOTIFICATION_CHANNEL_UUID;

            //////////////////////////////////////////////////////////

            final RemoteViews pauseRemoteViews = new RemoteViews("com.freeradioNigeria", R.layout.notif__service__radio_channel_player);
            // Channels show the channel and region names; episodes show the episode and podcast
            // titles.
            pauseRemoteViews.setTextViewText(R.id.text__title, playerType == PLAYER_RADIO ? channelDisplayName : episodeTitle);
            pauseRemoteViews.setTextViewText(R.id.text__subtitle, playerType == PLAYER_RADIO ? regionDisplayName : podcastTitle);
            pauseRemoteViews.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_pause);
            pauseRemoteViews.setImageViewResource(R.id.image__stop, R.drawable.ic__notif__media_stop);
            if (largeIcon != null) pauseRemoteViews.setImageViewBitmap(R.id.image__icon, largeIcon);

            // Playing notification: ongoing, so the user cannot swipe it away while audio plays.
            final NotificationCompat.Builder pauseBuilder = new NotificationCompat.Builder(getContext(), notificationChannelId)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(mainActivityBuilder.setShowTab(2).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContent(pauseRemoteViews)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__main);

            //////////////////////////////////////////////////////////

            final RemoteViews playRemoteViews = new RemoteViews("com.freeradioNigeria", R.layout.notif__service__radio_channel_player);
            playRemoteViews.setTextViewText(R.id.text__title, playerType == PLAYER_RADIO ? channelDisplayName : episodeTitle);
            playRemoteViews.setTextViewText(R.id.text__subtitle, playerType == PLAYER_RADIO ? regionDisplayName : podcastTitle);
            playRemoteViews.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_play);
            playRemoteViews.setImageViewResource(R.id.image__stop, R.drawable.ic__notif__media_stop);
            if (largeIcon != null) playRemoteViews.setImageViewBitmap(R.id.image__icon, largeIcon);

            // Paused notification: not ongoing, so it can be dismissed, and its button shows the
            // play icon.
            final NotificationCompat.Builder playBuilder = new NotificationCompat.Builder(getContext(), notificationChannelId)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContentIntent(mainActivityBuilder.setShowTab(0).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContent(playRemoteViews)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic__stat__main);

            //////////////////////////////////////////////////////////

            if (showNotificationTicker) switch (playerType) {
                case PLAYER_RADIO:
                    pauseBuilder.setTicker(TextUtils.isEmpty(radioTitle) ? channelDisplayName : radioTitle);
                    break;

                case PLAYER_EPISODE:
                    pauseBuilder.setTicker(episodeTitle);
                    break;
            }//switch

            //////////////////////////////////////////////////////////

            final Intent playIntent = new Intent(getIntent());
            // The replay intent is a copy of this player's own play intent without the stop time,
            // so resuming from the paused notification does not bring back an expired sleep timer.
            playIntent.removeExtra(EXTRA_STOP_TIME);
            playRemoteViews.setOnClickPendingIntent(R.id.image__play_pause,
                    new IntentBuilder(getContext(), playIntent)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            // Stop in the paused notification runs a canceller for notification id 1 through the
            // executor service, removing the paused notification.
            playRemoteViews.setOnClickPendingIntent(R.id.image__stop,
                    new IntentExecutorService.IntentBuilder(getContext(), UUID.randomUUID())
                            .setTargetIntent(NotifService.IntentBuilder.newCanceller(getContext(), 1)
                                    .build(), IntentExecutorService.IntentType.SERVICE)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            // Pause runs stopPlayer first, then handleCommand sends the post intent that posts the
            // paused notification with id 1; in this order the stopForeground in stopPlayer does
            // not remove the paused notification just shown.
            pauseRemoteViews.setOnClickPendingIntent(R.id.image__play_pause,
                    IntentBuilder.newPauser(getContext())
                            .addPostPendingIntents(NotifService.IntentBuilder
                                    .newNotifier(getContext(), playBuilder.build(), 1)
                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            // Stop while playing sends the pause command through the executor service with no post
            // intent, so no paused notification follows.
            pauseRemoteViews.setOnClickPendingIntent(R.id.image__stop,
                    new IntentExecutorService.IntentBuilder(getContext(), UUID.randomUUID())
                            .setTargetIntent(IntentBuilder.newPauser(getContext()).build(),
                                    IntentExecutorService.IntentType.SERVICE)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            // Id 1 is shared with the paused notification and with its canceller, so it replaces
            // the notification rather than stacking a second one. Only the service's current player
            // goes foreground, not one that was stopped or replaced while winding down.
            synchronized (RadioChannelPlayerService.this) {
                if (RadioChannelPlayerService.this.radioChannelPlayer == this)
                    RadioChannelPlayerService.this.startForeground(1, pauseBuilder.build());
            }//synchronized
        }//RadioChannelPlayer.startForeground()

        /**
         * Loads the channel logo or episode image at the notification icon size and, once decoded,
         * rebuilds the notification with it. Does nothing when the row has no image URI.
         */
        private void fetchLogo() {
            final String imageUri = playerType == PLAYER_RADIO ? channelImageUri : episodeImageUri;
            if (TextUtils.isEmpty(imageUri)) return;

            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(imageUri))
                    .setResizeOptions(new ResizeOptions(
                            getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size)
                            , getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size)))
                    .build();
            // The data source is kept in a field so run's finally block can close it if the player
            // ends before a result arrives.
            frescoDataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
            frescoDataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(@Nullable Bitmap bmp) {
                    try {
                        // A result arriving after the player finished is ignored, so no
                        // notification is posted for a player that has stopped.
                        if (isFinished() || bmp == null) return;
                        // The bitmap is copied because the pipeline owns the one handed to this
                        // callback and may free it once the data source is closed.
                        bmpLargeIcon.set(bmp.copy(Bitmap.Config.ARGB_8888, false));
                        startForeground(false);
                    } finally {
                        // Closed in finally so the source is released whether or not the bitmap
                        // was used.
                        frescoDataSource.close();
                    }//try
                }//onNewResultImpl()

                @Override
                protected void onFailureImpl(DataSource dataSource) {
                    // Failure keeps the launcher icon set in startForeground.
                    if (dataSource != null) dataSource.close();
                }//onFailureImpl()
            }, CallerThreadExecutor.getInstance());

        }//RadioChannelPlayer.fetchLogo()

        @Override
        public void radioMetadataChanged(IcyMetadata metadata) {
            // Only a changed stream title triggers a refresh, since each change rebuilds the
            // notification and restarts both widget updaters.
            if (!TextUtils.equals(radioTitle, metadata.radioTitle)) {
                radioTitle = metadata.radioTitle;

                startForeground(false);
                notifyPlayerStateChanged();
                updateAllRadioChannelPlayerAppWidgets();
                updateAllPodcastEpisodePlayerAppWidgets();
            }//if()
        }//RadioChannelPlayer.radioMetadataChanged()

        @Override
        public void radioStateChanged(Radio.RadioState state) {
            // Repeated reports of the same state are ignored, so the side effects below run once
            // per transition.
            if (radioState == state) return;

            radioState = state;
            updateAllRadioChannelPlayerAppWidgets();
            updateAllPodcastEpisodePlayerAppWidgets();
            notifyPlayerStateChanged();

            // State transitions keep the listening counter, the resume settings and the
            // connectivity receiver in step: playing starts the counter and stores the stream to
            // resume; stopped and error pause it and, with a network present, clear the resume
            // target.
            switch (radioState) {
                case RADIO_STATE_BUFFERING:
                case RADIO_STATE_CONNECTING:
                    runtimeCounter.pause();
                    break;

                case RADIO_STATE_PLAYING:
                    runtimeCounter.resume();

                    // The flag is set only when the update changed at least one row, so a failed
                    // update is tried again on the next playing state.
                    if (!alreadyUpdatedLastPlayed) switch (playerType) {
                        case RadioChannelPlayerService.PLAYER_RADIO: {
                            final ContentValues values = new ContentValues();
                            values.put("last_played", System.currentTimeMillis());
                            alreadyUpdatedLastPlayed = getContentResolver().update(SimpleContract
                                            .getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class)
                                    , values, Strings.join("channel_id", '=', channelId), null) > 0;
                            break;
                        }//case

                        case RadioChannelPlayerService.PLAYER_EPISODE: {
                            final ContentValues values = new ContentValues();
                            values.put("last_played", System.currentTimeMillis());

                            alreadyUpdatedLastPlayed = getContentResolver().update(SimpleContract
                                            .getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodes.class, episodeId)
                                    , values, null, null) > 0;
                            break;
                        }//case
                    }//switch

                    if (!alreadyIncrementedUserChannelPlayedCount) {
                        // The count is the value returned by the increment minus one. Example: a
                        // return of 5 gives 4 and opens the rating dialog; a return of 6 gives 5
                        // and sends the full features reminder broadcast when not all features are
                        // enabled. Each player instance increments once.
                        final int count = AppSettings.incrementUserChannelPlayedCount(getContext()) - 1;
                        alreadyIncrementedUserChannelPlayedCount = true;

                        if (count == 4) MainActivity.showRatingDialog(getContext());

                        if (count == 5 && !AppSettings.Features.areAllFeaturesEnabled(getContext()))
                            Gi3.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.SHOW_FULL_FEATURES_REMINDER");
                    }//if()

                    // Stored so ACTION_RESUME_LAST_PLAY can start the same channel or episode
                    // again.
                    AppSettings.setUserLastPlayerType(getContext(), playerType);
                    switch (playerType) {
                        case PLAYER_RADIO:
                            AppSettings.setUserLastPlayingStreamId(getContext(), channelId);
                            break;
                        case PLAYER_EPISODE:
                            AppSettings.setUserLastPlayingStreamId(getContext(), episodeId);
                            break;
                    }//switch()

                    // Enabled while something is playing; onDestroy disables it again when no
                    // stream is stored to resume.
                    getPackageManager().setComponentEnabledSetting(
                            new ComponentName(getContext(), NetworkConnectivityReceiver.class),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
                    break;//case

                case RADIO_STATE_STOPPED:
                    runtimeCounter.pause();

                    // Without a network, or when the stop came from a cancel, the resume target is
                    // kept, so a stop caused by lost connectivity or by a call can still be
                    // resumed.
                    if (Networks.isNetworkAvailable(getContext()) && !isCancelled()) {
                        AppSettings.setUserLastPlayingStreamId(getContext(), -1);
                        AppSettings.setUserLastPlayerType(getContext(), PLAYER_UNKNOWN);
                    }//if()
                    // The stream or episode has ended: the command is cancelled so the run loop
                    // exits and the player leaves the foreground.
                    cancel();
                    break;//case

                case RADIO_STATE_ERROR:
                    runtimeCounter.pause();

                    if (Networks.isNetworkAvailable(getContext())) {
                        AppSettings.setUserLastPlayingStreamId(getContext(), -1);
                        AppSettings.setUserLastPlayerType(getContext(), PLAYER_UNKNOWN);
                    }//if()

                    // Only streams from the database are reported down; a failing backup or
                    // episode URL has no stream record.
                    if (currentRadioStream != null)
                        RadioWebService.IntentBuilder.newRadioChannelDownReporter(
                                getContext(), channelId, currentRadioStream.stream_id).start();
                    // The next URL is started from the listener's thread while run keeps waiting.
                    // With no URL left the channel is reported down, the state is broadcast and
                    // the command is cancelled, which ends run's loop.
                    if (!playNextUrl()) {
                        MainActivity.reportRadioChannelDown(getContext(), null);
                        notifyPlayerStateChanged();
                        cancel();
                    }//if()
                    break;//case
            }//switch()
        }//RadioChannelPlayer.radioStateChanged()

        /**
         * Snapshot of the player for other components, keyed by the EXTRA_ constants. The stop
         * time is 0 when none is set, and the logo URI is left out when the row had none.
         */
        @NonNull
        public Bundle obtainState() {
            final Bundle state = new Bundle();
            state.putInt(EXTRA_PLAYER_TYPE, playerType);
            state.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            state.putCharSequence(EXTRA_CHANNEL_DISPLAY_NAME, channelDisplayName);
            state.putLong(EXTRA_CHANNEL_ID, channelId);
            state.putLong(EXTRA_EPISODE_ID, episodeId);
            state.putCharSequence(EXTRA_RADIO_TITLE, radioTitle);
            state.putSerializable(EXTRA_RADIO_STATE, radioState);
            state.putLong(EXTRA_STOP_TIME, getIntent().getLongExtra(EXTRA_STOP_TIME, 0));
            switch (playerType) {
                case PLAYER_RADIO:
                    if (!TextUtils.isEmpty(channelImageUri))
                        state.putParcelable(EXTRA_LOGO_URI, Uri.parse(channelImageUri));
                    break;

                case PLAYER_EPISODE:
                    if (!TextUtils.isEmpty(episodeImageUri))
                        state.putParcelable(EXTRA_LOGO_URI, Uri.parse(episodeImageUri));
                    break;
            }//switch()

            return state;
        }//RadioChannelPlayer#obtainState()

        /**
         * Returns -1 until the renderer reports a session and after it is disabled.
         */
        public int getAudioSessionId() {
            return audioSessionId;
        }//RadioChannelPlayer.getAudioSessionId()

        /**
         * Sends a fresh state snapshot with what MSG_PLAYER_STATE_CHANGE through sendMsg.
         */
        public void notifyPlayerStateChanged() {
            Message msg = Message.obtain(null, MSG_PLAYER_STATE_CHANGE);
            msg.setData(obtainState());
            sendMsg(msg);
        }//RadioChannelPlayer.notifyPlayerStateChanged()

        /**
         * Reads the field into a local once, so a concurrent replacement of the player during
         * playNextUrl cannot change it between the null check and the call.
         */
        private void updateStreamType() {
            final SimpleExoPlayer exoPlayer = RadioChannelPlayer.this.exoPlayer;
            // Only the AudioManager music value takes the first branch; every other stored value,
            // including unknown ones, falls to the default mapping.
            switch (AppSettings.Player.getStreamType(getContext())) {
                case AudioManager.STREAM_MUSIC:
                    if (exoPlayer != null)
                        exoPlayer.setAudioStreamType(C.STREAM_TYPE_MUSIC);
                    break;

                default:
                    if (exoPlayer != null)
                        exoPlayer.setAudioStreamType(C.STREAM_TYPE_RING);
            }//switch
        }//RadioChannelPlayer.updateStreamType()

    }//RadioChannelPlayer

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================

    @Override
    protected Bundle getBundleValue(@NonNull String id) {
        // Answers ID_PLAYER_STATE with the live player's state, or null when no player exists or
        // it has finished; other ids go to the superclass.
        Bundle bundle;
        if (ID_PLAYER_STATE.equals(id)) {
            final RadioChannelPlayer radioChannelPlayer = this.radioChannelPlayer;
            bundle = radioChannelPlayer != null && !radioChannelPlayer.isFinished()
                    ? radioChannelPlayer.obtainState()
                    : null;
        } else bundle = super.getBundleValue(id);
        return bundle;
    }//getBundleValue()

    @Override
    protected int getIntValue(@NonNull String id) {
        // Answers ID_AUDIO_SESSION_ID with the live player's session id, or -1 when no player
        // exists or it has finished.
        int integer;
        if (ID_AUDIO_SESSION_ID.equals(id)) {
            final RadioChannelPlayer radioChannelPlayer = this.radioChannelPlayer;
            integer = radioChannelPlayer != null && !radioChannelPlayer.isFinished()
                    ? radioChannelPlayer.getAudioSessionId()
                    : -1;
        } else integer = super.getIntValue(id);
        return integer;
    }//getIntValue()

    /**
     * Returns true for the four known actions, even when they do nothing, so onStartCommand treats
     * the service as not sticky; any other action returns false.
     */
    private boolean handleCommand(Intent intent, int flags, int startId) {
        AppSettings.setUserLastAppUseNowAndUpdateReminder(this);

        final String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // During a call a play command is dropped silently but still counts as handled.
            if (!isOkToStartPlayer()) return true;

            final Bundle playerState = getBundleValue(ID_PLAYER_STATE);
            // A play request for the channel or episode that is already loaded is ignored, so
            // tapping the same channel twice does not restart the stream. Example: channel 42
            // playing and a new intent for 42 returns here; an intent for 43 goes on to stop and
            // restart.
            if (playerState != null) {
                long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
                if (channelId != -1) {
                    if (channelId == playerState.getLong(EXTRA_CHANNEL_ID, -1))
                        return true;
                } else {
                    long episodeId = intent.getLongExtra(EXTRA_EPISODE_ID, -1);
                    if (episodeId != -1 && episodeId == playerState.getLong(EXTRA_EPISODE_ID, -1))
                        return true;
                }//if()
            }//if()

            // Stopping first clears the future, so startPlayer's guard lets the new player start.
            stopPlayer();
            startPlayer(intent);
            return true;
        }//if()

        if (ACTION_PAUSE.equals(action)) {
            stopPlayer();
            // Post intents run only after the player is stopped, so anything they post, such as
            // the paused notification, appears after stopForeground.
            IntentBuilder.sendPostPendingIntents(intent);
            return true;
        }//if()

        if (ACTION_UPDATE_STOP_TIME.equals(action)) {
            final RadioChannelPlayer radioChannelPlayer = this.radioChannelPlayer;
            if (radioChannelPlayer != null) {
                final long stopTime = intent.getLongExtra(EXTRA_STOP_TIME, 0);
                // A stop time in the past, or the default 0, removes the extra, turning the timer
                // off because the run loop then reads Long.MAX_VALUE.
                if (stopTime >= System.currentTimeMillis())
                    radioChannelPlayer.getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
                else radioChannelPlayer.getIntent().removeExtra(EXTRA_STOP_TIME);
                radioChannelPlayer.notifyPlayerStateChanged();
            }//if()
            return true;
        }//if()

        // Restarts the stored channel or episode by sending a new play intent, which goes back
        // through onStartCommand and handleCommand; nothing happens when no stream was stored.
        if (ACTION_RESUME_LAST_PLAY.equals(action)) {
            if (!isOkToStartPlayer()) return true;

            switch (AppSettings.getUserLastPlayerType(this)) {
                case RadioChannelPlayerService.PLAYER_RADIO: {
                    final long channelId = AppSettings.getUserLastPlayingStreamId(this);
                    if (channelId != -1)
                        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(this, channelId).start();
                    break;
                }//case

                case RadioChannelPlayerService.PLAYER_EPISODE: {
                    final long episodeId = AppSettings.getUserLastPlayingStreamId(this);
                    if (episodeId != -1)
                        RadioChannelPlayerService.IntentBuilder.newEpisodePlayer(this, episodeId).start();
                    break;
                }//case
            }//switch

            return true;
        }//if()

        return false;
    }//handleCommand()

    private boolean isOkToStartPlayer() {
        boolean result;
        // Without READ_PHONE_STATE the call state cannot be read, so playback is allowed; with it,
        // playback starts only when no call is ringing or active.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            go.i("#isOkToStartPlayer() >> READ_PHONE_STATE permission is not granted");
            result = true;//Let the player execute.
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            go.i("#isOkToStartPlayer() >> " + result);
        }//if()
        return result;
    }//isOkToStartPlayer()

    private void setupPhoneStateListeners() {
        // Both permissions are needed; if either is missing no listener or receiver is registered
        // at all, and calls do not stop playback.
        for (String permission : new String[]{
                Manifest.permission.READ_PHONE_STATE
                , Manifest.permission.PROCESS_OUTGOING_CALLS})
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                go.i("#setupPhoneStateListeners() >> permission is not granted: " + permission);
                return;
            }//if()

        if (phoneStateListener == null) {
            // Shared by the call state listener and the outgoing call receiver. A second call
            // within 100 ms is ignored, since one call can fire both sources.
            final Runnable finishTask = new Runnable() {
                final long MIN_CALL_PERIOD = 100;
                long lastCalled;

                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastCalled < MIN_CALL_PERIOD) return;
                    lastCalled = System.currentTimeMillis();

                    final RadioChannelPlayer radioChannelPlayer = RadioChannelPlayerService.this.radioChannelPlayer;
                    if (radioChannelPlayer == null || radioChannelPlayer.isFinished()) return;

                    // The stream is read from the live player before stopping it, so it can be
                    // stored again afterwards.
                    long lastStreamId = -1;
                    int lastPlayerType = PLAYER_UNKNOWN;
                    Bundle state = radioChannelPlayer != null ? radioChannelPlayer.obtainState() : null;
                    if (state != null) {
                        lastPlayerType = state.getInt(EXTRA_PLAYER_TYPE, PLAYER_UNKNOWN);
                        switch (lastPlayerType) {
                            case RadioChannelPlayerService.PLAYER_RADIO:
                                lastStreamId = state.getLong(EXTRA_CHANNEL_ID, -1);
                                break;

                            case RadioChannelPlayerService.PLAYER_EPISODE:
                                lastStreamId = state.getLong(EXTRA_EPISODE_ID, -1);
                                break;
                        }//switch
                    }//if()

                    // stopPlayer clears the resume settings, so the stream id and type are written
                    // after it; in this order the stream can be resumed once the call ends.
                    stopPlayer();
                    AppSettings.setUserLastPlayingStreamId(getContext(), lastStreamId);
                    AppSettings.setUserLastPlayerType(getContext(), lastPlayerType);
                }//run()
            };//finish task

            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);

                    go.d("#onCallStateChanged() >> state=" + state + " incomingNumber=" + incomingNumber);

                    // Ringing and off-hook both stop playback; the idle state does nothing here.
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            finishTask.run();
                            break;
                    }//switch()

                }//onCallStateChanged()
            };//phoneStateListener
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            outgoingCallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    go.d("#setupPhoneStateListeners() >> received broadcast: " + intent);

                    final String what = intent.getAction();
                    if (Intent.ACTION_NEW_OUTGOING_CALL.equals(what))
                        finishTask.run();
                }//onReceive()
            };//outgoingCallReceiver
            // Registered on the service context, so releasePhoneStateListeners must unregister it
            // before the service is destroyed.
            registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        }//if
    }//setupPhoneStateListeners()

    /**
     * Undoes setupPhoneStateListeners; the null checks make it a no-op when the permissions were
     * missing and nothing was registered.
     */
    private void releasePhoneStateListeners() {
        if (phoneStateListener != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }//if()

        if (outgoingCallReceiver != null) {
            unregisterReceiver(outgoingCallReceiver);
            outgoingCallReceiver = null;
        }//if()
    }//releasePhoneStateListeners()

    /**
     * Synchronized with stopPlayer and with the foreground checks in the player. A request made
     * while an earlier future is still running is dropped, which is why handleCommand calls
     * stopPlayer first.
     */
    private synchronized void startPlayer(@NonNull Intent intent) {
        if (radioChannelPlayerFuture == null || radioChannelPlayerFuture.isDone()) {
            radioChannelPlayer = new RadioChannelPlayer(intent);
            radioChannelPlayerFuture = submitCommand(radioChannelPlayer);
        }//if
    }//startPlayer()

    /**
     * Cancels the current player and leaves the foreground; the player's own finally block
     * finishes its cleanup on its thread.
     */
    private synchronized void stopPlayer() {
        if (radioChannelPlayerFuture == null) return;

        // cancel(true) interrupts the worker thread if the command is running, ending the sleep in
        // run's wait loop.
        radioChannelPlayerFuture.cancel(true);//It is unreliable.

        if (radioChannelPlayer != null) radioChannelPlayer.cancel();

        // A cancelled future reports done at once, so the references are dropped while the player
        // may still be winding down. It no longer owns the foreground: the service leaves it here,
        // before a new player or the paused notification takes notification id 1.
        if (radioChannelPlayerFuture.isDone()) {
            radioChannelPlayerFuture = null;
            radioChannelPlayer = null;
        }//if
        stopForeground(true);

        // Every stop clears the resume target; callers that want the stream kept, such as
        // finishTask, write it again after this call.
        AppSettings.setUserLastPlayingStreamId(this, -1);
        AppSettings.setUserLastPlayerType(this, PLAYER_UNKNOWN);
    }//stopPlayer()

}//RadioChannelPlayerService
