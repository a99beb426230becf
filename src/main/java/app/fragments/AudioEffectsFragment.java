/*
 * Lets the user adjust an equalizer, a bass boost and a virtualizer attached to the player
 * service's audio session, and persists their settings through AudioEffectsProvider. Effects are
 * first attached to a silent MediaPlayer's session, so the controls work before the service
 * connects. Each state change or message from the bound service re-reads the service's
 * AUDIO_SESSION_ID value. When that session differs, the player and effects are rebuilt on the
 * main thread, and every rebuild restores each effect from stored settings of type 0, 1 or 2.
 * onPause writes the current settings back under the same types, while the nested adapter shows
 * one vertical seek bar per equalizer band and stores custom band levels as they are dragged.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.ColorInt;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.IWakeLockService;
import bratania.android.wls.IWakeLockServiceEventListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class AudioEffectsFragment extends BaseFragment implements ServiceConnection {
    private static final String CLASSNAME = AudioEffectsFragment.class.getName();
    private final Go go = App.newGo("AudioEffectsFragment");

    /**
     * Opens this fragment inside DialogWhenLargeActivity, with up navigation and the audio effects
     * title.
     */
    public static void startActivity(@NonNull Context context) {
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(AudioEffectsFragment.class)
                .setTitle(R.string.text__audio_effects)
                .start();
    }

    private View contentView;
    private View progressBar;
    private Spinner spinnerPresets;
    private SeekBar seekBarBassBoost;
    private SeekBar seekBarVirtualizer;
    private RecyclerView recyclerEqualizer;
    private CompoundButton checkBoxUseSpeakerOnHeadphone;
    private EqualizerAdapter equalizerAdapter;
    private MediaPlayer mediaPlayer;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    /**
     * Session the effects are attached to; -1 until setupMediaPlayer first runs, and any value at
     * or below zero is treated as no session.
     */
    private int audioSessionId = -1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks views up; listeners and ranges are set in onViewCreated, and the effects are
        // built later in onActivityCreated.
        View rootView = inflater.inflate(R.layout.fragment__audio_effects, container, false);
        contentView = Views.findById(rootView, R.id.content);
        spinnerPresets = Views.findById(rootView, R.id.spinner__presets);
        seekBarBassBoost = Views.findById(rootView, R.id.seek_bar__bass_boost);
        seekBarVirtualizer = Views.findById(rootView, R.id.seek_bar__virtualizer);
        recyclerEqualizer = Views.findById(rootView, R.id.recycler__equalizer);
        checkBoxUseSpeakerOnHeadphone = Views.findById(rootView, R.id.check_box__use_speaker_on_headphone);
        progressBar = Views.findById(rootView, R.id.progress_bar);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerEqualizer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerEqualizer.setAdapter(equalizerAdapter = new EqualizerAdapter(getContext()));
        // Both strength bars use a range of 0 to 1000, matching the strength range of BassBoost
        // and Virtualizer, so progress is passed to setStrength unchanged. They stay disabled
        // until the effect setup enables them according to getStrengthSupported.
        seekBarBassBoost.setMax(1000);
        seekBarBassBoost.setEnabled(false);
        seekBarVirtualizer.setMax(1000);
        seekBarVirtualizer.setEnabled(false);
        // The box reads as checked for any stored stream type other than STREAM_MUSIC. Its
        // listener is attached only after setChecked, so this initial value is not written back to
        // the settings.
        checkBoxUseSpeakerOnHeadphone
                .setChecked(AppSettings.Player.getStreamType(getContext()) != AudioManager.STREAM_MUSIC);
        checkBoxUseSpeakerOnHeadphone.setOnCheckedChangeListener(checkBoxUseSpeakerOnHeadphoneOnCheckedChangeListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing -1 makes setupMediaPlayer create the silent player, so the effects have a
        // session to attach to before the service answers.
        setupMediaPlayer(-1);
        setupAudioEffects();
        // BIND_AUTO_CREATE starts the service if needed, and onServiceConnected follows once the
        // binding is made.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Saving on every pause keeps the stored settings current whenever the screen is left, not
        // only when it is destroyed.
        saveAudioEffectSettings();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The service keeps the listener, and with it this fragment, until it is unregistered.
        try {
            if (radioChannelPlayerService != null)
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
        try {
            // unbindService throws when the binding is not in place, so any Throwable is handed to
            // go.e and teardown continues.
            getContext().unbindService(this);
        } catch (Throwable e) {
            go.e(e);
        }

        // Effects are released before the player whose session they may be attached to.
        releaseAudioEffects();
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // From here on the listener's callbacks can query the service; the content replaces the
        // progress bar only when registering the listener succeeds.
        radioChannelPlayerService = IWakeLockService.Stub.asInterface(iBinder);
        try {
            radioChannelPlayerService.registerEventListener(radioChannelPlayerServiceEventListener);
            showProgressBar(false);
        } catch (RemoteException e) {
            go.e(e);
            showProgressBar(true);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        try {
            if (radioChannelPlayerService != null)
                radioChannelPlayerService.unregisterEventListener(radioChannelPlayerServiceEventListener);
        } catch (RemoteException e) {
            go.e(e);
        }
        // Clearing the reference makes onDestroy skip unregistering, and the progress bar covers
        // the controls until the service connects again.
        radioChannelPlayerService = null;
        showProgressBar(true);
    }

    /**
     * Shows either the progress bar or the content, never both; the null checks allow calls before
     * the views exist.
     */
    private void showProgressBar(boolean isShowed) {
        if (progressBar != null)
            progressBar.setVisibility(isShowed ? View.VISIBLE : View.GONE);
        if (contentView != null)
            contentView.setVisibility(!isShowed ? View.VISIBLE : View.GONE);
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private IWakeLockService radioChannelPlayerService;

    /**
     * Both callbacks react the same way: any state change or message may come with a new audio
     * session, so the session is checked again.
     */
    private final IWakeLockServiceEventListener radioChannelPlayerServiceEventListener = new IWakeLockServiceEventListener.Stub() {
        @Override
        public void onStateChanged(int newState) {
            getAudioSessionIdAndSetupAudioEffects();
        }

        @Override
        public void onMessage(Message msg) {
            getAudioSessionIdAndSetupAudioEffects();
        }

        private void getAudioSessionIdAndSetupAudioEffects() {
            // The holder lets the lambda posted below read the value, since a plain local assigned
            // inside try would not be effectively final. It stays -1 when the remote call fails.
            final AtomicInteger audioSessionId = new AtomicInteger(-1);
            try {
                audioSessionId.set(radioChannelPlayerService.getIntValue("AUDIO_SESSION_ID"));
            } catch (RemoteException e) {
                go.e(e);
            }
            // Returns early when the valid current session equals the reported one, or when the
            // view is gone and nothing can be posted. A failed read of -1 never matches, because
            // only positive current sessions are compared.
            if ((AudioEffectsFragment.this.audioSessionId > 0 && AudioEffectsFragment.this.audioSessionId == audioSessionId.get())
                || getView() == null)
                return;

            // Posting moves the rebuild onto the main thread, where the seek bars and spinner are
            // changed, since the callback may arrive on another thread.
            getView().post(() -> {
                // No session from the service while the silent player is in place is no change
                // either: the effects and their unsaved adjustments stay.
                if (audioSessionId.get() <= 0 && mediaPlayer != null)
                    return;
                // Example: the service reports 57 while the silent player holds session 12; the
                // silent player is released, effects are rebuilt on session 57, and mediaPlayer
                // stays null.
                setupMediaPlayer(audioSessionId.get());
                setupAudioEffects();
            });
        }
    };

    private void setupMediaPlayer(int audioSessionId) {
        // A valid session that is already in use needs no change. Every other case first releases
        // the current player, so at most one silent player exists at a time.
        if (audioSessionId > 0 && audioSessionId == this.audioSessionId)
            return;

        releaseMediaPlayer();
        // Without a valid session from the service, a silent player provides one for the effects
        if (audioSessionId <= 0) {
            // The silent player is never started; it is kept only for the session it owns.
            mediaPlayer = MediaPlayer.create(getContext(), R.raw.no_sound__ogg);
            audioSessionId = mediaPlayer.getAudioSessionId();
        }
        this.audioSessionId = audioSessionId;
    }

    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Throwable e) {
            go.e(e);
        }
        // Nulled even when release throws, so a later call never releases the same player twice.
        mediaPlayer = null;
    }

    private void setupAudioEffects() {
        // Old effects are released before new ones are created on the current audioSessionId, so
        // setupMediaPlayer must run first when the session changes.
        releaseAudioEffects();
        setupEqualizer();
        setupBassBoost();
        setupVirtualizer();
    }

    private void setupEqualizer() {
        // Type 0 is the equalizer's row in the provider; saveAudioEffectSettings writes it under
        // the same type. A null result leaves the new equalizer with the values it started with.
        Equalizer.Settings settings = AudioEffectsProvider
                .querySettings(getContext(), 0);

        go.i("#setupEqualizer() >> making new Equalizer for audio session #" + audioSessionId);
        // Integer.MAX_VALUE is the highest priority an effect can request for control of its
        // session.
        equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
        if (settings != null)
            try {
                // Stored settings that do not fit this equalizer make setProperties throw. The
                // catch hands the exception to go.e and leaves the equalizer's own values in
                // place.
                equalizer.setProperties(settings);
            } catch (Throwable e) {
                go.e(e);
            }
        equalizer.setEnabled(true);
        // The code treats a negative current preset as custom band levels that match no built-in
        // preset.
        short currentPreset = equalizer.getCurrentPreset();
        go.i("#setupEqualizer() >> currentPreset=" + currentPreset);

        // The listener and adapter are cleared first, so swapping the adapter and selecting below
        // does not run the preset handler against the new equalizer.
        spinnerPresets.setOnItemSelectedListener(null);
        spinnerPresets.setAdapter(null);
        // One slot more than the built-in presets, with the last slot holding Custom. Example: 5
        // presets give indices 0 to 4 for their names and index 5 for Custom.
        String[] presets = new String[equalizer.getNumberOfPresets() + 1];
        for (short i = 0; i < presets.length - 1; i++)
            presets[i] = equalizer.getPresetName(i);
        presets[presets.length - 1] = getString(R.string.custom);
        spinnerPresets.setAdapter(Views.newSpinnerArrayAdapter(getContext(), presets));
        // A negative current preset selects Custom, the last slot.
        spinnerPresets.setSelection(currentPreset >= 0 ? currentPreset : presets.length - 1);
        // Attaching the listener in a post lets the selection set just above take effect first, so
        // it is not handled as the user picking a preset.
        spinnerPresets.post(() -> spinnerPresets.setOnItemSelectedListener(spinnerPresetsOnItemSelectedListener));

        // Each setup creates a new Equalizer instance, so the adapter always sees a different
        // object here and refreshes its bands.
        if (equalizerAdapter != null)
            equalizerAdapter.changeEqualizer(equalizer);
    }

    private void setupBassBoost() {
        bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
        // Type 1 is the bass boost row; the virtualizer below uses type 2, with the same restore
        // steps.
        BassBoost.Settings bassBoostSettings = AudioEffectsProvider
                .querySettings(getContext(), 1);
        if (bassBoostSettings != null)
            try {
                bassBoost.setProperties(bassBoostSettings);
            } catch (Throwable e) {
                go.e(e);
            }

        // The listener is removed while progress is set from the effect, so the stored strength is
        // not echoed back through setStrength.
        seekBarBassBoost.setOnSeekBarChangeListener(null);
        seekBarBassBoost.setEnabled(bassBoost.getStrengthSupported());
        // getRoundedStrength already lies in 0 to 1000, the bar's range.
        seekBarBassBoost.setProgress(bassBoost.getRoundedStrength());
        seekBarBassBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the strength; setProgress calls made in setup are
                // skipped.
                if (fromUser && bassBoost != null)
                    try {
                        bassBoost.setStrength((short) progress);
                    } catch (Throwable e) {
                        go.e(e);
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Enabled after its properties are applied, so the restored strength is in place when it
        // starts acting.
        bassBoost.setEnabled(true);
    }

    private void setupVirtualizer() {
        // Same steps as setupBassBoost, with provider type 2.
        virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
        Virtualizer.Settings virtualizerSettings = AudioEffectsProvider
                .querySettings(getContext(), 2);
        if (virtualizerSettings != null)
            try {
                virtualizer.setProperties(virtualizerSettings);
            } catch (Throwable e) {
                go.e(e);
            }

        seekBarVirtualizer.setOnSeekBarChangeListener(null);
        seekBarVirtualizer.setEnabled(virtualizer.getStrengthSupported());
        seekBarVirtualizer.setProgress(virtualizer.getRoundedStrength());
        seekBarVirtualizer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && virtualizer != null)
                    try {
                        virtualizer.setStrength((short) progress);
                    } catch (Throwable e) {
                        go.e(e);
                    }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        virtualizer.setEnabled(true);
    }

    private void saveAudioEffectSettings() {
        // Rows go to the AudioEffects table with an extra query parameter set to
        // SimpleContract.TRUE_AS_STRING. Each insert carries the effect's type next to its
        // Settings string, which the effect's Settings(String) constructor can parse back in
        // setup.
        Uri contentUri = SimpleContract.getContentUri(getContext(), AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffects.class)
                .buildUpon()
                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace", SimpleContract.TRUE_AS_STRING)
                .build();
        CPOExecutor.IntentBuilder intentBuilder = CPOExecutor.IntentBuilder
                .newBatchOperations(getContext(), null, contentUri.getAuthority());
        // One holder is reused for each effect in turn and cleared in each finally, so a failure
        // in one effect cannot carry its string into the next.
        final AtomicReference<String> settings = new AtomicReference<>();

        // Each effect is saved on its own; a failure or empty string for one skips only that row.
        if (equalizer != null)
            try {
                settings.set(equalizer.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get()))
                    intentBuilder.addOperations(CPOBuilder.newInsert(contentUri)
                            .withValue("type", Integer.valueOf(0))
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                go.e(e);
            } finally {
                settings.set(null);
            }

        if (bassBoost != null)
            try {
                settings.set(bassBoost.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get()))
                    intentBuilder.addOperations(CPOBuilder.newInsert(contentUri)
                            .withValue("type", Integer.valueOf(1))
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                go.e(e);
            } finally {
                settings.set(null);
            }

        if (virtualizer != null)
            try {
                settings.set(virtualizer.getProperties().toString());
                if (!TextUtils.isEmpty(settings.get()))
                    intentBuilder.addOperations(CPOBuilder.newInsert(contentUri)
                            .withValue("type", Integer.valueOf(2))
                            .withValue("settings", settings.get())
                            .build());
            } catch (Throwable e) {
                go.e(e);
            } finally {
                settings.set(null);
            }

        // The executor is started only when the intent carries the operations extra.
        if (intentBuilder.getIntent().hasExtra(CPOExecutor.EXTRA_OPERATIONS)) {
            intentBuilder.start();
        }
    }

    /**
     * Releases each effect that exists. The fields keep their references, and setupAudioEffects
     * replaces them right after releasing.
     */
    private void releaseAudioEffects() {
        for (final AudioEffect ae : new AudioEffect[]{equalizer, bassBoost, virtualizer})
            if (ae != null)
                ae.release();
    }

    private final AdapterView.OnItemSelectedListener spinnerPresetsOnItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (equalizer == null)
                        return;

                    // Acts only on a real change of preset. Examples: preset 2 in effect with
                    // position 2 does nothing; a negative preset with the Custom position does
                    // nothing; preset 2 with Custom loads the stored custom levels; a negative
                    // preset with position 0 applies built-in preset 0.
                    short presetInEffect = equalizer.getCurrentPreset();
                    if (presetInEffect != position && (presetInEffect >= 0 || position != parent.getCount() - 1)) {
                        if (position < equalizer.getNumberOfPresets())
                            equalizer.usePreset((short) position);
                        else {
                            // Bands missing from the stored custom preset keep their current
                            // level.
                            Map<Short, Short> presetValues = AudioEffectsProvider
                                    .getEqualizerCustomPreset(getContext());
                            for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
                                Short value = presetValues.get(i);
                                if (value != null)
                                    equalizer.setBandLevel(i, value);
                            }
                        }
                        // The band bars are rebound so they show the levels just applied.
                        if (equalizerAdapter != null)
                            equalizerAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    private final CompoundButton.OnCheckedChangeListener checkBoxUseSpeakerOnHeadphoneOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked stores STREAM_RING and unchecked stores STREAM_MUSIC. Only the
                    // setting changes here; this fragment does not switch any playing stream.
                    AppSettings.Player.setStreamType(getContext(), isChecked
                            ? AudioManager.STREAM_RING
                            : AudioManager.STREAM_MUSIC);
                }
            };

    /**
     * Shows one item per band of the equalizer given to changeEqualizer, and none while that
     * equalizer is null.
     */
    private final class EqualizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String CLASSNAME = getClass().getName();
        @ColorInt
        private final int colorAccent;
        /**
         * The adapter's own reference, replaced only by changeEqualizer; the count and range below
         * are read once from it at that moment.
         */
        private Equalizer equalizer;
        private short bandCount = 0;
        /**
         * Minimum and maximum band level in millibels, as returned by getBandLevelRange; null
         * exactly when equalizer is null, and then bandCount is 0.
         */
        private short[] bandLevelRange;

        @Override
        public int getItemCount() {
            return bandCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment__audio_effects__list_item__equalizer_band, parent, false);
            return new BandViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BandViewHolder)
                bindBandViewHolder((BandViewHolder) holder, position);
        }

        private void bindBandViewHolder(@NonNull BandViewHolder holder, int position) {
            // The ruler image is tinted with the theme accent read in the constructor.
            holder.imageRuler.setColorFilter(colorAccent);

            final short band = (short) position;
            short bandLevel = equalizer.getBandLevel(band);

            // The listener is removed before setMax and setProgress, so rebinding a reused holder
            // never writes levels to the equalizer.
            holder.seekBarFrequency.setOnSeekBarChangeListener(null);
            // The bar starts at zero, so levels are shifted by the range minimum. Example: a range
            // of -1500 to 1500 gives a max of 3000, and a level of 300 gives progress 1800.
            holder.seekBarFrequency.setMax(bandLevelRange[1] - bandLevelRange[0]);
            holder.seekBarFrequency.setProgress(bandLevel - bandLevelRange[0]);
            holder.seekBarFrequency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || equalizer == null)
                        return;

                    if (equalizer != null)
                        try {
                            // Coming from a built-in preset, all band levels are saved as the custom preset
                            boolean wasCustomPreset = equalizer.getCurrentPreset() < 0;
                            // Inverse of the shift above: with a minimum of -1500, progress 1800
                            // sets a level of 300.
                            equalizer.setBandLevel(band, (short) (bandLevelRange[0] + progress));
                            Uri uri = SimpleContract
                                    .getContentUri(getContext(), AudioEffectsProvider.class,
                                            AudioEffectsProvider.EqualizerCustomPreset.class)
                                    .buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                            SimpleContract.TRUE_AS_STRING)
                                    .build();
                            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                            // From a built-in preset, every band is written so the custom preset
                            // starts as a full copy of those levels. Already in custom mode, only
                            // the dragged band is rewritten.
                            for (short i = 0; i < equalizer.getNumberOfBands(); i++)
                                if (wasCustomPreset && band != i)
                                    continue;
                                else
                                    operations.add(CPOBuilder.newInsert(uri)
                                            .withValue("band", Short.valueOf(i))
                                            .withValue("level", Short.valueOf(equalizer.getBandLevel(i)))
                                            .build());
                            try {
                                // A failed write leaves the level already applied to the
                                // equalizer; only the stored custom preset misses the change.
                                getContext().getContentResolver().applyBatch(uri.getAuthority(), operations);
                            } catch (Throwable e) {
                                go.e(e);
                            }
                            // Moves the spinner to Custom. If the equalizer now reports a negative
                            // preset, the preset listener sees the Custom position and leaves the
                            // levels alone.
                            if (!wasCustomPreset && spinnerPresets != null && spinnerPresets.getCount() > 0) {
                                spinnerPresets.setSelection(spinnerPresets.getCount() - 1);
                            }
                        } catch (Throwable e) {
                            go.e(e);
                        }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            String text;
            // Center frequencies are in milliHertz
            int frequency = equalizer.getCenterFreq(band);
            // Example: 14,000,000 mHz is shown as 14 kHz, and 60,000 mHz as 60 Hz; the integer
            // divisions drop any fraction.
            if (frequency >= 1000000)
                text = String.format("%,d\nkHz", frequency / 1000000);
            else if (frequency >= 1000)
                text = String.format("%,d\nHz", frequency / 1000);
            else
                text = String.format("%,d\nmHz", frequency);
            holder.textFrequency.setText(text);
        }

        public EqualizerAdapter(@NonNull Context context) {
            // White is used when the theme gives no colorAccent.
            colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
        }

        /**
         * Does nothing when the same instance is passed again. A new one resets the band count and
         * range, then rebinds every item.
         */
        public synchronized void changeEqualizer(@Nullable Equalizer equalizer) {
            if (this.equalizer != equalizer) {
                this.equalizer = equalizer;
                bandCount = equalizer != null ? equalizer.getNumberOfBands() : 0;
                bandLevelRange = equalizer != null ? equalizer.getBandLevelRange() : null;
                notifyDataSetChanged();
            }
        }

        /**
         * Holds the views of one band item: the tinted ruler, the level bar and the frequency
         * label.
         */
        public final class BandViewHolder extends RecyclerView.ViewHolder {
            @NonNull
            public final ImageView imageRuler;
            @NonNull
            public final VerticalSeekBar seekBarFrequency;
            @NonNull
            public final TextView textFrequency;

            public BandViewHolder(@NonNull View itemView) {
                super(itemView);
                imageRuler = Views.findById(itemView, R.id.image__ruler);
                seekBarFrequency = Views.findById(itemView, R.id.seek_bar__frequency);
                textFrequency = Views.findById(itemView, R.id.text__frequency);
            }
        }
    }
}
