package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.Ads;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.Assets;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.ads.consent.ConsentStatus;

import pellarex.android.ad_mob.NativeAdView;
import pellarex.android.ads.AdView;
import pellarex.android.ads.AdViewEventListener;

import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.Ru;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.MenuRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.Closeable;
import java.io.IOException;

public final class RadioChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    private static final String UUID = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1";
    private static final String CLASSNAME = RadioChannelsAdapter.class.getName();

    /**
     * The context.
     */
    private final Context context;
    /**
     * Shows the favorite badge on favorite channels.
     */
    private final boolean showFavoriteBadge;
    private final int favoriteIconFilterColor;
    /**
     * The accent color, used to tint the playing effect icon.
     */
    private final int colorAccent;
    /**
     * The typeface for all {@link android.widget.TextView}s of the list items, or {@code null} if the asset font
     * string resource is empty.
     */
    private final Typeface typefaceForTextViews;
    /**
     * The cursor.
     */
    private Cursor cursor;
    /**
     * The playing channel ID. {@code -1} for <em>not-playing</em>.
     */
    private long playingChannelId = -1L;
    /**
     * The event listener.
     */
    private EventListener eventListener;
    /**
     * The item long-click menu handler.
     */
    private ItemLongClickMenuHandler itemLongClickMenuHandler;
    /**
     * Number of columns. {@code 1} for simple list.
     */
    private final int columnCount;

    private int colRowId;
    private int colChannelId;
    private int colDisplayName;
    private int colFavorite;
    private int colLogoUri;
    private int colRegionDisplayName;

    //<editor-fold defaultstate="collapsed" desc="AdMob">
    /**
     * Whether banner ads are currently shown in the list. Changed via {@link #setAdsVisible(boolean)}.
     */
    private boolean bannerAdsVisible;
    /**
     * Is {@code true} when banner ads will be inserted in this list.
     */
    private final boolean showBannerAdsInLists;
    /**
     * Banner ad will be displayed in every list items of this value. In simple list mode, separators are counted
     * too, so the step is doubled.
     */
    private final int listItemsPerBannerAd;
    /**
     * Cache ad views
     */
    private final AdViewCache adViewCache;
    //</editor-fold>

    /**
     * The go object.
     */
    private final Go go = App.newGo("RadioChannelsAdapter");

    /**
     * Creates a new {@link app.adapters.RadioChannelsAdapter} object.
     *
     * @param context
     *         the context.
     * @param showFavoriteBadge
     *         shows the favorite badge.
     * @param columnCount
     *         number of columns.
     */
    public RadioChannelsAdapter(@NonNull Context context, boolean showFavoriteBadge, int columnCount) {
        super();

        this.context = context;
        this.showFavoriteBadge = showFavoriteBadge;
        this.columnCount = columnCount;

        // White is the fallback when the theme does not define colorAccent.
        colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
        // Stable IDs let RecyclerView match rows across notifyDataSetChanged() calls. For channels
        // the ID is channel_id, and for other items it comes from the position.
        setHasStableIds(true);

        //noinspection ConstantConditions
        final String typefaceFilename = context.getResources()
                .getString(R.string.adapter__radio_channels__text_views__asset_font);
        // An empty font resource means the default typeface is used, and no asset lookup is done.
        typefaceForTextViews = TextUtils.isEmpty(typefaceFilename) ? null
                : Assets.getTypeface(context, typefaceFilename);

        favoriteIconFilterColor = Ru.getColor(context, R.color.adapter__radio_channels__favorite_icon__filter);

        //<editor-fold defaultstate="collapsed" desc="AdMob init">
        showBannerAdsInLists = AdMob.isSupported(context)
                && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        // Ads start out visible whenever they are enabled at all. setAdsVisible() can hide them
        // later.
        bannerAdsVisible = showBannerAdsInLists;
        listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        adViewCache = showBannerAdsInLists ? new AdViewCache() : null;
        //</editor-fold>
    }

    @Override
    public int getItemCount() {
        // The count must agree with isPositionForAdView() and getCursorPosition(), or items will
        // be read from the wrong cursor rows. Grid example with 7 channels and a step of 3: 7 +
        // ceil(7/3) = 10 items, with ads at 0, 4 and 8. Simple list example with 4 channels: ads =
        // ceil(4/3) = 2, separators = 4 + 2 - 1 = 5, total 11.
        final int channelsCount = cursor == null ? 0 : cursor.getCount();

        //one ad for every listItemsPerBannerAd channels
        //simple list (n == 1): a separator between every two items
        final int numOfAds = !bannerAdsVisible || !showBannerAdsInLists ? 0
                : (int) Math.ceil((float) channelsCount / listItemsPerBannerAd);
        // A separator sits between every two visible rows, whether channel or ad, so there is one
        // fewer separator than rows. An empty cursor gets no separators.
        final int numOfSeparators = channelsCount == 0 || columnCount > 1 ? 0 :
                channelsCount + numOfAds - 1;

        return channelsCount + numOfAds + numOfSeparators;
    }

    /**
     * The ad pattern starts at position 0, so the list always begins with an ad while ads are
     * shown. In grid mode an ad takes every (listItemsPerBannerAd + 1)th slot. In simple list mode
     * only even positions can hold an ad, so the period is doubled.
     */
    private boolean isPositionForAdView(int position) {
        final boolean result;

        if (columnCount > 1) {
            result = bannerAdsVisible && showBannerAdsInLists
                    && position % (listItemsPerBannerAd + 1) == 0;
        } else {
            // In simple list mode odd positions are always separators, so they can never be ads.
            if (position % 2 == 1)//separator
                result = false;
            else
                result = bannerAdsVisible && showBannerAdsInLists
                        && position % (listItemsPerBannerAd * 2 + 2) == 0;
        }

        return result;
    }

    /**
     * Maps an adapter position to a cursor row by removing the ads (and, in simple list mode, the
     * separators) that come before it. Returns -1 for ad and separator positions. Grid example with
     * listItemsPerBannerAd = 3: adapter 5 gives 5 - ceil(5 / 4) = 3. Simple list example with the
     * same step: adapter 10 gives 10 / 2 - ceil(10 / 8) = 3.
     */
    private int getCursorPosition(int adapterPosition) {
        if (isPositionForAdView(adapterPosition) || (columnCount <= 1 && adapterPosition % 2 != 0))
            return -1;

        if (columnCount > 1) {
            return !bannerAdsVisible || !showBannerAdsInLists ? adapterPosition :
                    (int) (adapterPosition - Math.ceil((float) adapterPosition / (listItemsPerBannerAd + 1)));
        }

        return !bannerAdsVisible || !showBannerAdsInLists ? adapterPosition / 2 :
                (int) (adapterPosition / 2 - Math.ceil((float) adapterPosition
                        / (listItemsPerBannerAd * 2 + 2)));
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        if (isPositionForAdView(adapterPosition))
            return R.layout.ad_view_container;

        if (columnCount <= 1 && adapterPosition % 2 != 0)
            return R.layout.adapter__radio_channels__list_item__separator;

        return R.layout.adapter__radio_channels__list_item__radio_channel;
    }

    @Override
    public long getItemId(int adapterPosition) {
        /* Non-channel items get negative IDs derived from their positions, doubled to keep them apart. */
        if (isPositionForAdView(adapterPosition))
            return -adapterPosition * 2;

        final int cursorPosition = getCursorPosition(adapterPosition);
        // A negative cursor position means the slot holds no channel row, so a position-based ID
        // is used instead of reading the cursor.
        if (cursorPosition < 0)
            return -adapterPosition * 2;

        // Binding the channel row relies on this call: it leaves the cursor on the row for this
        // position, and every column read that follows uses that position.
        cursor.moveToPosition(cursorPosition);
        return cursor.getLong(colChannelId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int layoutRes) {
        // The view type is the layout resource ID itself, so it can be inflated directly.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        switch (layoutRes) {
            case R.layout.adapter__radio_channels__list_item__separator:
                return new SeparatorViewHolder(view);
            case R.layout.adapter__radio_channels__list_item__radio_channel:
                return new RadioChannelViewHolder(view);
            case R.layout.ad_view_container:
                return new AdViewHolder(view);
        }

        /* will never run here */
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int adapterPosition) {
        // Separators need no binding; their layout is static.
        if (holder instanceof AdViewHolder) {
            onBindAdViewHolder((AdViewHolder) holder, adapterPosition);
        } else if (holder instanceof RadioChannelViewHolder) {
            onBindRadioChannelViewHolder((RadioChannelViewHolder) holder, adapterPosition);
        }
    }

    private void onBindAdViewHolder(final AdViewHolder holder, int adapterPosition) {
        final long adId = getItemId(adapterPosition);

        // AdViews are cached by item ID. A rebind of the same slot therefore reuses the loaded ad
        // instead of starting a new request.
        final AdView adView = adViewCache.get(adId);
        if (adView != null) {
            go.d("Getting AdView #" + adId + " from cache");

            // The cached view was paused or detached earlier, so it is resumed and filled again
            // before it is shown.
            adView.resume();
            holder.showBannerAd(adView, true);
            adView.fillAdContent();
        } else {
            go.d("Creating AdView #" + adId);

            // Clears any view left from a previous ad in this recycled holder before a new one
            // loads into it.
            holder.removeAllViews();

            final ConsentStatus adMobConsentStatus = AppSettings.Ads.getAdMobConsentStatus(context);
            final AdView view;
            if (Ads.isUsingNormalBannerInLists(context)) {
                view = new pellarex.android.ad_mob.AdView(
                        context, adMobConsentStatus);
            } else {
                view = new NativeAdView(context, adMobConsentStatus,
                        R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
            }

            // The view is cached before loadAd(), so the fallback path below can replace it under
            // the same ID.
            adViewCache.put(adId, view);

            view.setEventListener(new AdViewEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {
                    Log.d("RUY_BED2569D_153",
                            RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onFailedToLoad() -> " +
                                    errorCode);

                    // Hides the failed AdMob view before the fallback ad is requested.
                    holder.showBannerAd(view, false);

                    // Falls back to a Facebook ad view
                    final AdView fallbackAdView;
                    if (Ads.isUsingNormalBannerInLists(context)) {
                        fallbackAdView = new pellarex.android.facebook_ads.AdView(context);
                    } else {
                        fallbackAdView = new pellarex.android.facebook_ads.NativeAdView(
                                context, pellarex.android.facebook_ads.NativeAdView.Type.SMALL, null);
                    }
                    fallbackAdView.setEventListener(new AdViewEventListener() {
                        @Override
                        public void onLoaded() {
                            holder.showBannerAd(fallbackAdView, true);
                            fallbackAdView.fillAdContent();
                        }// onLoaded()

                        @Override
                        public void onFailedToLoad(int errorCode) {
                            holder.showBannerAd(fallbackAdView, false);
                        }// onFailedToLoad()

                        @Override
                        public void onVideoEnded() {
                        }
                    });//setEventListener()

                    // Replaces the AdMob view in the cache with the fallback. Whatever view the
                    // cache held under this ID is destroyed, because the cache no longer refers to
                    // it.
                    final AdView oldFallbackAdView = adViewCache.put(adId, fallbackAdView);
                    if (oldFallbackAdView != null)
                        oldFallbackAdView.destroy();

                    fallbackAdView.loadAd();
                }

                @Override
                public void onLoaded() {
                    Log.d("RUY_BED2569D_153",
                            RadioChannelsAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");

                    holder.showBannerAd(view, true);
                }// onLoaded()

                @Override
                public void onVideoEnded() {
                }
            });//setEventListener()

            view.loadAd();
        }//if-else
    }

    private void onBindRadioChannelViewHolder(final RadioChannelViewHolder holder, int adapterPosition) {
        // Must come before the column reads below, because getItemId() moves the cursor to this
        // item's row as a side effect.
        final long channelId = getItemId(adapterPosition);

        final long rowId = cursor.getLong(colRowId);
        final String displayName = cursor.getString(colDisplayName);
        final int favorite = cursor.getInt(colFavorite);
        final String logoUri = cursor.getString(colLogoUri);
        // The region column is optional. Its index is negative when the cursor does not provide
        // it, and the subtitle is then cleared with null.
        final String regionDisplayName = colRegionDisplayName >= 0 ? cursor.getString(colRegionDisplayName) : null;

        holder.textTitle.setText(displayName);
        holder.textSubTitle.setText(regionDisplayName);
        if (typefaceForTextViews != null) {
            for (TextView textView : new TextView[]{holder.textTitle, holder.textSubTitle}) {
                // Keeps the bold or italic style already set on the view while replacing the font
                // family with the asset font.
                Typeface old = textView.getTypeface();
                textView.setTypeface(Typeface.create(typefaceForTextViews, old != null ? old.getStyle() : Typeface.NORMAL));
            }
        }

        if (showFavoriteBadge && favorite == 1) {
            holder.imageFavorite.setVisibility(View.VISIBLE);
            // An alpha of 0 means no tint is configured, so the icon keeps its own colors.
            if (Color.alpha(favoriteIconFilterColor) > 0)
                holder.imageFavorite.setColorFilter(favoriteIconFilterColor);
            holder.imageFavorite.setImageResource(R.drawable.adapter__radio_channels__favorite_icon);
        } else {
            holder.imageFavorite.setVisibility(View.GONE);
            // Recycled holders may still carry the icon from a previous favorite row, so it is
            // cleared explicitly.
            holder.imageFavorite.setImageBitmap(null);
        }

        if (TextUtils.isEmpty(logoUri)) {
            holder.imageThumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        } else {
            holder.imageThumbnail.setImageURI(Uri.parse(logoUri));
        }

        // Compared against channel_id, not the row ID, because getItemId() returns channel_id.
        if (channelId == playingChannelId) {
            holder.imagePlayingEffect.setColorFilter(colorAccent);
            holder.imagePlayingEffect.setImageResource(R.drawable.ic__anim__music_playing__24dp);
            ((AnimationDrawable) holder.imagePlayingEffect.getDrawable()).start();
            holder.imagePlayingEffect.setVisibility(View.VISIBLE);
        } else {
            holder.imagePlayingEffect.setImageBitmap(null);
            holder.imagePlayingEffect.setVisibility(View.GONE);
        }

        // Listeners are reattached on every bind so that the captured channelId and rowId match
        // the row now shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                final EventListener eventListener = getEventListener();
                if (eventListener != null)
                    eventListener.onItemClick(channelId);
            }// onClick()
        });//setOnClickListener()

        /* === ITEM LONG CLICK HANDLER === */
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                final boolean result;

                // Returning false when no handler is set lets the long press fall through to
                // default handling.
                if (itemLongClickMenuHandler == null) {
                    result = false;
                } else {
                    final PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.inflate(itemLongClickMenuHandler.getMenuRes());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Passes the cursor's _id row ID, not channel_id. The provider item
                            // URI in the handlers is built from this value.
                            return itemLongClickMenuHandler.onMenuItemClick(menuItem, rowId);
                        }
                    });
                    popupMenu.show();

                    result = true;
                }

                return result;
            }
        });//setOnLongClickListener()
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            onAdViewHolderRecycled((AdViewHolder) holder);
    }

    private void onAdViewHolderRecycled(final AdViewHolder holder) {
        // Views are detached before the AdView is destroyed. The listener is cleared first so that
        // no late callback writes into a holder that now belongs to another position.
        holder.removeAllViews();

        // The holder keeps the ID that was used to cache its AdView in onBindAdViewHolder(). The
        // AdView leaves the cache, so that a rebind of the slot loads a new ad.
        final long adId = holder.getItemId();

        final AdView adView = adViewCache.put(adId, null);
        if (adView != null) {
            adView.setEventListener(null);
            adView.destroy();
        }
    }//onAdViewHolderRecycled()

    /**
     * Marks the ads for displaying in the list.
     *
     * @param adsVisible
     *         {@code true} for displaying ads in the list, or {@code false} for hiding them.
     */
    public void setAdsVisible(boolean adsVisible) {
        // A change in ad visibility changes the item count and every position mapping, so the
        // whole data set is invalidated.
        if (this.bannerAdsVisible != adsVisible) {
            this.bannerAdsVisible = adsVisible;
            notifyDataSetChanged();
        }
    }//setAdsVisible()

    /**
     * Closes and drops the cursor. getItemCount() then reports 0 items. Synchronized with
     * changeCursor() so that the cursor field is not swapped during a close.
     */
    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Changes a cursor. The old cursor will be closed.
     *
     * @param newCursor
     *         the cursor.
     */
    public synchronized void changeCursor(Cursor newCursor) {
        // The old cursor is kept until after notifyDataSetChanged(), so it is closed only once the
        // adapter points to the new one.
        final Cursor oldCursor = cursor;

        cursor = newCursor;

        // Column indices are looked up once per cursor. getColumnIndex() returns -1 for a column
        // that is missing.
        if (cursor != null) {
            colRowId = cursor.getColumnIndex("_id");
            colChannelId = cursor.getColumnIndex("channel_id");
            colDisplayName = cursor.getColumnIndex("display_name");
            colFavorite = cursor.getColumnIndex("favorite");
            colLogoUri = cursor.getColumnIndex("logo_uri");
            colRegionDisplayName = cursor.getColumnIndex(COLUMN_REGION_DISPLAY_NAME);
        }//if

        notifyDataSetChanged();

        if (oldCursor != null)
            oldCursor.close();
    }//changeCursor()

    /**
     * Gets the cursor. Do not close the cursor manually!
     *
     * @return the cursor.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Sets the event listener.
     *
     * @param eventListener
     *         the event listener.
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Gets the event listener. Returns {@code null} if not set.
     *
     * @return the event listener.
     */
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Sets the playing channel ID. {@code -1} for <em>not-playing</em>.
     *
     * @param playingChannelId
     *         the playing channel ID.
     */
    public void setPlayingChannelId(long playingChannelId) {
        // Only a real change triggers a full rebind, which restarts the playing animation on the
        // matching row.
        if (this.playingChannelId != playingChannelId) {
            this.playingChannelId = playingChannelId;
            notifyDataSetChanged();
        }
    }//setPlayingChannelId()

    /**
     * Sets item long-click menu handlers.
     *
     * @param itemLongClickMenuHandler
     *         the item long-click menu handler.
     */
    public void setItemLongClickMenuHandler(@Nullable ItemLongClickMenuHandler itemLongClickMenuHandler) {
        this.itemLongClickMenuHandler = itemLongClickMenuHandler;
    }

    //<editor-fold defaultstate="collapsed" desc="INNER CLASSES">
    //<editor-fold defaultstate="collapsed" desc="ViewHolder for separators">
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__separator;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }// SeparatorViewHolder
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="ViewHolder for radio channel items">
    protected static final class RadioChannelViewHolder extends RecyclerView.ViewHolder {

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID = R.layout.adapter__radio_channels__list_item__radio_channel;

        private final TextView textTitle;
        private final TextView textSubTitle;
        private final ImageView imageFavorite;
        private final ImageView imagePlayingEffect;
        private final SimpleDraweeView imageThumbnail;

        /**
         * Creates a new {@link app.adapters.RadioChannelsAdapter.RadioChannelViewHolder} object.
         *
         * @param itemView
         *         the item view.
         */
        public RadioChannelViewHolder(View itemView) {
            super(itemView);

            textTitle = Views.findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__title);
            textSubTitle = Views
                    .findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__text__sub_title);
            imageFavorite = Views
                    .findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__favorite);
            imagePlayingEffect = Views
                    .findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__playing_effect);
            imageThumbnail = Views
                    .findById(itemView, R.id.adapter__radio_channels__list_item__radio_channel__image__thumbnail);
        }//RadioChannelViewHolder()
    }// RadioChannelViewHolder
    //</editor-fold>
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CONSTANTS">
    /**
     * Column: cursor string: region display name. Optional; used as the sub title of an item when present.
     */
    public static final String COLUMN_REGION_DISPLAY_NAME = "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name";
    //</editor-fold>

    public interface EventListener {

        /**
         * When an item was clicked.
         *
         * @param channelId
         *         the channel ID.
         */
        void onItemClick(long channelId);
    }//EventListener

    /**
     * Supplies the popup menu shown on a long press and handles its item clicks with the row ID of
     * the pressed channel.
     */
    public interface ItemLongClickMenuHandler {
        /**
         * Gets the popup menu resource ID.
         *
         * @return the resource.
         */
        @MenuRes
        int getMenuRes();

        /**
         * Called when an item in the popup menu was clicked.
         *
         * @param menuItem
         *         the menu item.
         * @param id
         *         the row ID of the long-clicked channel.
         * @return {@code true} if the event is consumed, {@code false} otherwise.
         */
        boolean onMenuItemClick(MenuItem menuItem, long id);
    }// ItemLongClickMenuHandler

    //<editor-fold defaultstate="collapsed" desc="IMPLEMENTED ItemLongClickMenuHandler">
    public static final class RecentPlaylistItemLongClickMenuHandler implements ItemLongClickMenuHandler {

        private final Context context;

        /**
         * Creates a new {@link app.adapters.RadioChannelsAdapter.RecentPlaylistItemLongClickMenuHandler} object.
         *
         * @param context
         *         the context.
         */
        public RecentPlaylistItemLongClickMenuHandler(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public int getMenuRes() {
            return R.menu.fragment__recent_played_channels__list_item__radio_channel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem, long channelRowId) {
            boolean result = true;

            switch (menuItem.getItemId()) {
                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__clear_list: {
                    // The update targets the whole table, limited to rows with last_played > 0, so
                    // every row is marked as not recently played.
                    final Uri deleteRecentPlayedChannelsUri
                            = SimpleContract
                            .getContentUri(
                                    context,
                                    RadioChannelsProvider.class,
                                    RadioChannelsProvider.RadioChannels.class);
                    CPOExecutor.IntentBuilder
                            .newBatchOperations(context, null, deleteRecentPlayedChannelsUri.getAuthority())
                            .addOperations(
                                    CPOBuilder.newUpdate(
                                            deleteRecentPlayedChannelsUri,
                                            Strings.join(
                                                    "last_played",
                                                    '>',
                                                    0L
                                            )
                                    )
                                            .withValue("last_played", 0L)
                                            .build()
                            )
                            .start();
                }//case
                break;
                case R.id.fragment__recent_played_channels__list_item__radio_channel__action__delete: {
                    // Item URI for the single pressed row. Only its last_played is reset, so the
                    // channel itself stays in the table.
                    final Uri deleteUri
                            = SimpleContract.getContentItemUri(
                            context,
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannels.class,
                            channelRowId);
                    CPOExecutor.IntentBuilder.newBatchOperations(context, null, deleteUri.getAuthority())
                            .addOperations(
                                    CPOBuilder.newUpdate(deleteUri)
                                            .withValue("last_played", 0L)
                                            .build()
                            )
                            .start();
                }//case
                break;
                default:
                    // Unknown menu items are not consumed, so other handlers can still act on
                    // them.
                    result = false;
            }//switch

            return result;
        }//onMenuItemClick()
    }// RecentPlaylistItemLongClickMenuHandler
    //</editor-fold>
}
