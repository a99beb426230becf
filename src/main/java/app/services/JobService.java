/*
 * Runs the app's background jobs inside one service: each job is an Intent whose action picks a
 * CommandHandler subclass, and onHandleWork dispatches to it. Callers build those Intents with the
 * nested IntentBuilder, which either enqueues the work through JobIntentService or turns it into a
 * PendingIntent for alarms. Several jobs arm later jobs this way: the reminder updater schedules
 * the reminder notification, and the radio alarm updater schedules one runner per enabled schedule
 * plus its own next run. The handlers share state only through AppSettings and the radio channels
 * content provider. On API 26 and above, start commands run one at a time on a private
 * single-thread executor.
 */
package app.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.DateTime;
import app.utils.GoogleAnalytics;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.res.intents.ServiceBuilder;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandHandler;
import bratania.android.wls.CommandReceiver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the app's background jobs one after another, based on {@link JobIntentService}.
 *
 * @see JobIntentService
 */
public final class JobService extends JobIntentService {

    /**
     * Prefix for every action and extra name below, keeping them distinct from other strings; the
     * radio alarm updater declares its own UUID that hides this one inside it.
     */
    private static final String UUID                                     = "c4196ed6-ed3c-47da-9fe5-67eb551fb2af";
    public static final  String ACTION_UPDATE_APP_USE_REMINDER           = UUID + ".UPDATE_APP_USE_REMINDER";
    public static final  String ACTION_REMIND_USER_TO_USE_APP            = UUID + ".REMIND_USER_TO_USE_APP";
    public static final  String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = UUID + ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    public static final  String ACTION_RUN_RADIO_SCHEDULE                = UUID + ".RUN_RADIO_SCHEDULE";
    public static final  String ACTION_UPDATE_AD_SETTINGS                = UUID + ".UPDATE_AD_SETTINGS";
    public static final  String ACTION_RUN_PENDING_INTENT                = UUID + ".RUN_PENDING_INTENT";
    public static final  String ACTION_SEND_ANALYTICS_EVENT              = UUID + ".SEND_ANALYTICS_EVENT";

    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String  EXTRA_RADIO_SCHEDULE_ID                  = UUID + ".RADIO_SCHEDULE_ID";
    @Param(dataTypes = PendingIntent.class, type = Param.Type.INPUT)
    public static final String  EXTRA_PENDING_INTENT                     = UUID + ".PENDING_INTENT";
    @Param(dataTypes = GoogleAnalytics.Action.class, type = Param.Type.INPUT)
    public static final String  EXTRA_ANALYTICS_EVENT                    = UUID + ".ANALYTICS_EVENT";

    private final Go go = App.newGo("JobService");

    /** Runs the work of start commands on API 26 and above. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        go.d("#onStartCommand() >> " + intent);
        // On API 26 and above the work runs on this service's own worker thread, one job after
        // another, rather than through the JobIntentService queue used on older versions; the
        // service stops itself once the work of its latest start is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            worker.execute(() -> {
                onHandleWork(intent);
                // stopSelf(startId) only stops the service when startId is the latest start it
                // received, so an earlier job finishing does not end the service while a later one
                // is still queued.
                stopSelf(startId);
            });
            // START_NOT_STICKY: if the process is killed, the system does not recreate the service
            // just to run this intent again.
            return START_NOT_STICKY;
        } else
            return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Jobs already handed to the executor still run, but no new ones are accepted; this call
        // does not wait for them.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        go.d("#onHandleWork() >> " + intent);
        final String action = intent.getAction();
        // Intents without an action are dropped, and an action matching none of the cases below is
        // ignored as well.
        if (action == null) return;
        switch (action) {
            case ACTION_UPDATE_APP_USE_REMINDER:
                new AppUseReminderUpdater(intent).run();
                break;

            case ACTION_REMIND_USER_TO_USE_APP:
                new AppUseReminder(intent).run();
                break;

            case ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES:
                new AlarmsUpdaterForRadioSchedules(intent).run();
                break;

            case ACTION_RUN_RADIO_SCHEDULE:
                new RadioScheduleRunner(intent).run();
                break;

            case ACTION_UPDATE_AD_SETTINGS:
                new AdSettingsUpdater(intent).run();
                break;

            case ACTION_RUN_PENDING_INTENT: {
                // The PendingIntent travels as a parcelable extra; a missing one is skipped, and a
                // failure to send, such as a cancelled PendingIntent, is only logged.
                final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
                if (pendingIntent != null)
                    try {
                        pendingIntent.send();
                    } catch (Throwable t) {
                        go.e(t);
                    }
                break;
            }

            case ACTION_SEND_ANALYTICS_EVENT:
                new AnalyticsEventSender(intent).run();
                break;
        }
    }

    /**
     * Returns the service itself, used as the Context for builders, settings and resources by the
     * handler classes below.
     */
    @NonNull
    private Context getContext() {
        return this;
    }

