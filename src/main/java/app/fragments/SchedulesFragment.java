/*
 * Shows the user's radio schedules as a list, each row joined with its channel's name and logo,
 * and lets the user add, open, enable, disable or delete schedules. ScheduleModel holds a cursor
 * built from a raw SQL join. onCreate observes that cursor and hands each new one to
 * ScheduleAdapter, which caches column indexes and binds rows into ScheduleViewHolder. Changes are
 * not made through the cursor: toggles and deletes go out as CPOExecutor batch operations on the
 * schedule's item URI, and the visible rows change when the model delivers a new cursor.
 */
package app.fragments;

import android.app.Application;
import android.app.PendingIntent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DateTime;

import com.facebook.drawee.view.SimpleDraweeView;

import dik.arch.AcuVm;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

public final class SchedulesFragment extends RecyclerViewFragment {

    /**
     * Unique prefix for the column aliases below, so they stay distinct from the plain column
     * names returned by schedules.*.
     */
    private static final String UUID = "d62b2738_db2f_4d43_80b8_2b688110f352";

    @SuppressWarnings("unused")
    private static final String CLASSNAME = SchedulesFragment.class.getName();

    /**
     * Aliases for the joined radio_channels columns. ScheduleModel's query and
     * ScheduleAdapter.changeCursor must use the same names, or getColumnIndex returns -1 for them.
     */
    private static final String COLUMN_CHANNEL_DISPLAY_NAME = UUID + "__channel_display_name",
            COLUMN_CHANNEL_LOGO_URI = UUID + "__channel_logo_uri";

    private ScheduleModel scheduleModel;

    private ScheduleAdapter scheduleAdapter;

