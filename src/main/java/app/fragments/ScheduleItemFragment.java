/*
 * Shows and edits one radio schedule (enabled flag, time of day, weekdays, channel, backup audio
 * and stop-after period) and saves it as a content-provider batch. Two view models supply cursors:
 * one for the schedule row by ID and one for the channel row by channel_id. The user's edits go
 * into the settings bundle, and every getter prefers a settings value over the schedule row.
 * Pickers either return through fad7Messenger, keyed by task ID, or through onActivityResult,
 * keyed by request code, and each change invalidates the options menu so the Save check runs
 * again. Save writes only the edited keys as an insert or an update, then runs the batch with a
 * pending intent from JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules.
 */
package app.fragments;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DateTime;
import app.utils.URIs;

import com.facebook.drawee.view.SimpleDraweeView;

import dik.arch.AcuVm;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.intents.Intents;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ScheduleItemFragment extends BaseFragment implements MessengerProvider<Fad7> {

    /**
     * Prefix for every extra key and for the settings ID, which keeps them apart from keys used by
     * other classes.
     */
    private static final String CLASSNAME = ScheduleItemFragment.class.getName();
    private static final String UUID = "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf";

    /**
     * Long.<br>
     * ID of the schedule for you to show as an editor. {@code -1} indicates that you want to create a new
     * schedule.
     */
    @Param(type = Param.Type.INPUT, dataTypes = long.class)
    public static final String EXTRA_SCHEDULE_ID = CLASSNAME + ".SCHEDULE_ID";

    /**
     * Boolean, default value is {@code false}.<br>
     * After saving, whether to finish {@link DialogWhenLargeActivity} or not.
     */
    @Param(type = Param.Type.INPUT, dataTypes = boolean.class)
    public static final String EXTRA_FINISH_ACTIVITY_ON_SAVED = CLASSNAME + ".FINISH_ACTIVITY_ON_SAVED";

    /**
     * This private key and the ones below name entries in the settings bundle, not in the
     * arguments. An entry exists only once the user has changed that field, or for the channel
     * once it was copied from the row, and save writes only the entries that exist.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = boolean.class)
    private static final String EXTRA_ENABLED = CLASSNAME + ".ENABLED";

    @Param(type = Param.Type.IN_OUT, dataTypes = long.class)
    private static final String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";

    @Param(type = Param.Type.IN_OUT, dataTypes = long.class)
    private static final String EXTRA_TIME_IN_DAY = CLASSNAME + ".TIME_IN_DAY";

    @Param(type = Param.Type.IN_OUT, dataTypes = int.class)
    private static final String EXTRA_DAYS_IN_WEEK = CLASSNAME + ".DAYS_IN_WEEK";

    @Param(type = Param.Type.IN_OUT, dataTypes = String.class)
    private static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";

    /**
     * Stop-after length in milliseconds. STOP_AFTER_PERIODS below holds 0 (none), 5, 10, 20 and 30
     * minutes and 1 hour, and picker index i maps to entry i.
     */
    @Param(type = Param.Type.IN_OUT, dataTypes = long.class)
    private static final String EXTRA_STOP_AFTER = CLASSNAME + ".STOP_AFTER";

    /**
     * Periods for {@link #EXTRA_STOP_AFTER} in milliseconds.
     */
    private static final long[] STOP_AFTER_PERIODS = {
            0,
            300000,
            600000,
            1200000,
            1800000,
            3600000
    };

    /**
     * View model whose cursor is aimed at the radio channels table when built, with a query
     * parameter of value 1 appended to the URI. runNewRadioChannelModelQuery later narrows it to
     * one channel_id.
     */
    protected static final class RadioChannelModel extends AcuVm {

        /**
         * Constructor.
         *
         * @param application
         *         Android Application.
         */
        public RadioChannelModel(@NonNull Application application) {
            super(application);
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class,
                                                          RadioChannelsProvider.RadioChannels.class).buildUpon()
                                     .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.limit", Integer.toString(1)).build(), null,
                             null, null, null);
        }

    }//end protected static final class RadioChannelModel

    /**
     * Sets no query when built; onCreate gives its cursor the item URI for EXTRA_SCHEDULE_ID.
     */
    protected static final class ScheduleModel extends AcuVm {

        /**
         * Constructor.
         *
         * @param application
         *         Android Application.
         */
        public ScheduleModel(@NonNull Application application) {
            super(application);
        }

    }//end protected static final class ScheduleModel

    private final Go go = App.newGo("ScheduleItemFragment");
    private Cursor cursorSchedule;
    private ScheduleModel scheduleModel;
    private Cursor cursorRadioChannel;
    private RadioChannelModel radioChannelModel;
    private CompoundButton switchEnabled;
    private SimpleDraweeView draweeRadioLogo;
    private TextView textTimeInDay;
    private TextView textDaysInWeek;
    private TextView textRadioChannel;
    private TextView textBackupMusic;
    private TextView textStopAfter;

    private static final int REQ_PICK_RADIO_CHANNEL = 0;
    private static final int REQ_PICK_BACKUP_MUSIC = 1;

    private static final int TASK__DAYS_IN_WEEK_PICKER = 0;
    private static final int TASK__STOP_AFTER_PICKER = 1;

    /**
     * Defaults to false, so a host that embeds this fragment without the argument stays open after
     * Save; startActivityAsEditor sets it to true.
     */
    private boolean shouldFinishActivityOnSaved() {
        return getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, false);
    }

    /**
     * Starts an activity to show this fragment inside in order to add/edit a schedule.
     *
     * @param context
     *         Android Context.
     * @param scheduleId
     *         ID of the schedule you want to edit, {@code -1} if you want to add a new schedule.
     */
    public static void startActivityAsEditor(@NonNull Context context, long scheduleId) {
        // Puts the ID and the finish flag into the fragment arguments and opens
        // DialogWhenLargeActivity hosting this fragment, so the activity closes once Save is
        // chosen.
        final Bundle args = new Bundle();
        args.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        args.putBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, true);

        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(ScheduleItemFragment.class, args)
                .setTitle(R.string.schedules)
                .start();
    }

    /**
     * Call {@link #startActivityAsEditor(Context, long)} with the schedule ID being {@code -1L}.
     */
    public static void startActivityAsEditor(@NonNull Context context) {
        // -1 is the ID that save turns into an insert rather than an update.
        startActivityAsEditor(context, -1L);
    }

    /**
     * Formats {@link #EXTRA_DAYS_IN_WEEK} value to a list of short day names, or {@code null} if the input value
     * contains no day.
     *
     * @param daysInWeek
     *         the value of {@link #EXTRA_DAYS_IN_WEEK}.
     * @return the formatted string or {@code null}.
     */
    @Nullable
    public static CharSequence formatDaysInWeekString(@NonNull int daysInWeek) {
        // Stays null until a day matches, so a mask with no matching entries returns null rather
        // than an empty string; updateTextDaysInWeek shows the none text for it.
        StringBuilder result = null;
        Calendar tmpCal = DateTime.beginOfToday();
        DateFormat dayNameFormat = new SimpleDateFormat("EE");
        SparseIntArray mapScheduleDaysToCalendarDays = RadioChannelsProvider.Schedules.getMapScheduleDaysToCalendarDays();
        // A day counts only when every bit of its DAYS_IN_WEEK entry is set in the mask. Names are
        // appended in DAYS_IN_WEEK order and joined by ", ", so two matching entries give "name1,
        // name2".
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++)
            if ((RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]) {
                if (result != null) {
                    result.append(',').append(' ');
                } else {
                    result = new StringBuilder();
                }
                // The provider's map turns the schedule-day bit into a Calendar day of week.
                // Setting that field on today's calendar moves it within the current week, and the
                // "EE" format then yields the short day name in the default locale.
                tmpCal.set(Calendar.DAY_OF_WEEK, mapScheduleDaysToCalendarDays.get(RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]));
                result.append(dayNameFormat.format(tmpCal.getTime()));
            }
        return result;
    }

    @Override
    protected Object getSettingsId() {
        // The ID holds no schedule ID, so every editor instance shares one settings bundle
        // whatever schedule it shows.
        return CLASSNAME + "." + UUID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks the fragment as having an options menu so that onCreateOptionsMenu runs and Save
        // can appear.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
        // The settings outlive the editor, so a new one starts from its schedule, not the last editor's choices.
        if (savedInstanceState == null) getSettings().clear();

        // Each new schedule cursor goes to changeScheduleCursor, which refreshes every field. When
        // the ID is -1 the code treats an empty cursor as having no stored values.
        scheduleModel = ViewModelProviders.of(this).get(ScheduleModel.class);
        scheduleModel.cursor
                .setParams(SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class,
                                                            getArguments().getLong(EXTRA_SCHEDULE_ID, -1L)), null, null, null, null)
                .observe(this, this::changeScheduleCursor);

        radioChannelModel = ViewModelProviders.of(this).get(RadioChannelModel.class);
        // Runs the channel query now with whatever channel ID the settings hold, or -1.
        // changeScheduleCursor runs it again once the row supplies a channel.
        runNewRadioChannelModelQuery();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // These views are looked up once here; changeScheduleCursor, changeRadioChannelCursor and
        // the picker callbacks write into them.
        final View rootView = inflater.inflate(R.layout.fragment__schedule_item, parent, false);

        switchEnabled = Views.findById(rootView, R.id.fragment__schedule_item__switch__enabled);
        draweeRadioLogo = Views.findById(rootView, R.id.fragment__schedule_item__drawee__radio_logo);
        textTimeInDay = Views.findById(rootView, R.id.fragment__schedule_item__text__time_in_day);
        textDaysInWeek = Views.findById(rootView, R.id.fragment__schedule_item__text__days_in_week);
        textRadioChannel = Views.findById(rootView, R.id.fragment__schedule_item__text__radio_channel);
        textBackupMusic = Views.findById(rootView, R.id.fragment__schedule_item__text__backup_music);
        textStopAfter = Views.findById(rootView, R.id.fragment__schedule_item__text__stop_after);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Records each toggle so that save writes it and changeScheduleCursor prefers it over the
        // row. setChecked in changeScheduleCursor fires this listener whenever it changes the
        // switch state, so loading a row can itself store the enabled value.
        switchEnabled.setOnCheckedChangeListener((button, isChecked) -> getSettings().putBoolean(EXTRA_ENABLED, isChecked));

        // All five rows share commandViewsOnClickListener, which dispatches on the clicked view's
        // ID.
        for (final int id : new int[]{
                R.id.fragment__schedule_item__view_group__time_in_day,
                R.id.fragment__schedule_item__view_group__days_in_week,
                R.id.fragment__schedule_item__view_group__radio_channel,
                R.id.fragment__schedule_item__view_group__backup_music,
                R.id.fragment__schedule_item__view_group__stop_after
        })
            view.findViewById(id).setOnClickListener(commandViewsOnClickListener);

        // Only a brand-new editor (no saved state and ID -1) gets a default day mask. An existing
        // schedule takes its mask from the row, and after recreation the settings already hold the
        // value.
        if (savedInstanceState == null && getArguments().getLong(EXTRA_SCHEDULE_ID, -1) == -1) {
            // All seven days.
            getSettings().putInt(EXTRA_DAYS_IN_WEEK, 127);
            updateTextDaysInWeek(127);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            inflater.inflate(R.menu.fragment__schedule_item, menu);

            final Bundle settings = getSettings();
            final long radioChannelId;
            // Resolves the channel the same way the getters do: settings first, then the schedule
            // row, and -1 when neither has one.
            if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
                radioChannelId = settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
            else if (cursorSchedule != null && cursorSchedule.moveToFirst())
                radioChannelId = cursorSchedule.getLong(cursorSchedule.getColumnIndex("channel_id"));
            else
                radioChannelId = -1;

            // Save is enabled only when both a channel and a time are known. For a new schedule
            // both start missing (-1), so the user must pick both. Every path that changes either
            // one calls supportInvalidateOptionsMenu, which reruns this check.
            menu.findItem(R.id.action__save).setEnabled(radioChannelId != -1 && getTimeInDay() >= 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action__save:
                // Save is the only item handled here; other items return false so they fall
                // through to other handlers.
                save();
                handled = true;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PICK_RADIO_CHANNEL:
                // Any result other than RESULT_OK, such as a cancel, leaves the settings
                // unchanged.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // The returned URI ends in the channel's row ID. It is stored, and the
                        // channel query is rerun so the name, the logo and the Save check all
                        // update.
                        getSettings().putLong(EXTRA_RADIO_CHANNEL_ID, ContentUris.parseId(data.getData()));
                        runNewRadioChannelModelQuery();
                        break;
                }
                break;

            case REQ_PICK_BACKUP_MUSIC:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // On KitKat and later the picker uses ACTION_OPEN_DOCUMENT. Taking a
                        // persistable read grant keeps the stored URI readable after this screen
                        // closes and after a device restart.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            Intents.takePersistableUriPermission(getContext(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Only the URI string is stored; updateTextBackupMusic resolves its
                        // display name.
                        getSettings().putString(EXTRA_BACKUP_MEDIA_URI, data.getDataString());
                        updateTextBackupMusic();
                        break;
                }
                break;

        }//end switch
    }//end public void onActivityResult(int, int, Intent)

    /**
     * Every Fad7 dialog this fragment opens reports back here, and taskId tells which dialog sent
     * the message. Only positive-button messages change anything.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {

        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);

            switch (taskId) {
                case TASK__DAYS_IN_WEEK_PICKER:
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE:
                            // Index i of this array is paired with DAYS_IN_WEEK[i], the same
                            // pairing showDaysInWeekPickerDialog used to check the items. That
                            // dialog lists names from Monday to Sunday, so DAYS_IN_WEEK must
                            // follow that order.
                            final boolean[] checkedDays = fad7.getArguments()
                                    .getBooleanArray("fa951140-ccbb-4347-9edb-eb7ceb22469c.MULTI_CHOICE_ITEMS_CHECKED_ITEMS");
                            // ORs together the bits of each checked day; with nothing checked the
                            // mask is 0, which shows as none.
                            int daysInWeek = 0;
                            for (int i = 0; i < checkedDays.length; i++)
                                if (checkedDays[i])
                                    daysInWeek |= RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
                            // Writes only on a change, so confirming an unchanged choice leaves
                            // the key absent and save does not write days_in_week.
                            if (getDaysInWeek() != daysInWeek) {
                                getSettings().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
                                updateTextDaysInWeek(daysInWeek);
                            }
                            break;
                    }
                    break;

                case TASK__STOP_AFTER_PICKER:
                    switch (msg.what) {
                        case Fad7.MSG_POSITIVE:
                            // -1 means no row was checked and is stored as 0 (no stop). Otherwise
                            // the index selects from STOP_AFTER_PERIODS, so index 2 gives 600000
                            // ms, which is ten minutes. Unlike the days, this is written even when
                            // the value is unchanged.
                            final int checkedItemIndex = fad7.getArguments()
                                    .getInt("fa951140-ccbb-4347-9edb-eb7ceb22469c.SINGLE_CHOICE_ITEMS_CHECKED_ITEM", -1);
                            getSettings().putLong(EXTRA_STOP_AFTER,
                                                  checkedItemIndex >= 0 ? STOP_AFTER_PERIODS[checkedItemIndex] : 0L);
                            updateTextStopAfter();
                            break;
                    }
                    break;

            }
        }

    }.setHost(this));

    /**
     * Returns messenger for {@link Fad7} to send result to this fragment.
     */
    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // One messenger serves every Fad7 this fragment opens.
        return fad7Messenger;
    }

    /**
     * Takes ownership of each new schedule cursor by closing the previous one first; moveToFirst
     * positions the row that the getters read. Every field prefers settings over the row, so
     * pending edits survive a reload of the row.
     */
    private synchronized void changeScheduleCursor(@Nullable Cursor newCursor) {
        boolean cursorHasData;
        boolean enabled;
        final Bundle settings = getSettings();

        if (cursorSchedule != null) cursorSchedule.close();
        cursorSchedule = newCursor;
        cursorHasData = newCursor != null && newCursor.moveToFirst();

        // With neither a stored choice nor a row, a new schedule starts enabled.
        if (settings.containsKey(EXTRA_ENABLED))
            enabled = settings.getBoolean(EXTRA_ENABLED, true);
        else if (cursorHasData)
            //noinspection ConstantConditions
            enabled = newCursor.getInt(newCursor.getColumnIndex("enabled")) == 1;
        else
            enabled = true;
        switchEnabled.setChecked(enabled);

        //Update time in day.
        updateTextTimeInDay(getTimeInDay());

        //Update days in week.
        updateTextDaysInWeek(getDaysInWeek());

        //Trigger query radio channel model.
        {
            // The row's channel is copied into settings only when the settings hold none, so a
            // channel the user picked wins. The copy also means save writes the current channel_id
            // back.
            final long currentChannelId;
            if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
                currentChannelId = settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
            else
                currentChannelId = -1;

            if (currentChannelId == -1) {
                final long channelId;
                if (cursorHasData)
                    channelId = newCursor.getLong(newCursor.getColumnIndex("channel_id"));
                else
                    channelId = -1;

                if (channelId != -1) {
                    settings.putLong(EXTRA_RADIO_CHANNEL_ID, channelId);
                    runNewRadioChannelModelQuery();
                }
            }
        }//end private block

        //Update backup music text.
        updateTextBackupMusic();

        //Update stop after text.
        updateTextStopAfter();

        final FragmentActivity activity = getActivity();
        // Reruns the Save check now that the time and the channel may be known. getActivity is
        // null once the fragment is detached.
        if (activity != null) activity.supportInvalidateOptionsMenu();
    }//end private void changeScheduleCursor(Cursor)

    /**
     * Narrows the channel query to a selection built from channel_id and the stored ID, which is
     * -1 when none is set. The same observer field is passed on every call instead of a fresh
     * lambda.
     */
    private void runNewRadioChannelModelQuery() {
        radioChannelModel.cursor.setParams(null, Strings.join("channel_id", '=', getSettings()
                                                                      .getLong(EXTRA_RADIO_CHANNEL_ID, -1)), null, null);
        radioChannelModel.cursor.observe(this, radioChannelModelObserver);
    }

    private final Observer<Cursor> radioChannelModelObserver = this::changeRadioChannelCursor;

    /**
     * Closes the previous channel cursor, then shows the first row's display_name and logo_uri, or
     * clears both when there is no row.
     */
    private synchronized void changeRadioChannelCursor(@Nullable Cursor newCursor) {
        boolean cursorHasData;
        if (cursorRadioChannel != null) cursorRadioChannel.close();
        cursorRadioChannel = newCursor;
        cursorHasData = newCursor != null && newCursor.moveToFirst();
        //noinspection ConstantConditions
        textRadioChannel.setText(cursorHasData ? newCursor.getString(newCursor.getColumnIndex("display_name")) : null);

        final String logoUri;
        //noinspection ConstantConditions
        logoUri = cursorHasData ? newCursor.getString(newCursor.getColumnIndex("logo_uri")) : null;
        // A null or empty logo clears the image rather than parsing an empty URI.
        if (TextUtils.isEmpty(logoUri))
            draweeRadioLogo.setImageBitmap(null);
        else
            draweeRadioLogo.setImageURI(Uri.parse(logoUri));

        final FragmentActivity activity = getActivity();
        // A channel change can enable Save, so the menu is rebuilt.
        if (activity != null) activity.supportInvalidateOptionsMenu();
    }//end private void changeRadioChannelCursor(Cursor)

    /**
     * timeInDay counts milliseconds since midnight and is added to today's midnight before being
     * formatted as a time. For example, 27000000 shows as 7:30, and a negative value (-1 means
     * unset) clears the text.
     */
    private void updateTextTimeInDay(long timeInDay) {
        textTimeInDay.setText(timeInDay >= 0
                                      ? DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + timeInDay)
                                      : null);
    }

    private void updateTextDaysInWeek(int daysInWeek) {
        final CharSequence daysInWeekString = formatDaysInWeekString(daysInWeek);
        // Both null and an empty result show the none text.
        if (TextUtils.isEmpty(daysInWeekString))
            textDaysInWeek.setText(R.string.none);
        else
            textDaysInWeek.setText(daysInWeekString);
    }

    private void updateTextBackupMusic() {
        final String backupMediaUri;

        // Takes the URI from settings first and falls back to the schedule row's backup_media_uri.
        final Bundle settings = getSettings();
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            backupMediaUri = settings.getString(EXTRA_BACKUP_MEDIA_URI);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            //noinspection ConstantConditions
            backupMediaUri = cursorSchedule.getString(cursorSchedule.getColumnIndex("backup_media_uri"));
        else
            backupMediaUri = null;

        if (TextUtils.isEmpty(backupMediaUri))
            textBackupMusic.setText(null);
        else
            try {
                // Resolving the display name may fail, for example if the grant or the document is
                // gone. The failure is caught so the screen stays usable, and the text keeps its
                // previous content.
                textBackupMusic.setText(URIs.getOpenableUriDisplayName(getContext(), Uri.parse(backupMediaUri)));
            } catch (Throwable t) {
                go.e(t);
            }
    }//end private void updateTextBackupMusic()

    private void updateTextStopAfter() {
        final long stopAfter = getStopAfter();
        // Zero or a negative value shows none; otherwise DateTime formats the period, e.g. 1800000
        // ms as thirty minutes.
        if (stopAfter <= 0)
            textStopAfter.setText(R.string.none);
        else
            textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
    }

    /**
     * Maps each of the five rows to its picker; any other ID does nothing.
     */
    private final View.OnClickListener commandViewsOnClickListener = view -> {
        switch (view.getId()) {
            case R.id.fragment__schedule_item__view_group__time_in_day:
                showTimePickerDialog();
                break;
            case R.id.fragment__schedule_item__view_group__days_in_week:
                showDaysInWeekPickerDialog();
                break;
            case R.id.fragment__schedule_item__view_group__radio_channel:
                startRadioChannelPicker();
                break;
            case R.id.fragment__schedule_item__view_group__backup_music:
                startActivityToPickBackupMusic();
                break;
            case R.id.fragment__schedule_item__view_group__stop_after:
                showStopAfterPickerDialog();
                break;
        }
    };

    /**
     * @return {@code -1} if no data.
     */
    private long getTimeInDay() {
        final Bundle settings = getSettings();
        // The presence of the key decides, not its value, so a stored 0 (midnight) wins over the
        // row. -1 is returned only when neither source exists.
        return settings.containsKey(EXTRA_TIME_IN_DAY)
                ? settings.getLong(EXTRA_TIME_IN_DAY, 0L)
                : cursorSchedule != null && cursorSchedule.moveToFirst()
                ? cursorSchedule.getLong(cursorSchedule.getColumnIndex("time_in_day"))
                : -1L;
    }

    /**
     * Returns 0 when neither settings nor a row hold a mask; 0 is shown as none.
     */
    private int getDaysInWeek() {
        int daysInWeek = 0;

        final Bundle settings = getSettings();
        if (settings.containsKey(EXTRA_DAYS_IN_WEEK))
            daysInWeek = settings.getInt(EXTRA_DAYS_IN_WEEK, 0);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            //noinspection ConstantConditions
            daysInWeek = cursorSchedule.getInt(cursorSchedule.getColumnIndex("days_in_week"));

        return daysInWeek;
    }//end private int getDaysInWeek()

    /**
     * Returns 0 when neither source has a value, which means no stop period.
     */
    private long getStopAfter() {
        long stopAfter = 0L;

        final Bundle settings = getSettings();
        if (settings.containsKey(EXTRA_STOP_AFTER))
            stopAfter = settings.getLong(EXTRA_STOP_AFTER, 0L);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            //noinspection ConstantConditions
            stopAfter = cursorSchedule.getLong(cursorSchedule.getColumnIndex("stop_after"));

        return stopAfter;
    }

    private void showTimePickerDialog() {
        final Calendar now = Calendar.getInstance();
        // The dialog opens at the current clock time rather than the stored time, in 12-hour mode
        // because is24HourView is false.
        new TimePickerDialog(getContext(), (timePicker, hourOfDay, minute) -> {
            // For example, 7:30 gives 7 × 3600000 + 30 × 60000 = 27000000 ms since midnight.
            final long timeInDay = hourOfDay * 3600000L + minute * 60000L;
            getSettings().putLong(EXTRA_TIME_IN_DAY, timeInDay);
            updateTextTimeInDay(timeInDay);
            final FragmentActivity activity = getActivity();
            // Invalidates the menu so Save can become enabled once a time exists.
            if (activity != null) activity.supportInvalidateOptionsMenu();
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false).show();
    }

    private void showDaysInWeekPickerDialog() {
        final Calendar now = Calendar.getInstance();
        // "EEEE" gives full day names in the default locale. Setting DAY_OF_WEEK on the calendar
        // moves it within its current week, so every name comes from the same week.
        final DateFormat dayNameFormat = new SimpleDateFormat("EEEE");
        final List<String> daysInWeekNames = new ArrayList<>();
        for (final int calendarDay : new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY}) {
            now.set(Calendar.DAY_OF_WEEK, calendarDay);
            daysInWeekNames.add(dayNameFormat.format(now.getTime()));
        }

        // The array is sized by the seven names, and the loop fills it from DAYS_IN_WEEK, so index
        // i of both must refer to the same day.
        final boolean[] checkedDays = new boolean[daysInWeekNames.size()];
        final int daysInWeek = getDaysInWeek();
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; i++)
            checkedDays[i] = (RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];

        // The task ID routes the confirmed result to the days case in fad7Messenger.
        new Fad7(TASK__DAYS_IN_WEEK_PICKER, this)
                .setTitle(R.string.repeat)
                .setMultiChoiceItems(daysInWeekNames.toArray(new String[daysInWeekNames.size()]), checkedDays, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }//end private void showDaysInWeekPickerDialog()

    private void startActivityToPickBackupMusic() {
        final Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                 ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/ogg"
                })
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, REQ_PICK_BACKUP_MUSIC);
    }//end private void startActivityToPickBackupMusic()

    private void showStopAfterPickerDialog() {
        // Stays -1 when the stored period is not in the table, so no item starts checked;
        // confirming without a choice then stores 0.
        int checkedItemIndex = -1;

        final List<String> items = new ArrayList<>();
        final long stopAfter = getStopAfter();

        for (int i = 0; i < STOP_AFTER_PERIODS.length; i++) {
            // The zero entry is labelled none and every other entry is formatted as a duration, so
            // the list lines up index by index with STOP_AFTER_PERIODS.
            if (STOP_AFTER_PERIODS[i] <= 0L)
                items.add(getString(R.string.none));
            else
                items.add(DateTime.formatXHoursYMinutesZSeconds(getContext(), STOP_AFTER_PERIODS[i]));
            if (STOP_AFTER_PERIODS[i] == stopAfter) checkedItemIndex = i;
        }

        new Fad7(TASK__STOP_AFTER_PICKER, this)
                .setTitle(R.string.text__stop_after)
                .setSingleChoiceItems(items.toArray(new String[items.size()]), checkedItemIndex, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }//end private void showStopAfterPickerDialog()

    private void startRadioChannelPicker() {
        final Bundle args = new Bundle();
        // Sets EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED to true for the channel list; the chosen channel
        // comes back to onActivityResult under REQ_PICK_RADIO_CHANNEL.
        args.putBoolean(RadioChannelsFragment.EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        RadioChannelsFragment.startActivityForExternalSearch(getContext(), args, this, REQ_PICK_RADIO_CHANNEL);
    }//end private void startRadioChannelPicker()

    private void save() {
        go.d("#save()");

        final Bundle settings = getSettings();
        final Uri schedulesContentUri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class,
                                                                     RadioChannelsProvider.Schedules.class);
        final long scheduleId = getArguments().getLong(EXTRA_SCHEDULE_ID, -1L);
        // ID -1 inserts into the table URI; any other ID updates the item URI built from it.
        final ContentProviderOperation.Builder cpoBuilder = scheduleId == -1
                ? CPOBuilder.newInsert(schedulesContentUri)
                : CPOBuilder.newUpdate(ContentUris.withAppendedId(schedulesContentUri, scheduleId));
        // Only keys present in settings are written, so on an update any field the user never
        // touched keeps its stored value.
        if (settings.containsKey(EXTRA_ENABLED))
            cpoBuilder.withValue("enabled", settings.getBoolean(EXTRA_ENABLED, true) ? 1 : 0);
        if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
            cpoBuilder.withValue("channel_id", settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1));
        if (settings.containsKey(EXTRA_TIME_IN_DAY))
            cpoBuilder.withValue("time_in_day", settings.getLong(EXTRA_TIME_IN_DAY, 0L));
        if (settings.containsKey(EXTRA_DAYS_IN_WEEK))
            cpoBuilder.withValue("days_in_week", settings.getInt(EXTRA_DAYS_IN_WEEK, 0));
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            cpoBuilder.withValue("backup_media_uri", settings.getString(EXTRA_BACKUP_MEDIA_URI));
        if (settings.containsKey(EXTRA_STOP_AFTER))
            cpoBuilder.withValue("stop_after", settings.getLong(EXTRA_STOP_AFTER));

        //Update alarms afterwards.

        go.d("Calling CPOExecutor with JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules() as post pending intent...");
        // Runs a batch of one operation against the schedules authority, and the pending intent
        // runs afterwards to update the alarms. FLAG_UPDATE_CURRENT makes a matching existing
        // pending intent take the new extras.
        CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, schedulesContentUri.getAuthority())
                .addOperations(cpoBuilder.build())
                .addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(getContext())
                                               .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .startService();

        // Without the flag the screen stays open and the settings keep the edits.
        if (shouldFinishActivityOnSaved()) finishActivity();
    }//end private void save()

}
