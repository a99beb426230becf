/*
 * Shows a compact player panel for one radio channel. The channel's name, logo and favorite mark
 * come from a ViewModel-held cursor that is queried by the channel id in the fragment arguments.
 * Play state, status text and stop time come from the bound RadioChannelPlayerService: its event
 * listener posts state bundles to the main thread, where a new channel id rewrites the arguments
 * and reruns the query before updateUi redraws the controls. Clicks become a pause intent or a
 * play broadcast, a favorite toggle sent as a batched provider update, or a stop-time cancel or
 * TimePickerDialog whose answer comes back through fad7Messenger. While started, a Handler
 * subclass polls the music stream volume into the seek bar, and the seek bar writes user changes
 * back.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.App;
import app.R;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mosteknoloji.radiostreams.core.radio.Radio;

import dik.arch.AcuVm;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;
import bratania.android.wls.ToastsService;
import bratania.android.wls.WakeLockService;

/**
 * Implements ServiceConnection so the fragment itself is passed to bindService and unbindService,
 * and MessengerProvider so any Fad7 dialog it registers with gets the same Messenger.
 */
public final class BottomRadioChannelPlayerFragment extends BaseFragment implements ServiceConnection,
        MessengerProvider<Fad7> {

    /**
     * Prefixes the argument keys with the class name so they don't clash with extras of other
     * classes.
     */
    private static final String CLASSNAME = BottomRadioChannelPlayerFragment.class.getName();

    /**
     * Holds the channel shown; it is read with -1 as the default and overwritten when the player
     * reports a different channel.
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_CHANNEL_ID = CLASSNAME + ".CHANNEL_ID";

    /**
     * Read with true as the default in onCreateOptionsMenu, so the search action stays unless this
     * is set to false.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_SHOW_SEARCH_MENU_ITEM = CLASSNAME + ".SHOW_SEARCH_MENU_ITEM";

    private static final String UUID = "_2dcc84aa_d2ab_415a_ae4f_657c18d3d86b";

    /**
     * Matched in onActivityResult to pick up the channel chosen through external search.
     */
    private static final int REQ__PICK_RADIO_CHANNEL_TO_PLAY = 0;

    /**
     * Given to TimePickerDialog and matched in the fad7Messenger handler to tell its reply apart.
     */
    private static final int TASK_PICK_STOP_TIME = 0;

    /**
     * The region's display_name is aliased to this so it doesn't shadow the channel's own
     * display_name column in the joined row.
     */
    private static final String COLUMN_REGION_DISPLAY_NAME = UUID + "__region_display_name";

    /**
     * ViewModel whose constructor points its cursor at the radio channels content URI, with a
     * query parameter set to SimpleContract.TRUE_AS_STRING; runNewChannelModelQuery later supplies
     * the SQL.
     */
    protected static final class ChannelModel extends AcuVm {

        public ChannelModel(@NonNull Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class, RadioChannelsProvider
                                                   .RadioChannels.class)
                                     .buildUpon()
                                     .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                                     .build(),
                             null, null, null, null);
        }

    }

    private final Go go = App.newGo("BottomRadioChannelPlayerFragment");

    /**
     * Bound to the looper of the thread that constructs the fragment; updatePlayerState posts to
     * it so the view work moves off the binder thread.
     */
    private final Handler uiHandler = new Handler();

    private ChannelModel channelModel;

    /**
     * The cursor most recently delivered by channelModel, closed when the next one arrives; the
     * favorite click reads it again to get the current value.
     */
    private Cursor cursorChannelData;
    private SimpleDraweeView imageThumbnail;
    private ImageView imageMediaPlayPause;
    private ImageView imageFavorite;
    private ImageView imageStopTime;
    private TextView textRadioChannelDisplayName;
    private TextView textStatus;
    private TextView textStopTime;
    private SeekBar seekBarVolume;
    /**
     * Resolved in onViewCreated, with white when the attribute is missing, and used as the tint
     * while the channel is a favorite.
     */
    private int favoriteImageFilterColor;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private IWakeLockService radioChannelPlayerService;
    /**
     * Starts idle, so the first updateUi shows the play icon and hides the stop-time controls; the
     * play/pause click acts on this value.
     */
    private int radioChannelPlayerServiceState = WakeLockService.SERVICE_STATE_IDLE;

    /**
     * Receives replies from dialogs that were given this fragment as a messenger provider; only
     * the positive answer for TASK_PICK_STOP_TIME acts.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(@NonNull Fad7 fad7, int taskId, @NonNull Message msg) {
            super.handleMessage(fad7, taskId, msg);
            switch (taskId) {
                case TASK_PICK_STOP_TIME:
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE:
                            final long stopTime = fad7.getLongValue(TimePickerDialog.ID_VALUE_TIME_IN_MILLIS);
                            // The picked time is in epoch millis and is sent only when it lies
                            // ahead, e.g. a time one minute from now updates the service, while an
                            // earlier time only shows a toast.
                            if (stopTime > System.currentTimeMillis())
                                RadioChannelPlayerService.IntentBuilder
                                        .newStopTimeUpdater(getContext(), stopTime)
                                        .start();
                            else
                                ToastsService.toastShort(getContext(),
                                                         R.string.msg__pick_a_time_in_future);
                            break;
                    }
                    break;
            }
        }
    });

    /**
     * Registered with the service in onServiceConnected and removed in onServiceDisconnected or
     * onDestroy.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener =
            new IWakeLockServiceEventListener.Stub() {

                @Override
                public void onStateChanged(int newState) throws RemoteException {
                    // Events are dropped unless the fragment is resumed, so a change that arrives
                    // while it is paused shows only when a later event comes.
                    if (!isAdded() || isRemoving() || !isResumed() || isDetached())
                        return;

                    radioChannelPlayerServiceState = newState;
                    // Pulls the whole player state from the service, because this callback carries
                    // only the state number.
                    final Bundle state = radioChannelPlayerService.getBundleValue("PLAYER_STATE");
                    updatePlayerState(state);
                }

                @Override
                public void onMessage(Message msg) throws RemoteException {
                    if (!isAdded() || isRemoving() || !isResumed() || isDetached())
                        return;

                    // A message event doesn't carry the service state, so the cached value is
                    // refreshed here, falling back to idle when unbound.
                    radioChannelPlayerServiceState = radioChannelPlayerService != null ?
                            radioChannelPlayerService.getServiceState() : WakeLockService.SERVICE_STATE_IDLE;

                    // Only player-state changes redraw; any other message just refreshes the
                    // cached state.
                    switch (msg.what) {
                        case RadioChannelPlayerService.MSG_PLAYER_STATE_CHANGE:
                            updatePlayerState(msg.getData());
                            break;
                        default:
                            break;
                    }
                }

                private void updatePlayerState(@Nullable final Bundle data) {
                    // Binder callbacks run on a binder thread, so the work is posted to the
                    // main-thread handler before any view is touched. The service state goes with
                    // it, so a later event (the player ending) doesn't hide this one's state.
                    final int serviceState = radioChannelPlayerServiceState;
                    uiHandler.post(() -> {
                        // Restores the state captured when the event came, so updateUi reads the
                        // state that matches this bundle.
                        radioChannelPlayerServiceState = serviceState;
                        final long curPlayerChannelId = data != null
                                ? data.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) : -1L;
                        // A player channel that differs from the arguments replaces it and
                        // requeries, so the name and logo follow what is playing, e.g. arguments
                        // holding 5 with the player reporting 9 store 9 and run a new query.
                        if (curPlayerChannelId != -1L) {
                            long curFragChannelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1L);
                            if (curFragChannelId != curPlayerChannelId) {
                                getArguments().putLong(EXTRA_CHANNEL_ID, curPlayerChannelId);
                                runNewChannelModelQuery();
                            }
                        }

                        updateUi(data);
                    });
                }

            };

    /**
     * One listener serves the play/pause, favorite and stop-time views, told apart by id; the
     * channel id is read on each click so it follows player-driven changes.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final long channelId = getArguments().getLong(EXTRA_CHANNEL_ID, -1L);
            switch (v.getId()) {
                case R.id.image__media_play_pause:
                    // When working the click pauses through a service intent, when idle it asks
                    // for playback by a broadcast carrying the channel id, and any other state
                    // does nothing.
                    switch (radioChannelPlayerServiceState) {
                        case WakeLockService.SERVICE_STATE_WORKING:
                            RadioChannelPlayerService.IntentBuilder.newPauser(getContext()).start();
                            break;
                        case WakeLockService.SERVICE_STATE_IDLE:
                            Gi3.sendBroadcast(getContext(),
                                              new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                                      .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.image__favorite:
                    // The new value is the opposite of the stored one: 1 becomes 0, anything else
                    // becomes 1, and with no row it is 1.
                    final int favValue;
                    if (cursorChannelData != null && cursorChannelData.moveToFirst()) {
                        final int indexFavorite = cursorChannelData.getColumnIndex("favorite");
                        final int fav = cursorChannelData.getInt(indexFavorite);
                        favValue = fav == 1 ? 0 : 1;
                    } else
                        favValue = 1;

                    final Uri radioChannelsUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                                               RadioChannelsProvider.RadioChannels.class);
                    // Builds an update of favorite for rows whose channel_id equals the id, run as
                    // a single batched operation on the provider's authority.
                    final ContentProviderOperation cpo =
                            CPOBuilder.newUpdate(radioChannelsUri,
                                      Strings.join("channel_id", '=', channelId))
                                    .withValue("favorite",
                                               favValue)
                                    .build();
                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, radioChannelsUri.getAuthority())
                            .addOperations(cpo)
                            .start();
                    break;
                case R.id.image__stop_time:
                    // If the media is playing and there's a stop-media time, allow user to cancel it.
                    // Otherwise, allow user to set a stop-media time.
                    Bundle radioPlayerServiceState;
                    long nextStopTime;
                    // The service call is wrapped so a failed or missing binder leads to the
                    // picker with a stop time of 0 rather than an exception.
                    try {
                        radioPlayerServiceState = radioChannelPlayerService != null ?
                                radioChannelPlayerService.getBundleValue("PLAYER_STATE") : null;
                    } catch (Throwable t) {
                        radioPlayerServiceState = null;
                        go.e(t);
                    }
                    nextStopTime = radioPlayerServiceState != null
                            ? radioPlayerServiceState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0)
                            : 0;

                    // Sending 0 as the new stop time clears it; the picker registers this
                    // fragment, so its answer reaches fad7Messenger under TASK_PICK_STOP_TIME.
                    if (nextStopTime > System.currentTimeMillis())
                        RadioChannelPlayerService.IntentBuilder.newStopTimeUpdater(getContext(), 0L).start();
                    else
                        new TimePickerDialog()
                                .setTitle(R.string.text__set_stop_time)
                                .setTaskId(TASK_PICK_STOP_TIME)
                                .addMessengerProviders(BottomRadioChannelPlayerFragment.this)
                                .show(getFragmentManager());
                    break;
            }
        }
    };

    /**
     * Writes only user-driven changes, so the poller's setProgress calls don't feed back into
     * setStreamVolume.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarVolumnOnSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                private AudioManager audioManager;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioManager == null)
                            audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                        // Progress maps straight to a volume index, because the poller sets the
                        // bar's max to the stream's max volume.
                        audioManager.setStreamVolume(VolumeIndicatorUpdater.AUDIO_STREAM, progress,
                                                     AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

    /**
     * Created in onActivityCreated for the seek bar; started in onStart and onResume, stopped in
     * onStop and onDestroy.
     */
    private VolumeIndicatorUpdater volumeIndicatorUpdater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The fragment needs an arguments bundle: the query, click and menu code call
        // getArguments() with no null check.
        channelModel = ViewModelProviders.of(this).get(ChannelModel.class);
        runNewChannelModelQuery();
        // Each cursor the model delivers replaces the held one and fills in the name, favorite
        // tint and logo.
        channelModel.cursor.observe(this, this::changeCursorChannelData);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here because the fragment manager adds the returned view.
        final View contentView = inflater.inflate(R.layout.fragment__bottom_radio_channel_player, container, false);

        imageThumbnail = Views.findById(contentView, R.id.image__radio_channel_thumbnail);
        imageMediaPlayPause = Views.findById(contentView, R.id.image__media_play_pause);
        imageFavorite = Views.findById(contentView, R.id.image__favorite);
        imageStopTime = Views.findById(contentView, R.id.image__stop_time);
        textRadioChannelDisplayName = Views.findById(contentView, R.id.text__radio_channel__display_name);
        textStatus = Views.findById(contentView, R.id.text__status);
        textStopTime = Views.findById(contentView, R.id.text__stop_time);
        seekBarVolume = Views.findById(contentView, R.id.seekbar__volume);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBarVolume.setOnSeekBarChangeListener(seekBarVolumnOnSeekBarChangeListener);

        // Play/pause and favorite are found by id on the view, stop time uses the held field, and
        // all three share one listener.
        for (int i : new int[]{R.id.image__media_play_pause, R.id.image__favorite})
            view.findViewById(i).setOnClickListener(commandViewsOnClickListener);
        imageStopTime.setOnClickListener(commandViewsOnClickListener);

        favoriteImageFilterColor = Ru.getAttrColor(getContext(), R.attr.colorAccent, Color.WHITE);

        // Draws the controls for the current cached state before the service reports; with the
        // initial idle state this shows play and hides the stop-time controls.
        updateUi(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items are inflated only while getUserVisibleHint() is true; otherwise the fragment adds
        // nothing to the menu.
        if (getUserVisibleHint()) {
            inflater.inflate(R.menu.fragment__bottom_radio_channel_player, menu);

            if (!getArguments().getBoolean(EXTRA_SHOW_SEARCH_MENU_ITEM, true))
                menu.removeItem(R.id.fragment__bottom_radio_channel_player__action__external_search);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.fragment__bottom_radio_channel_player__action__external_search:
                // The picked channel comes back to onActivityResult with
                // REQ__PICK_RADIO_CHANNEL_TO_PLAY.
                RadioChannelsFragment.startActivityForExternalSearch(getContext(), null, BottomRadioChannelPlayerFragment.this,
                                               REQ__PICK_RADIO_CHANNEL_TO_PLAY);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Auto-create starts the service if needed; the listener is registered once
        // onServiceConnected runs, and the binding ends in onDestroy.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
                                 BottomRadioChannelPlayerFragment.this, Context.BIND_AUTO_CREATE);

        // A repeated call stops the previous poller before replacing it, so two update loops never
        // run against the seek bar.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();
        volumeIndicatorUpdater = new VolumeIndicatorUpdater(seekBarVolume);
        volumeIndicatorUpdater.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ__PICK_RADIO_CHANNEL_TO_PLAY:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The result URI ends with the channel id, which ContentUris.parseId
                        // extracts and broadcasts just like the idle play click.
                        Gi3.sendBroadcast(getContext(),
                                          new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                                  .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                            ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // start() does nothing when already started, so the calls from both onStart and onResume
        // don't double the polling.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Polling ends while the fragment is not visible and resumes in onStart.
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();
    }

    @Override
    public void onDestroy() {
        if (volumeIndicatorUpdater != null)
            volumeIndicatorUpdater.stop();

        // The service keeps the listener, and with it this fragment, until it is unregistered.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);
            }
        }

        // unbindService throws when the connection is not registered, so a failure is caught
        // rather than cutting onDestroy short.
        try {
            getContext().unbindService(BottomRadioChannelPlayerFragment.this);
        } catch (Throwable t) {
            go.e(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface gives the local object for an in-process service or a proxy otherwise; if
        // registration fails, no player events would arrive, so a toast shows and the activity
        // finishes.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(service);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
            ToastsService.startToShowShortToast(getContext(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes clicks and message events see no service; the binding itself
        // stays, and Android calls onServiceConnected again if the service comes back.
        if (radioChannelPlayerService != null) {
            try {
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
            } catch (RemoteException e) {
                go.e(e);
            }
            radioChannelPlayerService = null;
        }
    }

    private void runNewChannelModelQuery() {
        // Joins the channel row with its region, reading the channel id from the arguments at each
        // call so a changed id takes effect on the next query.
        channelModel.cursor.setParams(
                null,
                Strings.join("SELECT", "radio_channels.*", ',', "regions.display_name", "AS", COLUMN_REGION_DISPLAY_NAME,
                     "FROM", "radio_channels",
                     "INNER", "JOIN", "regions",
                     "ON", "radio_channels.channel_id", '=', getArguments().getLong(EXTRA_CHANNEL_ID, -1L),
                     "AND", "radio_channels.region_id", '=', "regions._id"),
                null, null);
    }

    /**
     * Closes the old cursor before holding the new one, so each delivered cursor is closed once
     * replaced; a null or empty cursor resets only the logo, leaving the name and tint as they
     * were.
     */
    private synchronized void changeCursorChannelData(@Nullable Cursor cursor) {
        if (cursorChannelData != null)
            cursorChannelData.close();
        cursorChannelData = cursor;

        if (cursor != null && cursor.moveToFirst()) {
            // This is the channel's display_name, because the joined region name is aliased.
            final String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            final int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
            final String logoUri = cursor.getString(cursor.getColumnIndex("logo_uri"));

            textRadioChannelDisplayName.setText(displayName);
            if (favorite == 1)
                imageFavorite.setColorFilter(favoriteImageFilterColor);
            else
                imageFavorite.clearColorFilter();
            // A null or empty logo URI falls back to the bundled radio drawable.
            if (TextUtils.isEmpty(logoUri))
                imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            else
                imageThumbnail.setImageURI(Uri.parse(logoUri));
        } else
            imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
    }

    /**
     * Returns the same messenger for every callback; the task id separates the replies.
     */
    @Override
    public Messenger getMessenger(@NonNull Fad7 callback) {
        return fad7Messenger;
    }

    private void updateUi(@Nullable final Bundle playerState) {
        // Only the working and idle states are drawn; any other service state leaves the views as
        // they were.
        switch (radioChannelPlayerServiceState) {
            case WakeLockService.SERVICE_STATE_WORKING:
                imageMediaPlayPause.setImageResource(R.drawable.ic__pause__white__24dp);

                // A stop time is shown only for connecting, buffering and playing; stopped, error,
                // or a missing radio state keep it at 0 and so hide it.
                long stopTime = 0;
                if (playerState != null) {
                    final Radio.RadioState radioState = (Radio.RadioState) playerState.getSerializable(
                            RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (radioState == null)
                        textStatus.setText(null);
                    else {
                        switch (radioState) {
                            case RADIO_STATE_STOPPED:
                                textStatus.setText(R.string.stopped);
                                break;
                            case RADIO_STATE_CONNECTING:
                                textStatus.setText(R.string.text__connecting);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_BUFFERING:
                                textStatus.setText(R.string.text__buffering);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_PLAYING:
                                textStatus.setText(R.string.text__playing);
                                stopTime = playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                break;
                            case RADIO_STATE_ERROR:
                                textStatus.setText(R.string.error);
                                break;
                        }
                    }
                } else
                    textStatus.setText(null);

                // E.g. a stop time an hour ahead shows the formatted time and the alarm-off icon,
                // whose tap cancels it; a time of 0 or in the past hides the text and shows
                // alarm-on, whose tap opens the picker.
                if (stopTime > System.currentTimeMillis()) {
                    textStopTime.setText(getString(R.string.pmsg__stop_at, DateTime.formatSameDayTime(stopTime)));
                    textStopTime.setVisibility(View.VISIBLE);
                    imageStopTime.setImageResource(R.drawable.ic__alarm_off__white__24dp);
                } else {
                    textStopTime.setText(null);
                    textStopTime.setVisibility(View.GONE);
                    imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                }
                imageStopTime.setVisibility(View.VISIBLE);

                break;
            case WakeLockService.SERVICE_STATE_IDLE:
                textStatus.setText(null);
                imageMediaPlayPause.setImageResource(R.drawable.ic__play__white__24dp);
                textStopTime.setText(null);
                textStopTime.setVisibility(View.GONE);
                imageStopTime.setImageResource(R.drawable.ic__alarm_on__white__24dp);
                // The stop-time button is hidden while idle, so a stop time can be set only while
                // the service is working.
                imageStopTime.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Polls rather than listening, so volume changes from any source show in the bar within DELAY
     * milliseconds.
     */
    private class VolumeIndicatorUpdater extends Handler {

        /**
         * Shared with the seek bar listener so both read and write the same stream.
         */
        public static final int AUDIO_STREAM = AudioManager.STREAM_MUSIC;

        private static final int MSG_UPDATE = 0;
        /**
         * Milliseconds between polls, which gives four reads per second.
         */
        private static final long DELAY = 250;
        private final SeekBar seekBar;
        private AudioManager audioManager;
        /**
         * Makes start and stop idempotent and is checked in handleMessage before the next poll is
         * scheduled.
         */
        private boolean started = false;

        public VolumeIndicatorUpdater(SeekBar seekBar) {
            super();
            this.seekBar = seekBar;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE:
                    // The max is set before the progress so the progress isn't clamped to an
                    // older, lower max; each run schedules the next, forming a loop that lasts
                    // until stop.
                    if (started) {
                        if (audioManager == null)
                            audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                        final int max = audioManager.getStreamMaxVolume(AUDIO_STREAM);
                        final int progress = audioManager.getStreamVolume(AUDIO_STREAM);
                        seekBar.setMax(max);
                        seekBar.setProgress(progress);
                        sendEmptyMessageDelayed(MSG_UPDATE, DELAY);
                    }
                    break;
            }
        }

        public void start() {
            if (!started) {
                started = true;
                // Skips sending when a message is still queued, so a quick stop and start doesn't
                // create a second chain.
                if (!hasMessages(MSG_UPDATE))
                    sendEmptyMessage(MSG_UPDATE);
            }
        }

        public void stop() {
            if (started) {
                started = false;
                // Removing the queued message ends the loop, since only a handled message
                // schedules the next one.
                removeMessages(MSG_UPDATE);
            }
        }

    }

}
