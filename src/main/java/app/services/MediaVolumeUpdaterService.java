/*
 * Lets a pending intent move the music stream volume one step up or down without opening any
 * screen. IntentBuilder makes intents with one of two actions and a data URI unique to that
 * action. onStartCommand spots either action and hands a Runnable to executeCommand that calls
 * AudioManager. Any other intent, or a null one, goes to the superclass unchanged.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.WakeLockService;

public class MediaVolumeUpdaterService extends WakeLockService {
    private static final String CLASSNAME = MediaVolumeUpdaterService.class.getName();

    public static final String ACTION_ADJUST_MEDIA_VOLUME_UP = CLASSNAME + ".ADJUST_MEDIA_VOLUME_UP";
    public static final String ACTION_ADJUST_MEDIA_VOLUME_DOWN = CLASSNAME + ".ADJUST_MEDIA_VOLUME_DOWN";

    @Override
    protected boolean shouldUseWakeLock() {
        // Tells the base service that these commands need no wake lock.
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent carries no action to check, so it is passed straight to the base class.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        final String action = intent.getAction();
        if (ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action)
                || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action)) {
            // The action is final so the Runnable can read it later to pick the direction.
            executeCommand(new Runnable() {
                @Override
                public void run() {
                    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // ADJUST_RAISE for the up action and ADJUST_LOWER for the down one;
                    // FLAG_SHOW_UI brings up the system volume panel as feedback.
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action)
                                    ? AudioManager.ADJUST_RAISE
                                    : AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
            });
            // START_NOT_STICKY: if the process is killed, the system does not restart the service
            // to redeliver this intent.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * Each factory appends its action to this base, so the up and down intents also differ in
         * their data URI.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority("com.freeradioNigeria")
                .appendPath(CLASSNAME)
                .build();

        @NonNull
        public static IntentBuilder newMediaVolumeRaiser(@NonNull Context context) {
            return new IntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_UP,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP)
                            .build());
        }

        @NonNull
        public static IntentBuilder newMediaVolumeLower(@NonNull Context context) {
            return new IntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN)
                            .build());
        }

        /**
         * Private, so every builder comes from one of the two factories, which fix the action and
         * URI together.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, MediaVolumeUpdaterService.class, action, uri);
        }
    }//IntentBuilder
}