    /**
     * Builds the Intent for one JobService action, sets the extras that action reads, and starts
     * it as JobIntentService work; every factory method leaves the Intent data null.
     */
    public static final class IntentBuilder extends ServiceBuilder {

        /**
         * Job Id.
         */
        private static final int JOB_ID = 0;

        @NonNull
        public static IntentBuilder newAppUseReminderUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }

        @NonNull
        public static IntentBuilder newAppUseReminder(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }

        @NonNull
        public static IntentBuilder newAlarmsUpdaterForRadioSchedules(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES, null);
        }

        /**
         * The runner reads the id back with a default of -1, so -1 cannot serve as a real schedule
         * id.
         */
        @NonNull
        public static IntentBuilder newRadioScheduleRunner(@NonNull Context context, long radioScheduleId) {
            return new IntentBuilder(context, ACTION_RUN_RADIO_SCHEDULE, null)
                    .setRadioScheduleId(radioScheduleId);
        }

        @NonNull
        public static IntentBuilder newAdSettingsUpdater(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_AD_SETTINGS, null);
        }

        @NonNull
        public static IntentBuilder newPendingIntentRunner(@NonNull Context context, @NonNull PendingIntent pendingIntent) {
            return new IntentBuilder(context, ACTION_RUN_PENDING_INTENT, null)
                    .setPendingIntent(pendingIntent);
        }

        @NonNull
        public static IntentBuilder newAnalyticsEventSender(@NonNull Context context, @NonNull GoogleAnalytics.Action action) {
            return new IntentBuilder(context, ACTION_SEND_ANALYTICS_EVENT, null)
                    .setAnalyticsEvent(action);
        }

        /**
         * Targets JobService explicitly, so the intent reaches this service whatever the action
         * string.
         */
        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, new Intent(context, JobService.class)
                    .setAction(action)
                    .setData(data));
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * The unchecked cast to T lets a caller receive the builder as whatever IntentBuilder type
         * it expects without a cast of its own; the factory methods chain these setters.
         */
        public <T extends IntentBuilder> T setRadioScheduleId(long radioScheduleId) {
            getIntent().putExtra(EXTRA_RADIO_SCHEDULE_ID, radioScheduleId);
            return (T) this;
        }

        public <T extends IntentBuilder> T setPendingIntent(@Nullable PendingIntent pendingIntent) {
            getIntent().putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            return (T) this;
        }

        public <T extends IntentBuilder> T setAnalyticsEvent(@Nullable GoogleAnalytics.Action analyticsEvent) {
            getIntent().putExtra(EXTRA_ANALYTICS_EVENT, analyticsEvent);
            return (T) this;
        }

        @Override
        @Nullable
        public ComponentName start() {
            // Uses JobIntentService.enqueueWork instead of the base class start, so the work goes
            // through JobScheduler on API 26 and above and through startService before that; there
            // is no ComponentName to report, hence null.
            JobIntentService.enqueueWork(getContext(), JobService.class, JOB_ID, build());
            return null;
        }
    }

    /**
     * Arms a repeating wake-up alarm that fires the app-use reminder 30 days after the last
     * recorded app use and every 30 days after that.
     */
    private final class AppUseReminderUpdater extends CommandHandler {

        private final Go go = App.newGo("AppUseReminderUpdater");

        public AppUseReminderUpdater(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                final long userLastAppUse = AppSettings.getUserLastAppUse(getContext());
                // A last-use time of zero or less is treated as no recorded use, and no alarm is
                // set.
                if (userLastAppUse > 0) {
                    final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Example: a last use at time T gives a first reminder at T + 30 × 86,400,000
                    // ms, that is T + 2,592,000,000 ms.
                    final long triggerTime = userLastAppUse + AlarmManager.INTERVAL_DAY * 30;
                    go.i("setting an alarm to remind user to use app at: " + new Date(triggerTime));
                    // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same reminder
                    // intent, so the alarm armed by an earlier run no longer fires and only this
                    // schedule stays.
                    am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY * 30,
                            IntentBuilder.newAppUseReminder(getContext())
                                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            } catch (Throwable t) {
                go.e(t);
            }
        }
    }

    /**
     * Posts the reminder notification, which opens MainActivity as a restarted task when tapped.
     */
    private final class AppUseReminder extends CommandHandler {

        private final String CLASSNAME         = getClass().getName();
        /**
         * A fixed tag and id mean each new reminder replaces the one already shown rather than
         * stacking.
         */
        private final String NOTIFICATION_TAG  = CLASSNAME;
        private final int    NOTIFICATION_ID   = 0;
        private final Go     go                = App.newGo("AppUseReminder");

        public AppUseReminder(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                final Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its extras each time a
                // reminder is posted.
                final PendingIntent piNotifContent = new MainActivity.IntentBuilder(getContext())
                        .makeRestartTask()
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                final String msg = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
                // The vibration pattern {0, 500} starts at once and vibrates for 500 ms;
                // auto-cancel removes the notification once it is tapped.
                final NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getContext())
                        .setTicker(msg)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.ic__stat__main)
                        .setLargeIcon(largeIcon)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0, 500})
                        .setAutoCancel(true)
                        .setContentIntent(piNotifContent);
                // The default notification sound is only set when the device reports one.
                final Uri notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notifSound != null)
                    notifBuilder.setSound(notifSound);

                final NotificationManager notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifMan.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notifBuilder.build());

                // The icon bitmap is recycled only after the notification has been built and
                // posted with it.
                largeIcon.recycle();
            } catch (Throwable t) {
                go.e(t);
            }
        }
    }

    /**
     * Schedules runner for radio schedules.
     */
    private final class AlarmsUpdaterForRadioSchedules extends CommandHandler {

        /**
         * Hides JobService.UUID: alone it keys this updater's own alarm, and with "." plus a
         * schedule id it keys each schedule's runner alarm, so each schedule gets a distinct key.
         */
        private final String UUID = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99";
        private final Go go = App.newGo("AlarmsUpdaterForRadioSchedules");

        public AlarmsUpdaterForRadioSchedules(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            // Starts at Long.MAX_VALUE so the first schedule's alarm time always wins Math.min; it
            // is only read after at least one row has been seen.
            long nearestAlarmTime = Long.MAX_VALUE;

            Cursor cursor = null;
            try {
                // Only rows whose enabled column equals 1 are returned.
                cursor = getContentResolver().query(
                        SimpleContract.getContentUri(JobService.this, RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class),
                        null,
                        Strings.join("enabled", '=', 1),
                        null,
                        null);
                // With no cursor or no enabled schedules the method returns from inside try, so
                // the cursor is still closed but neither a runner nor the next run of this updater
                // is scheduled.
                if (cursor == null || !cursor.moveToFirst()) return;
                final long beginOfTodayMillis = DateTime.beginOfToday().getTimeInMillis();
                do {
                    final long radioScheduleId = cursor.getLong(cursor.getColumnIndex("_id"));
                    final long timeInDay = cursor.getLong(cursor.getColumnIndex("time_in_day"));
                    final long alarmTime;
                    // time_in_day is milliseconds since midnight; if it is still ahead of the
                    // current time of day the alarm is today, otherwise the same time tomorrow.
                    // Example: 28,800,000 (08:00) checked at 10:00 gives the beginning of today
                    // plus 86,400,000 + 28,800,000 ms; checked at 07:00 it gives today 08:00. A
                    // time equal to now goes to tomorrow.
                    if (timeInDay > System.currentTimeMillis() - beginOfTodayMillis)
                        alarmTime = beginOfTodayMillis + timeInDay;
                    else
                        alarmTime = beginOfTodayMillis + timeInDay + AlarmManager.INTERVAL_DAY;
                    nearestAlarmTime = Math.min(nearestAlarmTime, alarmTime);
                    go.i("#runJob() >> scheduling RadioScheduleRunner for radio schedule #" + radioScheduleId
                            + ", at: " + new Date(alarmTime));
                    final PendingIntent cmdRadioScheduleRunner = IntentBuilder
                            .newRadioScheduleRunner(getContext(), radioScheduleId)
                            .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    CommandReceiver.scheduleCommand(getContext(), cmdRadioScheduleRunner, UUID + "." + radioScheduleId, alarmTime, 5000L);
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null) cursor.close();
            }

            // This updater re-arms itself at the earliest runner time found, so once that schedule
            // fires the alarms are worked out again from the then-current time.
            go.i("#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: " + new Date(nearestAlarmTime));
            final PendingIntent cmdAlarmsUpdaterForRadioSchedules = IntentBuilder
                    .newAlarmsUpdaterForRadioSchedules(getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
            CommandReceiver.scheduleCommand(getContext(), cmdAlarmsUpdaterForRadioSchedules, UUID, nearestAlarmTime, 5000L);
        }
    }

    /**
     * Starts playback for one radio schedule if it is still enabled and due today, and disables a
     * one-shot schedule after starting it.
     */
    private final class RadioScheduleRunner extends CommandHandler {

        private final Go go = App.newGo("RadioScheduleRunner");

        public RadioScheduleRunner(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            go.i("#run()");
            // -1 marks a missing id; nothing runs then.
            final long radioScheduleId = getIntent().getLongExtra(EXTRA_RADIO_SCHEDULE_ID, -1);
            if (radioScheduleId != -1) {
                final Uri scheduleUri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.Schedules.class, radioScheduleId);
                Cursor cursor = null;
                try {
                    cursor = getContentResolver()
                            .query(scheduleUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // A schedule disabled after its alarm was set is skipped.
                        if (0 == cursor.getInt(cursor.getColumnIndex("enabled"))) return;
                        final int daysInWeek = cursor.getInt(cursor.getColumnIndex("days_in_week"));
                        // days_in_week of 0 marks a one-shot schedule that runs on any day; a
                        // non-zero value must include today according to
                        // Schedules.daysInWeekIncludesTodayCalendar.
                        if (daysInWeek != 0 && !RadioChannelsProvider.Schedules.daysInWeekIncludesTodayCalendar(daysInWeek)) return;
                        final long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
                        final String strBackupMediaUri = cursor.getString(cursor.getColumnIndex("backup_media_uri"));
                        final long timeToStop = cursor.getLong(cursor.getColumnIndex("stop_after"));
                        // An empty backup_media_uri becomes null; a stop_after above 0 is an
                        // offset from now, so 3,600,000 stops playback an hour after this start,
                        // while 0 or less gives Long.MAX_VALUE, meaning no stop time.
                        RadioChannelPlayerService.IntentBuilder.newChannelPlayer(getContext(), channelId)
                                .setBackupMediaUri(TextUtils.isEmpty(strBackupMediaUri) ? null : Uri.parse(strBackupMediaUri))
                                .setStopTime(timeToStop > 0 ? System.currentTimeMillis() + timeToStop : Long.MAX_VALUE)
                                .start();
                        //  A schedule without days in week runs once, so it gets disabled.
                        if (daysInWeek == 0)
                            CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, scheduleUri.getAuthority())
                                    .addOperations(CPOBuilder.newUpdate(scheduleUri).withValue("enabled", 0).build())
                                    .start();
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }
    }

    /**
     * Downloads ad settings as one JSON object from the app's radio web server and stores them
     * through AppSettings.Ads.
     */
    private final class AdSettingsUpdater extends CommandHandler {

        private final Go go = App.newGo("AdSettingsUpdater");

        public AdSettingsUpdater(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                // Runs only when the resource flag ads__sync_settings_with_server is true and a
                // network is available; otherwise nothing is changed and the last sync time stays
                // as it was.
                if (getResources().getBoolean(R.bool.ads__sync_settings_with_server)
                        && Networks.isNetworkAvailable(getContext())) {

                    final RadioWebService.Server server = RadioWebService.ServerFactory.getServer(getContext());
                    final JSONObject settings;
                    // The server object picks between the API 3 request and a plain HTTP request
                    // built here.
                    if (server.useApi3()) {
                        go.d("Requesting ad-settings: " + server.getHost() + ":" + server.getPort());
                        final InputStream contentStream = new BufferedInputStream(Api3.requestAdSettings(getContext(), server));
                        settings = parseAdSettingsAndClose(contentStream);
                    } else {
                        // Locale.US keeps the port in ASCII digits whatever the device locale;
                        // host and path are set as encoded, so they enter the URL unchanged.
                        final String url = new Uri.Builder()
                                .scheme(server.getScheme())
                                .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                                .encodedPath(server.getUriPathForAds())
                                .build()
                                .toString();
                        go.d(url);
                        HttpURLConnection conn = RadioWebService.setupConnection(server, Networks.openHttpConnection(url));
                        // Basic authentication: username:password is Base64-encoded with NO_WRAP
                        // so no line break ends up inside the header value.
                        final String authorizationValue = "Basic " + Base64.encodeToString(String.format("%s:%s",
                                server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP);
                        conn.setRequestProperty("Authorization", authorizationValue);
                        try {
                            conn.connect();
                            go.d("responseCode=" + conn.getResponseCode());
                            // The stream is read and closed before disconnect() runs in finally,
                            // which also happens when reading fails.
                            settings = parseAdSettingsAndClose(conn.getInputStream());
                        } finally {
                            conn.disconnect();
                        }
                    }

                    // optBoolean and optInt give false and 0 for missing or mistyped keys, so an
                    // absent setting is stored as false or 0.
                    AppSettings.Ads.setPopupNativeEnabled(getContext(), settings.optBoolean("ads_popup_native_enabled"));
                    AppSettings.Ads.setInterstitialStartAt(getContext(), settings.optInt("ads_interstitial_start_at"));
                    AppSettings.Ads.setInterstitialFrequency(getContext(), settings.optInt("ads_interstitial_frequency"));

                    AppSettings.Ads.setPopupEnabledForBackButtonExit(getContext(), settings.optBoolean("back_button_exit__popup__enabled"));
                    AppSettings.Ads.setPopupEnabledForExitMenuItem(getContext(), settings.optBoolean("exit_menu_item__popup__enabled"));

                    AppSettings.Ads.setSecondInterstitialAdEnabledOnPlayerScreen(getContext(),
                            settings.optBoolean("second_provider__interstitial_on_player_screen"));
                    AppSettings.Ads.setSecondInterstitialAdStartAt(getContext(), settings.optInt("second_provider__interstitial__start_at"));
                    AppSettings.Ads.setSecondInterstitialAdFrequency(getContext(), settings.optInt("second_provider__interstitial__frequency"));

                    AppSettings.Ads.setNoAdsRewardedVideosEnabled(getContext(),
                            settings.optBoolean("no_ads_rewarded_videos__enabled", false));
                    // The rewarded period arrives in hours and is stored in milliseconds; a
                    // missing value defaults to 1 hour, or 3,600,000 ms, and 24 gives 86,400,000
                    // ms.
                    AppSettings.Ads.setNoAdsRewardedVideosRewardedPeriod(getContext(),
                            settings.optLong("no_ads_rewarded_videos__rewarded_period", 1 /*default value*/) * 60 * 60 * 1000);

                    String secondInterstitialAdProviderClassname = null;
                    // Case-insensitive full match of second_provider_for_ plus the quoted country
                    // code, where quoting makes any regex characters in the code literal. Example:
                    // code us matches the key SECOND_PROVIDER_FOR_US; the first matching key wins,
                    // and without one the generic second_provider key is read, giving an empty
                    // string if it is missing too.
                    final String regSpecificForCountry = "(?i)^second_provider_for_"
                            + Pattern.quote(AppSettings.getWebServiceCountryCode(getContext())) + "$";
                    for (Iterator<String> i = settings.keys(); i.hasNext(); ) {
                        final String key = i.next();
                        if (key != null && key.matches(regSpecificForCountry)) {
                            secondInterstitialAdProviderClassname = settings.optString(key);
                            break;
                        }
                    }
                    if (secondInterstitialAdProviderClassname == null)
                        secondInterstitialAdProviderClassname = settings.optString("second_provider");

                    // Reached only when every step above succeeded; any exception jumps to the
                    // catch and leaves the previous sync time.
                    AppSettings.Ads.setLastServerSynced(getContext(), System.currentTimeMillis());
                }
            } catch (Throwable t) {
                go.e(t);
            }
        }

        /**
         * Reads the response body into a string and parses it as a JSON object, closing the stream
         * in every case.
         */
        @NonNull
        private JSONObject parseAdSettingsAndClose(InputStream input) throws IOException {
            final StringBuilder response = new StringBuilder();
            final byte[] buf = new byte[8192];
            try {
                // Reading stops at end of stream, when the handler is interrupted or cancelled, or
                // once more than 1024 characters are held; the size check runs before each read of
                // up to 8192 bytes, so a first read of 1,500 bytes ends the loop with all 1,500
                // kept.
                for (int read; !isInterrupted() && !isCancelled() && response.length() <= 1024 && (read = input.read(buf)) >= 0; ) {
                    // Each chunk is decoded on its own with the platform default charset.
                    response.append(new String(buf, 0, read));
                }
            } finally {
                input.close();
            }
            go.d("ad-settings => " + response);
            try {
                return new JSONObject(response.toString());
            } catch (JSONException e) {
                // Wrapped as IOException so a malformed body ends in run()'s catch just like a
                // network error.
                throw new IOException(e);
            }
        }
    }

    /**
     * Sends one GoogleAnalytics.Action taken from the intent; USER_KEPT_APP_FOR_3PLUS_DAYS is not
     * sent again once its send time has been recorded.
     */
    private final class AnalyticsEventSender extends CommandHandler {

        public AnalyticsEventSender(@NonNull Intent intent) {
            super(intent);
        }

        @Override
        public void run() {
            try {
                final GoogleAnalytics.Action event = (GoogleAnalytics.Action) getIntent().getSerializableExtra(EXTRA_ANALYTICS_EVENT);
                // A missing event ends the job before finish(), as does the early return below.
                if (event == null) return;
                switch (event) {
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        // A recorded send time above zero means this event was already sent, so it
                        // is skipped.
                        if (AppSettings.Firebase.getEventUserKeptAppFor3plusDaysLastSent(getContext()) > 0)
                            return;
                }

                event.sendEvent(getContext());

                // The send time is stored only after sendEvent() returns, so a failing send leaves
                // the event open to a later attempt.
                switch (event) {
                    case USER_KEPT_APP_FOR_3PLUS_DAYS:
                        AppSettings.Firebase.setEventUserKeptAppFor3plusDaysLastSent(getContext(), System.currentTimeMillis());
                }

                // The finally block checks isFinished() and calls sendPostPendingIntents() then;
                // the early returns skip finish() but still pass through finally.
                finish();
            } catch (Throwable t) {
                go.e(t);
            } finally {
                if (isFinished()) sendPostPendingIntents();
            }
        }
    }
}
