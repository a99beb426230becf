package app.utils;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import app.R;
import app.services.JobService;
import app.services.RadioChannelPlayerService;

import com.google.ads.consent.ConsentStatus;

import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider.SimpleSettings;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public final class AppSettings {

    public static final int APP_FULL_FEATURES_REMINDER_AT_PLAY_COUNT = 5;
    public static final int APP_FULL_FEATURES_REMINDER_AT_START_COUNT = 5;
    public static final int APP_START_COUNT_ASK_USER_TO_RATE_APP_PERIOD = 3;
    /**
     * 30 days, in milliseconds.
     */
    public static final long APP_USE_REMINDER_PERIOD = 2592000000L;
    public static final int FIRST_PLAY_FOR_SHOWING_RATING_DIALOG = 4;

    /**
     * Key: {@code app.start_count}<br>
     * Value: {@code int}<br>
     * Default: 0.
     */
    private static final String KEY_APP_START_COUNT = "app.start_count";

    /**
     * Key: {@code app.with_new_features.start_count}<br>
     * Value: {@code int}<br>
     * Default: 0.
     */
    private static final String KEY_APP_WITH_NEW_FEATURES_START_COUNT = "app.with_new_features.start_count";

    /**
     * Key: {@code user.accepted_to_rate_app}<br>
     * Value: {@code boolean}<br>
     * Default: {@code false}.
     */
    private static final String KEY_USER_ACCEPTED_TO_RATE_APP = "user.accepted_to_rate_app";

    /**
     * Key: {@code user.last_working_radio_region_id}<br>
     * Value: {@code long}<br>
     * Default: -1.
     */
    private static final String KEY_USER_LAST_WORKING_RADIO_REGION_ID = "user.last_working_radio_region_id";

    /**
     * Key: {@code user.channel_played_count}<br>
     * Value: {@code integer}<br>
     * Default: 0.
     */
    private static final String KEY_USER_CHANNEL_PLAYED_COUNT = "user.channel_played_count";

    /**
     * Key: {@code user.last_playing_stream_id}<br>
     * Value: {@code long}<br>
     * Default: -1.
     */
    private static final String KEY_USER_LAST_PLAYING_STREAM_ID = "user.last_playing_stream_id";

    /**
     * Key: {@code user.last_player_type}<br>
     * Value: {@code int}<br>
     * Default: -1.
     */
    private static final String KEY_USER_LAST_PLAYER_TYPE = "user.last_player_type";

    /**
     * Key: {@code user.last_app_use}.<br>
     * Value: {@code long}.<br>
     * Default: {@code 0}.
     */
    private static final String KEY_USER_LAST_APP_USE = "user.last_app_use";

    /**
     * Key: {@code radio_channels.last_update}<br>
     * Value: {@code long}<br>
     * Default: 0.
     */
    private static final String KEY_RADIO_CHANNELS_LAST_UPDATE = "radio_channels.last_update";

    /**
     * Key: {@code podcasts.last_update}<br>
     * Value: {@code long}<br>
     * Default: 0.
     */
    private static final String KEY_PODCASTS_LAST_UPDATE = "podcasts.last_update";

    /**
     * Key: {@code device.last_screen_off}<br>
     * Value: {@code long}<br>
     * Default: 0.
     */
    private static final String KEY_DEVICE_LAST_SCREEN_OFF = "device.last_screen_off";

    /**
     * Key: {@code web_service.country_code}<br>
     * Value: {@code String}<br>
     * Default: {@link R.string#web_service__country_code}.
     */
    private static final String KEY_WEB_SERVICE_COUNTRY_CODE = "web_service.country_code";

    /**
     * Key: {@code player_screen.play_tap.count}<br>
     * Value: {@code int}<br>
     * Default: 0.
     */
    private static final String KEY__PLAYER_SCREEN__PLAY_TAP__COUNT = "player_screen.play_tap.count";

    //no instances
    private AppSettings() {}

    /**
     * @param context {@link Context}.
     * @param value   the last sync time for radio-channels list, in milliseconds.
     */
    public static void setRadioChannelsLastUpdate(@NonNull Context context, long value) {
        SimpleSettings.setValue(context, KEY_RADIO_CHANNELS_LAST_UPDATE, value);
    }

    /**
     * @param context {@link Context}.
     * @return the time when application last synced radio channels list from the server (in
     * milliseconds), or {@code 0} if application is still not synced yet.
     */
    public static long getRadioChannelsLastUpdate(@NonNull Context context) {
        // A value of 0 means the list has never synced.
        return SimpleSettings.getLong(context, KEY_RADIO_CHANNELS_LAST_UPDATE, 0);
    }

    /**
     * @param context {@link Context}.
     * @param value   the last sync time for podcasts list, in milliseconds.
     */
    public static void setPodcastsLastUpdate(@NonNull Context context, long value) {
        SimpleSettings.setValue(context, KEY_PODCASTS_LAST_UPDATE, value);
    }

    /**
     * @param context {@link Context}.
     * @return the time when application last synced podcasts list from the server (in
     * milliseconds), or {@code 0} if application is still not synced yet.
     */
    public static long getPodcastsLastUpdate(@NonNull Context context) {
        // A value of 0 means the list has never synced.
        return SimpleSettings.getLong(context, KEY_PODCASTS_LAST_UPDATE, 0);
    }

    /**
     * @return the number of times user started the application.
     */
    public static int getAppStartCount(@NonNull Context context) {
        return SimpleSettings.getInt(context, KEY_APP_START_COUNT, 0);
    }

    /**
     * Increases the value of {@link #KEY_APP_START_COUNT} and returns it.
     * <p><br></p>
     * <b>This method is thread-safe.</b>
     *
     * @return the number of times user started the application.
     */
    public static synchronized int incrementAppStartCount(@NonNull Context context) {
        // The read and the write are not atomic in the store. Synchronizing on the class keeps
        // concurrent callers from both reading N and writing N+1.
        int result = getAppStartCount(context) + 1;
        SimpleSettings.setValue(context, KEY_APP_START_COUNT, result);
        return result;
    }

    /**
     * @return the number of times user started the application with new features.
     */
    public static int getAppWithNewFeaturesStartCount(@NonNull Context context) {
        return SimpleSettings.getInt(context, KEY_APP_WITH_NEW_FEATURES_START_COUNT, 0);
    }

    /**
     * Increases the value of {@link #KEY_APP_WITH_NEW_FEATURES_START_COUNT} and returns it.
     * <p><br></p>
     * <b>This method is thread-safe.</b>
     *
     * @return the number of times user started the application with new features.
     */
    public static synchronized int incrementAppWithNewFeaturesStartCount(@NonNull Context context) {
        int result = getAppWithNewFeaturesStartCount(context) + 1;
        SimpleSettings.setValue(context, KEY_APP_WITH_NEW_FEATURES_START_COUNT, result);
        return result;
    }

    /**
     * @param context {@link Context}.
     * @return {@code true} if user accepted to rate the app.
     */
    public static boolean didUserAcceptToRateApp(@NonNull Context context) {
        return SimpleSettings.getBoolean(context, KEY_USER_ACCEPTED_TO_RATE_APP, false);
    }

    /**
     * @param context {@link Context}.
     * @param value   {@code true} to store "User accepted to rate app".
     */
    public static void setUserAcceptedToRateApp(@NonNull Context context, boolean value) {
        SimpleSettings.setValue(context, KEY_USER_ACCEPTED_TO_RATE_APP, value);
    }

    /**
     * @param context {@link Context}.
     * @param value   the last working radio region ID.
     */
    public static void setUserLastWorkingRadioRegionId(@NonNull Context context, long value) {
        SimpleSettings.setValue(context, KEY_USER_LAST_WORKING_RADIO_REGION_ID, value);
    }

    /**
     * @param context {@link Context}.
     * @return the last working radio region ID, or -1 if the information is not existing.
     */
    public @Nullable
    static long getUserLastWorkingRadioRegionId(@NonNull Context context) {
        // A value of -1 means no region has been stored. Callers must check for it before using
        // the ID.
        return SimpleSettings.getLong(context, KEY_USER_LAST_WORKING_RADIO_REGION_ID, -1);
    }

    /**
     * @return the number of times user played a radio channel.
     */
    public static int getUserChannelPlayedCount(@NonNull Context context) {
        return SimpleSettings.getInt(context, KEY_USER_CHANNEL_PLAYED_COUNT, 0);
    }

    /**
     * Increases the value of {@link #KEY_USER_CHANNEL_PLAYED_COUNT} and returns it.
     *
     * @return the number of times user played a radio channel.
     */
    public static int incrementUserChannelPlayedCount(@NonNull Context context) {
        // This is not synchronized, unlike the start counters. Concurrent calls can lose an
        // increment.
        int result = getUserChannelPlayedCount(context) + 1;
        SimpleSettings.setValue(context, KEY_USER_CHANNEL_PLAYED_COUNT, result);
        return result;
    }

    /**
     * @return the number of times user tapped on play button on player screen.
     */
    public static int getPlayerScreenPlayTapCount(@NonNull Context context) {
        return SimpleSettings.getInt(context, KEY__PLAYER_SCREEN__PLAY_TAP__COUNT, 0);
    }

    /**
     * Increases the value of {@link #KEY__PLAYER_SCREEN__PLAY_TAP__COUNT} and returns it.
     *
     * @return the number of times user tapped on play button on player screen.
     */
    public static int incrementPlayerScreenPlayTapCount(@NonNull Context context) {
        // This is not synchronized. Concurrent taps from different threads may count once.
        int result = getPlayerScreenPlayTapCount(context) + 1;
        SimpleSettings.setValue(context, KEY__PLAYER_SCREEN__PLAY_TAP__COUNT, result);
        return result;
    }

    /**
     * @param context {@link Context}.
     * @return the ID of the latest stream that has been played, or {@code -1} if user hasn't let
     * player play anything.
     */
    public static long getUserLastPlayingStreamId(@NonNull Context context) {
        // A value of -1 means nothing has been played yet.
        return SimpleSettings.getLong(context, KEY_USER_LAST_PLAYING_STREAM_ID, -1);
    }

    /**
     * @param id ID of latest playing stream.
     */
    public static void setUserLastPlayingStreamId(@NonNull Context context, long id) {
        SimpleSettings.setValue(context, KEY_USER_LAST_PLAYING_STREAM_ID, id);
    }

    /**
     * @param context {@link Context}.
     * @return latest used player type: {@code -1}, {@code 0} or {@code 1}. Any other stored
     * value gives {@code -1}.
     */
    public static int getUserLastPlayerType(@NonNull Context context) {
        // Values outside -1..1 read back as -1, the same as "never set". This keeps stale or
        // corrupt entries from leaking out.
        int result = SimpleSettings.getInt(context, KEY_USER_LAST_PLAYER_TYPE, RadioChannelPlayerService.PLAYER_UNKNOWN);
        switch (result) {
            case RadioChannelPlayerService.PLAYER_UNKNOWN:
            case RadioChannelPlayerService.PLAYER_RADIO:
            case RadioChannelPlayerService.PLAYER_EPISODE:
                break;
            default:
                result = RadioChannelPlayerService.PLAYER_UNKNOWN;
        }
        return result;
    }

    /**
     * @param context {@link Context}.
     * @param value   the type: {@code -1}, {@code 0} or {@code 1}. Other values are ignored.
     */
    public static void setUserLastPlayerType(@NonNull Context context, int value) {
        // This uses the same accepted set as the getter. Any other value leaves the previously
        // stored type unchanged, with no error.
        switch (value) {
            case RadioChannelPlayerService.PLAYER_UNKNOWN:
            case RadioChannelPlayerService.PLAYER_RADIO:
            case RadioChannelPlayerService.PLAYER_EPISODE:
                SimpleSettings.setValue(context, KEY_USER_LAST_PLAYER_TYPE, value);
                break;
        }
    }

    /**
     * Gets the last app use time (in milliseconds).
     */
    public static long getUserLastAppUse(@NonNull Context context) {
        return SimpleSettings.getLong(context, KEY_USER_LAST_APP_USE, 0L);
    }

    /**
     * Sets the last app use time (in milliseconds).
     */
    public static void setUserLastAppUse(@NonNull Context context, long value) {
        SimpleSettings.setValue(context, KEY_USER_LAST_APP_USE, value);
    }

    /**
     * Sets last app use to current time and updates the app-use reminder.
     */
    public static void setUserLastAppUseNowAndUpdateReminder(@NonNull Context context) {
        // The timestamp is written before the job starts, so the reminder updater sees the new
        // last-use time.
        setUserLastAppUse(context, System.currentTimeMillis());

        JobService.IntentBuilder.newAppUseReminderUpdater(context).start();
    }

    /**
     * Gets the last working country code or returns default value {@link
     * R.string#web_service__country_code}.
     */
    @NonNull
    public static String getWebServiceCountryCode(@NonNull Context context) {
        // An empty stored value, or one that is absent, falls back to the resource default. This
        // means the result is never empty as long as that resource isn't.
        String result = Strings.toString(SimpleSettings.getValue(context, KEY_WEB_SERVICE_COUNTRY_CODE), true);
        if (TextUtils.isEmpty(result)) result = context.getString(R.string.web_service__country_code);
        return result;
    }

    /**
     * <b>This method is thread-safe.</b> <p> Sets country code. Empty values are ignored.
     */
    public static synchronized void setWebServiceCountryCode(@NonNull Context context,
                                                             @NonNull String value) {
        // Empty input is dropped, so an existing code can't be erased through this setter.
        // Synchronization serializes writes from different threads.
        value = Strings.toString(value);
        if (!TextUtils.isEmpty(value)) SimpleSettings.setValue(context, KEY_WEB_SERVICE_COUNTRY_CODE, value);
    }

    /**
     * Gets the last time when device {@code SCREEN_OFF}.
     */
    public static long getDeviceLastScreenOff(Context context) {
        // A value of 0 means no screen-off has been recorded. shouldShowInterstitialNow then
        // treats screen-off as unknown.
        return SimpleSettings.getLong(context, KEY_DEVICE_LAST_SCREEN_OFF, 0L);
    }

    /**
     * Sets the last time when device {@code SCREEN_OFF}.
     */
    public static void setDeviceLastScreenOff(Context context, long value) {
        SimpleSettings.setValue(context, KEY_DEVICE_LAST_SCREEN_OFF, value);
    }

    /**
     * Ad provider settings.
     */
    public static final class Ads {

        private static final String KEY_PREFIX = "ads";

        /**
         * Minimum period between two syncs of ads info with the server.
         * Value: millisecond.
         */
        public static final long SERVER_SYNC_MIN_PERIOD = 1800000L; //30 mins

        /**
         * Last time when application synced these values with web-service.
         * <p>
         * Default: {@code 0}.
         */
        private static final String KEY__LAST_SERVER_SYNCED = KEY_PREFIX + ".last_server_synced";
        /**
         * Flag to enable/disable native pop-up ad.
         * <p>
         * Default: {@code true}.
         */
        private static final String KEY__POPUP_NATIVE__ENABLED = KEY_PREFIX + ".popup_native.enabled";
        /**
         * When to show first interstitial ad.
         * <p>
         * Default: {@code 1}.
         */
        private static final String KEY__INTERSTITIAL__START_AT = KEY_PREFIX + ".interstitial.start_at";
        /**
         * How many "clicks" between 2 times to show interstitial ad.
         * <p>
         * Default: {@code 3}.
         */
        private static final String KEY__INTERSTITIAL__FREQUENCY = KEY_PREFIX + ".interstitial.frequency";
        /**
         * Store the last time when interstitial ad was shown.
         * <p>
         * Default: {@code 0}.
         *
         * @see #getInterstitialLastShown(Context)
         * @see #setInterstitialLastShown(Context, long)
         */
        private static final String KEY__INTERSTITIAL__LAST_SHOWN = KEY_PREFIX + ".interstitial.last_shown";
        /**
         * How many times interstitial ads were shown.
         * <p>
         * Default: {@code 0}.
         *
         * @see #incrementInterstitialShownCount(Context)
         */
        private static final String KEY__INTERSTITIAL__SHOWN_COUNT = KEY_PREFIX + ".interstitial.shown_count";
        /**
         * Flag to enable/disable pop-up ad when user presses back button.
         * <p>
         * Default: {@code true}.
         */
        private static final String KEY__BACK_BUTTON_EXIT__POPUP__ENABLED = KEY_PREFIX + ".back_button_exit.popup.enabled";
        /**
         * Flag to enable/disable pop-up ad when user selects "Exit" menu item.
         * <p>
         * Default: {@code true}.
         */
        private static final String KEY__EXIT_MENU_ITEM__POPUP__ENABLED = KEY_PREFIX + ".exit_menu_item.popup.enabled";
        /**
         * Second ad provider ID.
         */
        private static final String KEY__SECOND_PROVIDER__ID = KEY_PREFIX + ".second_provider.id";
        /**
         * Flag to enable/disable showing interstitial ads on player screen.
         * <p>
         * Default: {@code true}.
         */
        private static final String KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN = KEY_PREFIX + ".second_provider.interstitial_on_player_screen";
        /**
         * When to show first second interstitial ad.
         * <p>
         * Default: {@code 3}.
         */
        private static final String KEY__SECOND_INTERSTITIAL_AD__START_AT = KEY_PREFIX + ".second_interstitial_ad.start_at";
        /**
         * How many "clicks" between 2 times to show second interstitial ad.
         * <p>
         * Default: {@code 3}.
         */
        private static final String KEY__SECOND_INTERSTITIAL_AD__FREQUENCY = KEY_PREFIX + ".second_interstitial_ad.frequency";
        /**
         * Default: {@code true}.
         */
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__ENABLED = KEY_PREFIX + ".no_ads_rewarded_videos.enabled";
        /**
         * Default: {@code 3600000} (1 hour).
         */
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD = KEY_PREFIX + ".no_ads_rewarded_videos.rewarded_period";
        /**
         * Ending time of the no-ads reward.
         * <p>
         * Default: {@code 0}.
         */
        private static final String KEY__NO_ADS_REWARDED_VIDEOS__ENDING = KEY_PREFIX + ".no_ads_rewarded_videos.ending";
        /**
         * Name of the AdMob {@link ConsentStatus}.
         */
        private static final String KEY__AD_MOB__CONSENT_STATUS = KEY_PREFIX + ".admob.consent_status";

        /**
         * Gets the time when application last synced ads info from the server, in milliseconds.
         *
         * @param context {@link Context}.
         * @return the time when application last synced ads info from the server, in milliseconds.
         * @see #setLastServerSynced(Context, long)
         */
        public static long getLastServerSynced(@NonNull Context context) {
            return SimpleSettings.getLong(context, KEY__LAST_SERVER_SYNCED, 0L);
        }

        /**
         * Sets the time when application last synced ads info from the server, in milliseconds.
         *
         * @param context {@link Context}.
         * @param value   the time when application last synced ads info from the server, in
         *                milliseconds.
         * @see #getLastServerSynced(Context)
         */
        public static void setLastServerSynced(@NonNull Context context, long value) {
            SimpleSettings.setValue(context, KEY__LAST_SERVER_SYNCED, value);
        }

        /**
         * Gets (native) popup ad status.
         *
         * @param context {@link Context}.
         * @return {@code true} if we allow native popup ad.
         */
        public static boolean isPopupNativeEnabled(@NonNull Context context) {
            return SimpleSettings.getBoolean(context, KEY__POPUP_NATIVE__ENABLED, true);
        }

        /**
         * Enables or disables (native) pop-up ad.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         */
        public static void setPopupNativeEnabled(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__POPUP_NATIVE__ENABLED, value);
        }

        /**
         * Gets at which click to show interstitial ad.
         *
         * @param context {@link Context}.
         */
        public static int getInterstitialStartAt(@NonNull Context context) {
            // The first interstitial defaults to the first click.
            return SimpleSettings.getInt(context, KEY__INTERSTITIAL__START_AT, 1);
        }

        /**
         * Sets at which click to show interstitial ad.
         *
         * @param context {@link Context}.
         */
        public static void setInterstitialStartAt(@NonNull Context context, int strartAt) {
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__START_AT, strartAt);
        }

        /**
         * Gets how many clicks to show interstitial ad.
         *
         * @param context {@link Context}.
         */
        public static int getInterstitialFrequency(@NonNull Context context) {
            // A positive value in the resource overrides whatever the server stored. A value of 0
            // or less hands the decision to the stored setting, which defaults to 3.
            int result = context.getResources().getInteger(R.integer.ads__master__interstitial_frequency);
            if (result > 0) //configuration file says yes
                return result;
            else //configuration file says no
                return SimpleSettings.getInt(context, KEY__INTERSTITIAL__FREQUENCY, 3);
        }

        /**
         * Sets how many clicks to show interstitial ad.
         *
         * @param context {@link Context}.
         */
        public static void setInterstitialFrequency(@NonNull Context context, int value) {
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__FREQUENCY, value);
        }

        /**
         * Gets the last time when interstitial ad was shown.
         *
         * @return the last time when interstitial ad was shown.
         * @see #setInterstitialLastShown(Context, long)
         */
        public static long getInterstitialLastShown(Context context) {
            return SimpleSettings.getLong(context, KEY__INTERSTITIAL__LAST_SHOWN, 0L);
        }

        /**
         * Sets the last time when interstitial ad was shown.
         *
         * @see #getInterstitialLastShown(Context)
         */
        public static void setInterstitialLastShown(Context context, long value) {
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__LAST_SHOWN, value);
        }

        /**
         * Checks if it's good to show interstitial ad now: an interstitial ad has been shown
         * before, and either it was shown at least 2 minutes ago, or the device screen went off
         * at least 2 minutes ago.
         *
         * @param context {@link Context}.
         * @return {@code true} if it's good to show interstitial ad now.
         * @see #getInterstitialLastShown(Context)
         * @see AppSettings#getDeviceLastScreenOff(Context)
         */
        public static boolean shouldShowInterstitialNow(Context context) {
            boolean result = false;
            long lastShown = getInterstitialLastShown(context);
            // A 0 here means no interstitial was ever recorded as shown, and the method then
            // returns false. The first interstitial therefore has to be driven by something other
            // than this check.
            if (lastShown > 0) {
                long currentTime = System.currentTimeMillis();
                // Skips only when the last show is less than 2 minutes old. Example: shown at
                // 1,000,000 and now 1,100,000, so 1,100,000 - 120,000 = 980,000 < 1,000,000 and
                // the screen-off time decides.
                if (currentTime - 120000L < lastShown) {
                    long lastScreenOff = AppSettings.getDeviceLastScreenOff(context);
                    // A recent show is allowed again only if the screen went off at least 2
                    // minutes ago. A stored 0 means no screen-off was recorded, so the result
                    // stays false.
                    if (lastScreenOff > 0L) result = currentTime - 120000L >= lastScreenOff;
                } else result = true;
            }

            return result;
        }

        /**
         * Gets at which click to show the first second interstitial ad.
         *
         * @see #getSecondInterstitialAdFrequency(Context)
         */
        public static int getSecondInterstitialAdStartAt(@NonNull Context context) {
            // The second interstitial defaults to starting at the third click.
            return SimpleSettings.getInt(context, KEY__SECOND_INTERSTITIAL_AD__START_AT, 3);
        }

        /**
         * Sets at which click to show the first second interstitial ad.
         *
         * @see #setSecondInterstitialAdFrequency(Context, int)
         */
        public static void setSecondInterstitialAdStartAt(@NonNull Context context, int startAt) {
            SimpleSettings.setValue(context, KEY__SECOND_INTERSTITIAL_AD__START_AT, startAt);
        }

        /**
         * Gets how many clicks to show second interstitial ad.
         *
         * @see #getSecondInterstitialAdStartAt(Context)
         */
        public static int getSecondInterstitialAdFrequency(@NonNull Context context) {
            // This reads the same resource as the first interstitial frequency, not one of its
            // own. A positive master value makes both frequencies equal and ignores the stored
            // second frequency.
            int result = context.getResources().getInteger(R.integer.ads__master__interstitial_frequency);
            if (result > 0) //configuration file says yes
                return result;
            else //configuration file says no
                return SimpleSettings.getInt(context, KEY__SECOND_INTERSTITIAL_AD__FREQUENCY, 3);
        }

        /**
         * Sets how many clicks to show second interstitial ad.
         *
         * @see #setSecondInterstitialAdStartAt(Context, int)
         */
        public static void setSecondInterstitialAdFrequency(@NonNull Context context, int value) {
            SimpleSettings.setValue(context, KEY__SECOND_INTERSTITIAL_AD__FREQUENCY, value);
        }

        /**
         * Gets the status of "Popup on back button exit" from app settings.
         * <p>
         * Default: {@code true}.
         *
         * @param context {@link Context}.
         * @return {@code true} if we allow pop-up ad that appears when user presses back button to
         * exit application.
         * @see #setPopupEnabledForBackButtonExit(Context, boolean)
         */
        public static boolean isPopupEnabledForBackButtonExit(@NonNull Context context) {
            // The resource flag acts as a master switch. When it is false, the stored setting is
            // never read, so turning it on with the setter has no effect.
            boolean resultFromStudio = context.getResources().getBoolean(R.bool.ads__master__popup_on_back_button_exit__enabled);
            if (!resultFromStudio) return false;
            return SimpleSettings.getBoolean(context, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, true);
        }

        /**
         * Sets pop-up ad that appears when user presses back button to exit application.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #isPopupEnabledForBackButtonExit(Context)
         */
        public static void setPopupEnabledForBackButtonExit(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__BACK_BUTTON_EXIT__POPUP__ENABLED, value);
        }

        /**
         * Gets the status of pop-up in case user selects menu item "Exit".
         * <p>
         * Default: {@code true}.
         *
         * @param context {@link Context}.
         * @return {@code true} if we allow pop-up ad when user selects menu item "Exit" to exit
         * application.
         */
        public static boolean isPopupEnabledForExitMenuItem(@NonNull Context context) {
            return SimpleSettings.getBoolean(context, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, true);
        }

        /**
         * Sets pop-up ad in case user selects menu item "Exit" to exit application.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #isPopupEnabledForExitMenuItem(Context)
         */
        public static void setPopupEnabledForExitMenuItem(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__EXIT_MENU_ITEM__POPUP__ENABLED, value);
        }

        /**
         * Second ad provider ID. No longer read from settings.
         *
         * @param context {@link Context}.
         * @return always {@code -1}.
         * @see #setSecondProviderId(Context, int)
         */
        @Deprecated
        public static int getSecondProviderId(@NonNull Context context) {
            // The stored provider ID is never read back, and the setter below still writes it.
            return -1;
        }

        /**
         * Sets second ad provider ID.
         *
         * @param context {@link Context}.
         * @param value   the ID.
         * @see #getSecondProviderId(Context)
         */
        public static void setSecondProviderId(@NonNull Context context, int value) {
            SimpleSettings.setValue(context, KEY__SECOND_PROVIDER__ID, value);
        }

        /**
         * Gets flag to know if we allow interstitial ad to show on player screen.
         * <p>
         * Default: {@code true}.
         *
         * @param context {@link Context}.
         * @return {@code true} to enable.
         * @see #setSecondInterstitialAdEnabledOnPlayerScreen(Context, boolean)
         */
        public static boolean isSecondInterstitialAdEnabledOnPlayerScreen(@NonNull Context context) {
            return SimpleSettings.getBoolean(context, KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN, true);
        }

        /**
         * Sets flag to know if we allow interstitial ad to show on player screen.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #isSecondInterstitialAdEnabledOnPlayerScreen(Context)
         */
        public static void setSecondInterstitialAdEnabledOnPlayerScreen(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__SECOND_PROVIDER__INTERSTITIAL_ON_PLAYER_SCREEN, value);
        }

        public static boolean areNoAdsRewardedVideosEnabled(@NonNull Context context) {
            // The resource flag can force this off regardless of the stored value. The stored
            // value only matters while the resource is true.
            if (!context.getResources().getBoolean(R.bool.ads__master__no_ads_rewarded_videos__enabled))
                return false;

            return SimpleSettings.getBoolean(context, KEY__NO_ADS_REWARDED_VIDEOS__ENABLED, true);
        }

        public static void setNoAdsRewardedVideosEnabled(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__ENABLED, value);
        }

        public static long getNoAdsRewardedVideosRewardedPeriod(@NonNull Context context) {
            // The default of 3,600,000 ms is 1 hour.
            return SimpleSettings.getLong(context, KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD, 3600000L);
        }

        public static void setNoAdsRewardedVideosRewardedPeriod(@NonNull Context context, long value) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__REWARDED_PERIOD, value);
        }

        public static long getNoAdsRewardedVideosEnding(@NonNull Context context) {
            // 0 means no reward ending has been stored.
            return SimpleSettings.getLong(context, KEY__NO_ADS_REWARDED_VIDEOS__ENDING, 0);
        }

        public static void setNoAdsRewardedVideosEnding(@NonNull Context context, long value) {
            SimpleSettings.setValue(context, KEY__NO_ADS_REWARDED_VIDEOS__ENDING, value);
        }

        /**
         * Increases the number of times interstitial ads were shown and returns it.
         *
         * @param context {@link Context}.
         * @return how many times interstitial ads were shown.
         */
        public static int incrementInterstitialShownCount(@NonNull Context context) {
            // This is not synchronized. Concurrent callers may store the same count.
            int result = SimpleSettings.getInt(context, KEY__INTERSTITIAL__SHOWN_COUNT, 0) + 1;
            SimpleSettings.setValue(context, KEY__INTERSTITIAL__SHOWN_COUNT, result);
            return result;
        }

        /**
         * Gets current consent status, or {@link ConsentStatus#UNKNOWN} if none is stored.
         *
         * @param context {@link Context}.
         * @see #setAdMobConsentStatus(Context, ConsentStatus)
         */
        @NonNull
        public static ConsentStatus getAdMobConsentStatus(@NonNull Context context) {
            // A missing or unknown stored name matches no enum constant and falls through to
            // UNKNOWN. Matching ignores case, so names written in any case still resolve.
            String lastUsedConsentStatus = SimpleSettings.getValue(context, KEY__AD_MOB__CONSENT_STATUS);

            for (ConsentStatus v : ConsentStatus.values())
                if (v.name().equalsIgnoreCase(lastUsedConsentStatus)) return v;

            return ConsentStatus.UNKNOWN;
        }

        /**
         * Sets current consent status.
         *
         * @param context {@link Context}.
         * @see #getAdMobConsentStatus(Context)
         */
        @NonNull
        public static void setAdMobConsentStatus(@NonNull Context context, @NonNull ConsentStatus status) {
            // The enum name is stored rather than its ordinal, so reordering ConsentStatus
            // constants keeps stored values readable.
            SimpleSettings.setValue(context, KEY__AD_MOB__CONSENT_STATUS, status.name());
        }

        //overwrite default to make sure constructor is not called
        private Ads() {}
    }//Ads

    /**
     * Feature switches.
     */
    public static final class Features {

        private static final String KEY_PREFIX = "features";
        /**
         * Default: {@link R.bool#feature__audio_effects__enabled}.
         */
        private static final String KEY__FEATURES__AUDIO_EFFECTS__ENABLED = KEY_PREFIX + ".audio_effects.enabled";
        /**
         * Default: {@link R.bool#feature__schedules__enabled}.
         */
        private static final String KEY__FEATURES__SCHEDULES__ENABLED = KEY_PREFIX + ".schedules.enabled";
        /**
         * Default: {@link R.bool#feature__news__enabled}.
         */
        private static final String KEY__FEATURES__NEWS__ENABLED = KEY_PREFIX + ".news.enabled";

        /**
         * @param context {@link Context}.
         * @return {@code true} if this feature is enabled.
         * @see #setAudioEffectsEnabled(Context, boolean)
         */
        public static boolean areAudioEffectsEnabled(@NonNull Context context) {
            // The resource value is only the default. Once the setter has stored a value, it wins
            // over the resource.
            return SimpleSettings.getBoolean(context, KEY__FEATURES__AUDIO_EFFECTS__ENABLED, context.getResources().getBoolean(R.bool.feature__audio_effects__enabled));
        }

        /**
         * Enables/disables this feature. Remember to call {@link #areAudioEffectsEnabled(Context)}
         * before doing anything with this feature.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #areAudioEffectsEnabled(Context)
         */
        public static void setAudioEffectsEnabled(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__FEATURES__AUDIO_EFFECTS__ENABLED, value);
        }

        /**
         * @param context {@link Context}.
         * @return {@code true} if this feature is enabled.
         * @see #setSchedulesEnabled(Context, boolean)
         */
        public static boolean areSchedulesEnabled(@NonNull Context context) {
            return SimpleSettings.getBoolean(context, KEY__FEATURES__SCHEDULES__ENABLED, context.getResources().getBoolean(R.bool.feature__schedules__enabled));
        }

        /**
         * Enables/disables this feature. Remember to call {@link #areSchedulesEnabled(Context)}
         * before doing anything with this feature.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #areSchedulesEnabled(Context)
         */
        public static void setSchedulesEnabled(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__FEATURES__SCHEDULES__ENABLED, value);
        }

        /**
         * @param context {@link Context}.
         * @return {@code true} if this feature is enabled.
         * @see #setNewsEnabled(Context, boolean)
         */
        public static boolean areNewsEnabled(@NonNull Context context) {
            return SimpleSettings.getBoolean(context, KEY__FEATURES__NEWS__ENABLED, context.getResources().getBoolean(R.bool.feature__news__enabled));
        }

        /**
         * Enables/disables this feature. Remember to call {@link #areNewsEnabled(Context)}
         * before doing anything with this feature.
         *
         * @param context {@link Context}.
         * @param value   {@code true} to enable.
         * @see #areNewsEnabled(Context)
         */
        public static void setNewsEnabled(@NonNull Context context, boolean value) {
            SimpleSettings.setValue(context, KEY__FEATURES__NEWS__ENABLED, value);
        }

        /**
         * Checks if all features are on.
         * <p>
         * Currently 3 features:
         * <ul>
         * <li>Radio schedule</li>
         * <li>Audio effects</li>
         * <li>News</li>
         * </ul>
         *
         * @see #areSchedulesEnabled(Context)
         * @see #areAudioEffectsEnabled(Context)
         * @see #areNewsEnabled(Context)
         */
        public static boolean areAllFeaturesEnabled(@NonNull Context context) {
            // This short-circuits from left to right. Each check reads the stored value, falling
            // back to its resource default.
            return areAudioEffectsEnabled(context) && areSchedulesEnabled(context) &&
                    areNewsEnabled(context);
        }

        //overwrite default to make sure constructor is not called
        private Features() {}
    }//Features

    /**
     * Firebase-related settings.
     */
    public static final class Firebase {

        private static final String KEY_PREFIX = "firebase";

        /**
         * Default: {@code 0}.
         */
        private static final String KEY_EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT = KEY_PREFIX + ".event_user_listened_to_radio_for_1_plus_minutes_last_sent";
        /**
         * Default: {@code 0}.
         */
        private static final String KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS__LAST_SENT = KEY_PREFIX + ".user_kept_app_for_3plus_days__last_sent";

        /**
         * @param context {@link Context}.
         * @return the last time (milliseconds) when application sent event "user listened to
         * radio for 1+ minutes", or {@code 0} if application has never sent it.
         */
        public static long getEventUserListenedToRadioFor1PlusMinutesLastSent(@NonNull Context context) {
            // A value of 0 means the event was never sent.
            return SimpleSettings.getLong(context, KEY_EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT, 0L);
        }

        /**
         * @param value the new value to update to system.
         * @see #getEventUserListenedToRadioFor1PlusMinutesLastSent(Context)
         */
        public static void setEventUserListenedToRadioFor1PlusMinutesLastSent(@NonNull Context context, long value) {
            SimpleSettings.setValue(context, KEY_EVENT_USER_LISTENED_TO_RADIO_FOR_1_PLUS_MINUTES_LAST_SENT, value);
        }

        /**
         * @param context {@link Context}.
         * @return the last time (milliseconds) when application sent event "user kept app for 3+
         * days", or {@code 0} if application has never sent it.
         */
        public static long getEventUserKeptAppFor3plusDaysLastSent(@NonNull Context context) {
            // A value of 0 means the event was never sent.
            return SimpleSettings.getLong(context, KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS__LAST_SENT, 0L);
        }

        /**
         * @param value the new value to update to system.
         * @see #getEventUserKeptAppFor3plusDaysLastSent(Context)
         */
        public static void setEventUserKeptAppFor3plusDaysLastSent(@NonNull Context context, long value) {
            SimpleSettings.setValue(context, KEY_EVENT_USER_KEPT_APP_FOR_3PLUS_DAYS__LAST_SENT, value);
        }

        //overwrite default to make sure constructor is not called
        private Firebase() {}

    }//Firebase


    /**
     * Live-stream player settings.
     */
    public static final class Player {

        /**
         * The fixed prefix namespaces the broadcast action so it is unique to this class. Changing
         * it breaks receivers listening for the old action.
         */
        private static final String UUID = "e18b3c55-6dd1-4d89-8349-47787b000567";

        public static final String MSG__STREAM_TYPE_CHANGED = UUID + ".stream_type_changed";

        private static final String KEY_PREFIX = "player";

        /**
         * Stream type to be used by live-stream player, can be:
         * <ul>
         * <li>{@link AudioManager#STREAM_MUSIC}, or</li>
         * <li>{@link AudioManager#STREAM_RING}.</li>
         * </ul>
         * Default: {@link AudioManager#STREAM_MUSIC}
         */
        private static final String KEY__STREAM_TYPE = KEY_PREFIX + ".stream_type";

        /**
         * Gets the stream type, falling back to {@link AudioManager#STREAM_MUSIC} for unknown
         * values.
         */
        public static int getStreamType(@NonNull Context context) {
            // Only STREAM_RING and STREAM_MUSIC are passed through. Any other stored int falls
            // back to STREAM_MUSIC.
            int result = SimpleSettings.getInt(context, KEY__STREAM_TYPE, AudioManager.STREAM_MUSIC);

            switch (result) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    return result;
            }

            return AudioManager.STREAM_MUSIC;
        }

        /**
         * Sends the {@link #MSG__STREAM_TYPE_CHANGED} message.
         */
        public static void setStreamType(@NonNull Context context, int value) {
            // The broadcast is sent only when a valid value is stored. It is sent even if the
            // value equals the current one, and unsupported types neither store nor broadcast.
            switch (value) {
                case AudioManager.STREAM_RING:
                case AudioManager.STREAM_MUSIC:
                    SimpleSettings.setValue(context, KEY__STREAM_TYPE, value);
                    // The broadcast goes out after the write, so receivers reading getStreamType
                    // see the new value.
                    Gi3.sendBroadcast(context, MSG__STREAM_TYPE_CHANGED);
                    break;
            }
        }

        private Player() {}//constructor

    }//Player


}//AppSettings
