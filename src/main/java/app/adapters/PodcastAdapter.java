/*
 * Feeds podcast rows from a database cursor into a RecyclerView, adding banner ad slots and, in
 * single-column mode, separator rows between neighbouring items. getItemCount, isPositionForAdView
 * and getCursorPosition share one arithmetic layout that maps an adapter position to an ad, a
 * separator or a cursor row. getItemViewType and getItemId build on that map, and binding reads
 * the row that getItemId has just moved the cursor to. Ad views are created on first bind, kept in
 * a cache keyed by their item id, and destroyed when their holder is recycled. changeCursor swaps
 * the data source, close releases it, and setAdsVisible toggles the ad slots at runtime.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.R;
import app.ads.AdMob;
import app.ads.Ads;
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
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Implements Closeable only to release the cursor; close and changeCursor are synchronized on the
 * adapter instance.
 */
public final class PodcastAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    //==============================================================================================
    // CONSTANTS
    //==============================================================================================

    @SuppressWarnings("unused")
    private static final String CLASSNAME = PodcastAdapter.class.getName();

    //==============================================================================================
    // INNER CLASSES
    //==============================================================================================

    public interface EventListener {
        /**
         * Receives the row's _id column value and its title, both captured when the row was bound.
         */
        void onItemClick(long podcastId, CharSequence title);
    }

    //==============================================================================================
    // FIELDS
    //==============================================================================================

    private final Go go = App.newGo("PodcastAdapter");

    private final Context context;
    /**
     * Greater than 1 means a grid with no separators; otherwise it is a single column where every
     * odd position is a separator.
     */
    private final int columnCount;
    /**
     * Fixed for the adapter's life: true only if AdMob is supported and the resource flag allows
     * banners in lists; ad slots exist only while this and bannerAdsVisible are both true.
     */
    private final boolean showBannerAdsInLists;
    /**
     * Runtime switch flipped by setAdsVisible; starts equal to showBannerAdsInLists.
     */
    private boolean bannerAdsVisible;

    /**
     * Read at click time, not bind time, so replacing it affects rows already on screen.
     */
    @Nullable private EventListener eventListener;

    /**
     * Null until changeCursor is given a cursor, and again after close; getItemCount then reports
     * zero items.
     */
    @Nullable
    private Cursor cursor;
    /**
     * Looked up once per cursor in changeCursor; they keep stale values while the cursor is null,
     * when no rows are bound.
     */
    private int colId;
    private int colTitle;
    private int colImageUri;

    /**
     * Null when the font resource is empty, which leaves each text view's own typeface untouched.
     */
    private final Typeface typefaceForTextViews;

    private final int colorControlNormal;

    /**
     * Keyed by item id; null when banners are disabled, in which case isPositionForAdView never
     * reports an ad slot, so no ad holder reaches the cache.
     */
    private final AdViewCache adViewCache;

    /**
     * This is number of items per a banner ad will be inserted into the list.<br/>
     * E.g. Each {@code listItemsPerBannerAd} will have one banner ad.
     */
    private final int listItemsPerBannerAd;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================

    public PodcastAdapter(@NonNull Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;

        // Stable ids make RecyclerView record each holder's id, which onAdViewHolderRecycled uses
        // as the cache key; without them holder.getItemId would return NO_ID.
        setHasStableIds(true);

        final String textViewAssetFont = context.getResources()
                                                .getString(R.string.adapter__podcasts__text_views__asset_font);
        typefaceForTextViews = TextUtils.isEmpty(textViewAssetFont) ? null
                : Assets.getTypeface(context, textViewAssetFont);

        colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);

        showBannerAdsInLists = AdMob.isSupported(context)
                && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        bannerAdsVisible = showBannerAdsInLists;

        // Only read while ads are enabled, where the layout arithmetic divides by it.
        listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        adViewCache = showBannerAdsInLists ? new AdViewCache() : null;
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================

    @Override
    public int getItemCount() {
        // An absent cursor counts as an empty list.
        final int podCount = cursor == null ? 0 : cursor.getCount();

        /*
         * Because items for banner ads are inserted among list items,
         * so total list items will be increased.
         */
        final int adCount;
        // One ad slot opens every group of up to listItemsPerBannerAd podcasts, so a partial last
        // group still gets its ad: 5 podcasts at 3 per ad give ceil(5 / 3) = 2 ads.
        if (bannerAdsVisible && showBannerAdsInLists)
            adCount = (int) Math.ceil(podCount / (float) listItemsPerBannerAd);
        else //noinspection ConstantConditions
            adCount = 0;

        /*
         * Because items for separators are inserted among list items too,
         * so total list items will be increased.
         */
        final int separatorCount = columnCount > 1 ? 0
                : podCount == 0 ? 0
                : podCount + adCount
                - 1; // Because the last item does not need a separator, so subtract it.
        // Single column, 3 per ad, 5 podcasts: 5 + 2 ads + 6 separators = 13 positions, laid out
        // as ad, sep, pod, sep, pod, sep, pod, sep, ad, sep, pod, sep, pod.
        return podCount + adCount + separatorCount;
    }

    /**
     * Ads open each group. In a grid with 3 per ad the period is 4, so positions 0, 4 and 8 are
     * ads; in a single column each item is followed by a separator, doubling the period to 8, so
     * 0, 8 and 16 are ads.
     */
    private boolean isPositionForAdView(final int position) {
        final boolean result;
        if (columnCount > 1) {
            if (bannerAdsVisible && showBannerAdsInLists)
                result = (position % (listItemsPerBannerAd + 1) == 0);
            else
                result = false;
        } else {
            result = (position % 2 != 1)
                    && bannerAdsVisible
                    && showBannerAdsInLists
                    && (position % (listItemsPerBannerAd * 2 + 2) == 0);
        }
        return result;
    }

    /**
     * Maps an adapter position to a cursor row by removing the ads and separators before it.
     * Returns -1 for ad and separator positions. This must stay in step with isPositionForAdView()
     * and getItemCount().
     */
    private int getCursorPosition(final int position) {
        // In a single column every odd position is a separator, so only even positions can hold a
        // row.
        if (isPositionForAdView(position) || (columnCount <= 1 && position % 2 != 0)) {
            return -1; /* ad views and separators do not have available position */
        } else if (columnCount > 1) {
            if (bannerAdsVisible && showBannerAdsInLists) {
                // Subtracts the ad slots at or before this position: with 3 per ad, position 5
                // gives 5 - ceil(5 / 4) = 3, the fourth cursor row, since ads sit at 0 and 4.
                return (int) (position - Math.ceil(position / (float) (listItemsPerBannerAd + 1)));
            }
            return position;
        } else {
            if (bannerAdsVisible && showBannerAdsInLists) {
                // Halving strips the separators, then the ad slots are subtracted: with 3 per ad,
                // position 10 gives 5 - ceil(10 / 8) = 3, since ads occupy 0 and 8.
                return (int) (position / 2
                        - Math.ceil(position / (float) (listItemsPerBannerAd * 2 + 2)));
            }
            // Without ads, position 4 is cursor row 2.
            return position / 2;
        }
    }

    /**
     * Layout resource ids double as view types, so onCreateViewHolder can inflate the type
     * directly.
     */
    @Override
    public int getItemViewType(int position) {
        //noinspection ResourceType
        return isPositionForAdView(position) ? R.layout.ad_view_container
                : columnCount > 1 ? PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                : position % 2 != 0 ? SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                : PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
    }

    @Override
    public long getItemId(int position) {
        // Position 8 yields -16; these ids are also the adViewCache keys.
        if (isPositionForAdView(position))
            return -position * 2; /* ad views get a negative ID, derived from the position */

        final int cursorPosition = getCursorPosition(position);
        if (cursorPosition < 0)
            return -position * 2; /* same as for ad views */

        // Moving the cursor is a side effect onBindPodcastViewHolder depends on: it reads the
        // title and image from the current row right after calling this method.
        cursor.moveToPosition(cursorPosition);
        return cursor.getLong(colId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is a layout id, so it is inflated as is.
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

        final RecyclerView.ViewHolder result;
        //noinspection ResourceType
        switch (viewType) {
            case PodcastViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                result = new PodcastViewHolder(view);
                break;

            case SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                result = new SeparatorViewHolder(view);
                break;

            case R.layout.ad_view_container:
                result = new AdViewHolder(view);
                break;

            // Any other view type yields a null holder.
            default:
                result = null;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator holders get no binding, since no data is written to them.
        if (holder instanceof AdViewHolder) {
            onBindAdViewHolder((AdViewHolder) holder, position);
        } else if (holder instanceof PodcastViewHolder) {
            onBindPodcastViewHolder((PodcastViewHolder) holder, position);
        }
    }

    private void onBindAdViewHolder(final AdViewHolder holder, final int position) {
        // The slot's item id is the cache key, so a slot bound again before it is recycled reuses
        // its view.
        final long adViewId = getItemId(position);
        final AdView cachedView = adViewCache.get(adViewId);
        if (cachedView != null) {
            go.d("Getting AdView #" + adViewId + " from cache");

            // A cached view is resumed and handed to the holder with true, as after a successful
            // load.
            cachedView.resume();
            holder.showBannerAd(cachedView, true);
        } else {
            go.d("Creating AdView #" + adViewId);
            // Clears whatever view the holder showed before the new ad is attached.
            holder.removeAllViews();

            final ConsentStatus consentStatus
                    = AppSettings.Ads.getAdMobConsentStatus(context);
            // Ads.isUsingNormalBannerInLists picks a plain banner; otherwise a native ad view is
            // built with the list layout; both receive the stored consent status.
            final AdView adView = Ads.isUsingNormalBannerInLists(context)
                    ? new pellarex.android.ad_mob.AdView(context, consentStatus)
                    : new NativeAdView(context, consentStatus,
                    R.layout
                            .dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
            // Cached before loading, so a rebind of the same slot while the request is pending
            // reuses this view instead of starting another request.
            adViewCache.put(adViewId, adView);

            // These callbacks close over this holder; onAdViewHolderRecycled detaches them before
            // the holder is reused.
            adView.setEventListener(new AdViewEventListener() {
                @Override
                public void onFailedToLoad(int errorCode) {
                    Log.d("RUY_BED2569D_153",
                            PodcastAdapter.this.getClass()
                                    + "::AdViewEventListener::onFailedToLoad() -> "
                                    + errorCode);
                    // A failed load still hands the view to the holder, flagged false.
                    holder.showBannerAd(adView, false);
                }

                @Override
                public void onVideoEnded() {

                }

                @Override
                public void onLoaded() {
                    Log.d("RUY_BED2569D_153",
                            PodcastAdapter.this.getClass() + "::AdViewEventListener::onLoaded()");
                    holder.showBannerAd(adView, true);
                }
            });
            // The listener is already attached, so callbacks from this request reach it.
            adView.loadAd();
        }
    }

    private void onBindPodcastViewHolder(PodcastViewHolder holder, int position) {
        // Also moves the cursor to this row, which the two reads below rely on.
        final long podcastId = getItemId(position);
        final String title = cursor.getString(colTitle);
        final String imageUri = cursor.getString(colImageUri);

        holder.textTitle.setText(title);

        if (typefaceForTextViews != null) {
            // Swaps the font family of both text views while keeping each one's current style, so
            // a bold title stays bold; a view with no typeface falls back to NORMAL.
            for (TextView textView : new TextView[]{holder.textTitle, holder.textSubTitle}) {
                Typeface typeface = textView.getTypeface();
                textView.setTypeface(Typeface.create(typefaceForTextViews,
                        typeface != null ? typeface.getStyle()
                                : Typeface.NORMAL));
            }
        }

        // A null or empty image URI shows the placeholder podcast icon.
        if (TextUtils.isEmpty(imageUri)) {
            holder.imageThumbnail.setImageResource(R.drawable.ic__podcast);
        } else {
            holder.imageThumbnail.setImageURI(Uri.parse(imageUri));
        }

        holder.imageNavigateNext.setColorFilter(colorControlNormal);

        // A new listener is set on each bind, so a click reports this row's id and title, not
        // those of an earlier row the view showed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventListener eventListener = getEventListener();
                if (eventListener != null)
                    eventListener.onItemClick(podcastId, title);
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only ad holders own resources that need releasing.
        if (holder instanceof AdViewHolder)
            onAdViewHolderRecycled((AdViewHolder) holder);
    }

    /**
     * Detaches the listener before destroying, so late load callbacks do not touch a holder that
     * may now be bound elsewhere. The view leaves the cache under the id it was bound with, so a
     * rebind of the slot loads a new ad.
     */
    private void onAdViewHolderRecycled(AdViewHolder holder) {
        holder.removeAllViews();

        // Storing null clears the slot's entry, and the view that put returns is then torn down.
        final AdView adView = adViewCache.put(holder.getItemId(), null);
        if (adView != null) {
            adView.setEventListener(null);
            adView.destroy();
        }
    }

    public void setAdsVisible(final boolean adsVisible) {
        // Changing the flag alters the item count and every position mapping, so the whole list is
        // refreshed; an unchanged value does nothing.
        if (this.bannerAdsVisible != adsVisible) {
            this.bannerAdsVisible = adsVisible;
            notifyDataSetChanged();
        }
    }

    //==============================================================================================

    @Override
    public synchronized void close() throws IOException {
        // Nulling the field makes getItemCount report zero afterwards, and a second close finds
        // nothing to close.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Passing null empties the list.
     */
    public synchronized void changeCursor(@Nullable final Cursor newCursor) {
        final Cursor oldCursor = this.cursor;

        this.cursor = newCursor;
        // getColumnIndex returns -1 for an absent column.
        if (this.cursor != null) {
            colId = this.cursor.getColumnIndex(BaseColumns._ID);
            colTitle = this.cursor.getColumnIndex("title");
            colImageUri = this.cursor.getColumnIndex("image_uri");
        }
        notifyDataSetChanged();

        // The old cursor is closed only after the field points at the new one and observers were
        // notified, so the field never refers to the closed cursor.
        if (oldCursor != null)
            oldCursor.close();
    }

    @Nullable
    public Cursor getCursor() {
        // The returned cursor stays owned by the adapter: a later changeCursor or close will close
        // it.
        return cursor;
    }

    public void setEventListener(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Nullable
    public EventListener getEventListener() {
        return eventListener;
    }

    //==============================================================================================
    // INNER CLASSES
    //==============================================================================================

    protected static final class PodcastViewHolder extends RecyclerView.ViewHolder {

        //==========================================================================================
        // CONSTANTS
        //==========================================================================================

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID =
                R.layout.adapter__podcasts__list_item__podcast;

        //==========================================================================================
        // FIELDS
        //==========================================================================================

        public final TextView textTitle;
        /**
         * The adapter only sets its typeface; its text is left as the layout defines it.
         */
        public final TextView textSubTitle;
        /**
         * A Fresco drawee view, so setImageURI hands the URI to the image pipeline for loading.
         */
        public final SimpleDraweeView imageThumbnail;
        /**
         * Tinted with colorControlNormal on every bind.
         */
        public final ImageView imageNavigateNext;

        //==========================================================================================
        // CONSTRUCTORS
        //==========================================================================================

        public PodcastViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused across binds.
            textTitle = Views.findById(itemView,
                    R.id.adapter__podcasts__list_item__podcast__text__title);
            textSubTitle = Views.findById(itemView,
                    R.id.adapter__podcasts__list_item__podcast__text__sub_title);
            imageThumbnail = Views.findById(itemView,
                    R.id.adapter__podcasts__list_item__podcast__image__thumbnail);
            imageNavigateNext = Views.findById(itemView,
                    R.id.adapter__podcasts__list_item__podcast__image__navigate_next);
        }
    }

    /**
     * Created only in single-column mode, where getItemViewType assigns it to odd positions.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        //==========================================================================================
        // CONSTANTS
        //==========================================================================================

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID =
                R.layout.adapter__podcasts__list_item__separator;

        //==========================================================================================
        // CONSTRUCTORS
        //==========================================================================================

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }
}
