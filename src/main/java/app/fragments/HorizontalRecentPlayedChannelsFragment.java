/*
 * Shows the recently played radio channels in a horizontal list. A tap plays a channel and a long
 * press opens a popup menu. ChannelsModel holds a cursor query on the radio channels provider, and
 * onCreate observes it and passes each new cursor to RadioAdapter. The adapter is only built in
 * onViewCreated, so the null check in the observer skips any cursor that arrives before it exists.
 * Compact mode, read from the arguments, hides the "recent" header and each item's title.
 */
package app.fragments;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;
import app.adapters.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import dik.arch.AcuVm;

import bratania.android.fad7.fragments.RecyclerViewFragment;
import bratania.android.fad7.utils.Views;
import bratania.android.gi3.Gi3;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

/**
 * Horizontal list view of recent played channels.
 */
public final class HorizontalRecentPlayedChannelsFragment extends RecyclerViewFragment {

    private static final String CLASSNAME = HorizontalRecentPlayedChannelsFragment.class.getName();

    /**
     * Optional boolean argument that defaults to false. getArguments() is dereferenced directly,
     * so the fragment must be given an arguments bundle even when this flag is left out.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_COMPACT_MODE = CLASSNAME + ".COMPACT_MODE";

    private ChannelsModel channelsModel;
    private RadioAdapter radioAdapter;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__horizontal_recent_played_channels;
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        // The final false means items run left to right without reversal.
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelsModel = ViewModelProviders.of(this).get(ChannelsModel.class);
        // The view model survives configuration changes, so the query is not rerun when the
        // fragment is recreated.
        channelsModel.cursor.observe(this, cursor -> {
            if (radioAdapter != null)
                radioAdapter.changeCursor(cursor);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments().getBoolean(EXTRA_COMPACT_MODE, false))
            view.findViewById(R.id.text__recent).setVisibility(View.GONE);

        radioAdapter = new RadioAdapter(getContext(), getArguments().getBoolean(EXTRA_COMPACT_MODE, false));

        setAdapter(radioAdapter);
        setEmptyText(R.string.text__no_channels);
    }

    private final class RadioAdapter extends BaseCursorAdapter<RecyclerView.ViewHolder> {
        private final boolean compactMode;
        private final RadioChannelsAdapter.ItemLongClickMenuHandler itemLongClickMenuHandler;

        public RadioAdapter(@NonNull Context context, boolean compactMode) {
            super(context);
            this.compactMode = compactMode;
            this.itemLongClickMenuHandler = new RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler(context);
            // Stable ids come from the _id column through getItemId, which lets RecyclerView keep
            // item identity when a new cursor replaces the old one.
            setHasStableIds(true);
        }

        private int colId;
        private int colChannelId;
        private int colDislayName;
        private int colLogoUri;

        /**
         * Column indices are cached once per cursor rather than looked up for every row. A missing
         * column gives -1. A null cursor keeps the old indices, but it has no rows to read them
         * with.
         */
        @Override
        public synchronized void changeCursor(@Nullable Cursor cursor) {
            if (cursor != null) {
                colId = cursor.getColumnIndex("_id");
                colChannelId = cursor.getColumnIndex("channel_id");
                colDislayName = cursor.getColumnIndex("display_name");
                colLogoUri = cursor.getColumnIndex("logo_uri");
            }
            super.changeCursor(cursor);
        }

        @Override
        public long getItemId(int position) {
            // Moving the cursor here is a side effect that bindChannelViewHolder relies on: after
            // this call, getCursor() points at the row being bound.
            getCursor().moveToPosition(position);
            return getCursor().getLong(colId);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View item = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.fragment__horizontal_recent_played_channels__list_item__radio_channel, parent,
                    false);
            return new ChannelViewHolder(item);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ChannelViewHolder) {
                bindChannelViewHolder((ChannelViewHolder) holder, position);
            }
        }

        private void bindChannelViewHolder(@NonNull ChannelViewHolder holder, int position) {
            // Also moves the cursor to the given position
            final long id = getItemId(position);
            // Two different ids are in play. The row _id (id) goes to the long-click menu handler,
            // and channel_id goes into the play broadcast. Both are captured as finals, so the
            // listeners use the values from bind time even after the shared cursor has moved
            // elsewhere.
            final long channelId = getCursor().getLong(colChannelId);

            String s = getCursor().getString(colLogoUri);
            // A null or empty logo_uri falls back to a fixed android.resource URI instead of
            // leaving the logo blank.
            if (TextUtils.isEmpty(s))
                holder.draweeLogo.setImageURI(Uri.parse("android.resource://com.freeradioNigeria/2131231099"));
            else
                holder.draweeLogo.setImageURI(Uri.parse(s));

            // Visibility is set in both branches because recycled holders may carry the state from
            // an earlier bind.
            if (compactMode) {
                holder.textTitle.setVisibility(View.GONE);
            } else {
                holder.textTitle.setText(getCursor().getString(colDislayName));
                holder.textTitle.setVisibility(View.VISIBLE);
            }

            // Each bind replaces the holder's previous listeners, so a recycled view never
            // triggers actions for its old row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gi3.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                            .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    final PopupMenu menu = new PopupMenu(getContext(), v);
                    // The menu layout and its click handling both come from the same handler, so
                    // the menu items and their actions stay in step.
                    menu.inflate(itemLongClickMenuHandler.getMenuRes());
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return itemLongClickMenuHandler.onMenuItemClick(menuItem, id);
                        }
                    });
                    menu.show();
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    return true;
                }
            });
        }

        public final class ChannelViewHolder extends RecyclerView.ViewHolder {

            public final SimpleDraweeView draweeLogo;
            public final TextView textTitle;

            public ChannelViewHolder(@NonNull View item) {
                super(item);

                draweeLogo = Views.findById(item, R.id.drawee__logo);
                textTitle = Views.findById(item, R.id.text__title);
            } //ChannelViewHolder()
        } //ChannelViewHolder
    } //RadioAdapter

    protected static final class ChannelsModel extends AcuVm {

        public ChannelsModel(@NonNull Application application) {
            super(application);
            // Selects rows whose last_played is greater than 0. They are sorted by last_played
            // descending, then by display_name case-insensitively, and the LIMIT 10 is appended to
            // the sort order. Never-played channels are therefore left out, and at most ten recent
            // ones appear.
            cursor.setParams(SimpleContract.getContentUri(application, RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannels.class), null,
                    Strings.join("last_played", '>', 0L), null, Strings.join("last_played",
                            "DESC,display_name", "COLLATE", "NOCASE", "LIMIT", 10));
        }

    }
}