    /**
     * Opens this fragment as the content of a DialogWhenLargeActivity, with an up button and the
     * schedules title.
     */
    public static void startActivityAsEditor(@NonNull final Context context) {
        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class).setHomeAsUp()
                .setFragment(SchedulesFragment.class).setTitle(R.string.schedules).start();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Enables the options menu, so the framework calls onCreateOptionsMenu and the add action
        // can appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The model is scoped to this fragment through ViewModelProviders, so the same instance
        // and its cursor survive configuration changes.
        scheduleModel = ViewModelProviders.of(this).get(ScheduleModel.class);
        scheduleModel.cursor.observe(this, cursor -> {
            // The adapter is only created in onViewCreated, so a cursor delivered before that is
            // not applied here.
            if (scheduleAdapter != null)
                scheduleAdapter.changeCursor(cursor);
        });
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /**
         * Init adapter.
         */
        scheduleAdapter = new ScheduleAdapter(getContext());
        // setAdapter and setEmptyText come from RecyclerViewFragment; the empty text covers a
        // cursor with no schedules.
        setAdapter(scheduleAdapter);
        setEmptyText(R.string.text__no_schedules);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        /**
         * If this fragment is not visible to user, no need to show the menu options.
         */
        if (getUserVisibleHint())
            inflater.inflate(R.menu.fragment__schedules, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is handled, opening ScheduleItemFragment's editor with no row id;
        // every other item returns false without calling super.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action__add:
                ScheduleItemFragment.startActivityAsEditor(getContext());
                result = true;
                break;
        }
        return result;
    }

    /**
     * Loads every schedule together with its channel's display name and logo URI, ordered by
     * time_in_day ascending.
     */
    protected static final class ScheduleModel extends AcuVm {

        /**
         * Because the join is INNER, a schedule whose channel_id has no matching radio_channels
         * row is left out of the list. The URI carries a raw-SQL flag, and the full SELECT text is
         * passed as the third argument of setParams.
         */
        public ScheduleModel(@NonNull Application application) {
            super(application);

            /**
             * Join with Channels to get channel name and logo.
             */
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class,
                    RadioChannelsProvider.Schedules.class).buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleContract.TRUE_AS_STRING)
                    .build(), null, Strings.join("SELECT",
                    "schedules.*", ',',
                    "radio_channels.display_name", "AS", COLUMN_CHANNEL_DISPLAY_NAME,
                    ',',
                    "radio_channels.logo_uri", "AS", COLUMN_CHANNEL_LOGO_URI,
                    "FROM", "schedules",
                    "INNER", "JOIN",
                    "radio_channels", "ON", "schedules.channel_id",
                    '=', "radio_channels.channel_id",
                    "ORDER", "BY", "time_in_day"), null, null);
        }
    }

    /**
     * Binds the joined cursor rows. Column indexes are looked up once per cursor in changeCursor
     * and reused for every bind.
     */
    private final class ScheduleAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {

        public ScheduleAdapter(@NonNull Context context) {
            super(context);
            // Stable ids come from each row's _ID through getItemId, which lets RecyclerView keep
            // track of a schedule across cursor swaps.
            setHasStableIds(true);

            // colorControlNormal is resolved once here and applied to every row's menu icon in
            // bindScheduleViewHolder.
            colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);
        }

        /**
         * Column indexes into the current cursor, set in changeCursor. They stay 0 until the first
         * non-null cursor arrives.
         */
        private int colId,
                colEnabled,
                colTimeInDay,
                colDaysInWeek,
                colStopAfter,
                colChannelDisplayName,
                colChannelLogoUri;

        private final int colorControlNormal;

        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            // A null cursor keeps the previous indexes. A non-null one refreshes them before
            // super.changeCursor, so the indexes already match the new cursor when it is
            // installed.
            if (cursor != null) {
                colId = cursor.getColumnIndex(BaseColumns._ID);
                colEnabled = cursor.getColumnIndex("enabled");
                colTimeInDay = cursor.getColumnIndex("time_in_day");
                colDaysInWeek = cursor.getColumnIndex("days_in_week");
                colStopAfter = cursor.getColumnIndex("stop_after");
                colChannelDisplayName = cursor.getColumnIndex(COLUMN_CHANNEL_DISPLAY_NAME);
                colChannelLogoUri = cursor.getColumnIndex(COLUMN_CHANNEL_LOGO_URI);
            }

            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(final int position) {
            // Moves the shared cursor to position as a side effect. bindScheduleViewHolder relies
            // on this and reads the other columns right after calling it.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__schedules__list_item__schedule, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                     final int position) {
            // Every holder built by onCreateViewHolder is a ScheduleViewHolder, so the check only
            // guards the cast.
            if (holder instanceof ScheduleViewHolder) bindScheduleViewHolder((ScheduleViewHolder) holder, position);
        }

        /**
         * Reads all fields while the cursor sits on position, then wires listeners that capture
         * rowId, so they act on this schedule even after the cursor has moved.
         */
        private void bindScheduleViewHolder(@NonNull final ScheduleViewHolder holder,
                                            final int position) {
            final long rowId = getItemId(position);
            final int enabled = getCursor().getInt(colEnabled);
            final long timeInDay = getCursor().getLong(colTimeInDay);
            final int daysInWeek = getCursor().getInt(colDaysInWeek);
            final long stopAfter = getCursor().getLong(colStopAfter);
            final String channelDisplayName = getCursor().getString(colChannelDisplayName),
                    channelLogoUri = getCursor().getString(colChannelLogoUri);
            // The old listener is cleared before setChecked. Otherwise a recycled holder's
            // previous listener would fire and update the schedule it was bound to before.
            holder.switchEnabled.setOnCheckedChangeListener(null);
            // Only the stored value 1 counts as enabled; any other value shows the switch off.
            holder.switchEnabled.setChecked(enabled == 1);
            holder.switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView,
                                             final boolean isChecked) {
                    // Writes enabled as 1 or 0 for this row in a batch on the provider's
                    // authority. The batch also carries, as a post pending intent, JobService's
                    // alarms updater for radio schedules; FLAG_UPDATE_CURRENT with request code 0
                    // replaces the extras of a matching existing pending intent.
                    Uri uri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.Schedules.class, rowId);
                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, uri.getAuthority())
                            .addOperations(CPOBuilder.newUpdate(uri)
                                    .withValue("enabled", isChecked ? 1 : 0)
                                    .build())
                            .addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(getContext())
                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                            .start();
                }
            });
            // A null or empty logo URI falls back to a fixed resource URI.
            if (TextUtils.isEmpty(channelLogoUri))
                holder.draweeLogo.setImageURI(Uri.parse("android.resource://com.freeradioNigeria/2131231099"));
            else holder.draweeLogo.setImageURI(Uri.parse(channelLogoUri));

            holder.textTitle.setText(channelDisplayName);

            /**
             * Set color to the drawable every time.
             */
            holder.imageMenu.setColorFilter(colorControlNormal);

            // Shows a popup anchored to the menu icon. Its delete action removes this row by its
            // item URI in a batch, and any other item returns false.
            holder.imageMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    /**
                     * Show options menu
                     */
                    PopupMenu popupMenu = new PopupMenu(getContext(), v);
                    popupMenu.inflate(R.menu.fragment__schedules__list_item__schedule);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            int id = item.getItemId();
                            boolean result = true;
                            switch (id) {
                                case R.id.action__delete:
                                    Uri uri = SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class,
                                            RadioChannelsProvider.Schedules.class, rowId);
                                    CPOExecutor.IntentBuilder.newBatchOperations(getContext(), null, uri.getAuthority())
                                            .addOperations(CPOBuilder.newDelete(uri).build())
                                            .start();
                                    break;
                                default:
                                    result = false;
                                    break;
                            }
                            return result;
                        }
                    });

                    popupMenu.show();
                }
            });

            // timeInDay is an offset in milliseconds added to the start of today, so 30,600,000 is
            // shown as today at 8:30.
            holder.textTimeInDay.setText(DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + timeInDay));
            CharSequence s = ScheduleItemFragment.formatDaysInWeekString(daysInWeek);
            // An empty day string hides the line. Both branches set visibility because holders are
            // recycled across rows.
            if (TextUtils.isEmpty(s))
                holder.textDaysInWeek.setVisibility(View.GONE);
            else {
                holder.textDaysInWeek.setText(s);
                holder.textDaysInWeek.setVisibility(View.VISIBLE);
            }
            // A stopAfter of zero or below hides the stop line; positive values are formatted by
            // DateTime as hours, minutes and seconds.
            if (stopAfter > 0) {
                holder.textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
                holder.textStopAfter.setVisibility(View.VISIBLE);
            } else holder.textStopAfter.setVisibility(View.GONE);

            // Tapping the row opens ScheduleItemFragment's editor for the captured rowId.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    ScheduleItemFragment.startActivityAsEditor(getContext(), rowId);
                }
            });
        }

        /**
         * Holds the row views, looked up once per inflated item layout.
         */
        public final class ScheduleViewHolder extends RecyclerView.ViewHolder {

            @NonNull
            public final SimpleDraweeView draweeLogo;
            @NonNull
            public final CompoundButton switchEnabled;
            @NonNull
            public final ImageView imageMenu;
            @NonNull
            public final TextView textTitle,
                    textTimeInDay,
                    textDaysInWeek,
                    textStopAfter;

            @SuppressWarnings("ConstantConditions")
            public ScheduleViewHolder(@NonNull View itemView) {
                super(itemView);

                draweeLogo = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__drawee__radio_logo);
                switchEnabled = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__switch__enabled);
                imageMenu = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__image__menu);
                textTitle = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__text__title);
                textTimeInDay = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__text__time_in_day);
                textDaysInWeek = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__text__days_in_week);
                textStopAfter = Views.findById(itemView, R.id.fragment__schedules__list_item__schedule__text__stop_after);
            }
        }
    }
}
