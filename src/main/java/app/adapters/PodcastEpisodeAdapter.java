/*
 * Feeds a RecyclerView with podcast episodes read from a Cursor, optionally mixing in ad slots
 * and, in single-column mode, a separator row between neighbouring entries. Adapter positions are
 * mapped to cursor rows arithmetically by getItemCount, isPositionForAdView and getCursorPosition,
 * so any change to the layout pattern must be made in all three together. getItemId moves the
 * cursor to the row for a position, and episode binding reads columns straight afterwards, relying
 * on that move. The adapter owns its cursor: changeCursor closes the one it replaces and close()
 * closes the current one. Ad views are cached by item id, created and loaded on bind and destroyed
 * when their holder is recycled.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
 * Implements Closeable so the owner can release the cursor held by this adapter when the list is
 * torn down.
 */
public final class PodcastEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Closeable {

    /**
     * Name of the optional cursor column holding the podcast title of each episode.
     */
    public static final String COLUMN_PODCAST_TITLE = "_b2ee671a_3df0_4039_a4a0_904cbe163808__podcast_title";

    private static final String UUID = "_b2ee671a_3df0_4039_a4a0_904cbe163808";
    private static final String CLASSNAME = PodcastEpisodeAdapter.class.getName();

    /*
     * Vars.
     */
    private final Go go = App.newGo("PodcastEpisodeAdapter");
    private final Context context;
    private final int columnCount;
    /**
     * Null when no asset font is configured, in which case the text views keep their layout
     * typeface.
     */
    private final Typeface typefaceForTextViews;
    private final int colorAccent;
    private final int colorControlNormal;
    /**
     * Fixed at construction from platform support and a resource flag; bannerAdsVisible can only
     * hide ads on top of this, never enable them when this is false.
     */
    private final boolean showBannerAdsInLists;
    private final int listItemsPerBannerAd;
    /**
     * Only created when banner ads can be shown; the ad code paths are only reached through ad
     * slots, which exist only when this flag is true.
     */
    private final AdViewCache adViewCache;
    private EventListener eventListener;
    private Cursor cursor;
    /**
     * Column indices come from Cursor.getColumnIndex, so each is -1 when the cursor lacks that
     * column; only colPodcastTitle is checked for that before reading.
     */
    private int colId;
    private int colTitle;
    private int colPodcastTitle;
    private int colImageUri;
    private int colUri;
    /**
     * Compared by equality with each bound episode's id to decide which row shows the playing
     * animation.
     */
    private long playingEpisodeId = -1;
    private boolean bannerAdsVisible;

    public PodcastEpisodeAdapter(@NonNull Context context, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        setHasStableIds(true);

        {
            // An empty resource string means no custom font, which leaves typefaceForTextViews
            // null.
            String assetFont = context.getResources()
                    .getString(R.string.adapter__podcast_episode__text_views__asset_font);
            typefaceForTextViews = TextUtils.isEmpty(assetFont)
                    ? null
                    : Assets.getTypeface(context, assetFont);
        }

        // Theme colours fall back to white when the attribute cannot be resolved.
        colorAccent = Ru.getAttrColor(context, R.attr.colorAccent, Color.WHITE);
        colorControlNormal = Ru.getAttrColor(context, R.attr.colorControlNormal, Color.WHITE);

        //Banner Ad.
        showBannerAdsInLists = AdMob.isSupported(context)
                && context.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
        bannerAdsVisible = showBannerAdsInLists;
        // Number of episodes between consecutive ad slots; the position arithmetic below divides
        // and takes modulo by values built from it.
        listItemsPerBannerAd = context.getResources().getInteger(R.integer.ads__lists__items_per_banner);
        adViewCache = showBannerAdsInLists ? new AdViewCache() : null;
    }

    @Override
    public int getItemCount() {
        // With no cursor the list is empty, so no ads or separators are counted either.
        final int episodeCount = cursor == null ? 0 : cursor.getCount();
        // One ad slot leads each group of listItemsPerBannerAd episodes, rounded up; for 5
        // episodes and 2 per ad that gives ceil(2.5) = 3 ad slots.
        final int bannerAdViewCount = bannerAdsVisible && showBannerAdsInLists
                ? (int) Math.ceil((float) episodeCount / listItemsPerBannerAd)
                : 0;
        // In list mode every real row except the last is followed by a separator, so 5 episodes
        // and 3 ads give 5 + 3 + 7 = 15 positions.
        return episodeCount
                + bannerAdViewCount
                + ((episodeCount != 0 && columnCount <= 1) ? episodeCount + bannerAdViewCount - 1/* Separators */ : 0);
    }

    /**
     * Must stay consistent with getItemCount and getCursorPosition, since all three encode the
     * same pattern of ads, episodes and separators.
     */
    private boolean isPositionForAdView(int position) {
        if (columnCount > 1) {
            //In grid.
            return bannerAdsVisible && showBannerAdsInLists
                    ? position % (listItemsPerBannerAd + 1) == 0
                    : false;
        } else {//In list.
            // In list mode odd positions are always separators and real rows occupy even
            // positions.
            if (position % 2 == 1) {//Separator?
                return false;
            } else {
                // Each ad cycle in list mode spans one ad, k episodes and k + 1 separators, so
                // with k = 2 ads fall at positions 0, 6, 12 and episodes at 2, 4, 8, 10, 14.
                return bannerAdsVisible && showBannerAdsInLists
                        ? position % (listItemsPerBannerAd * 2 + 2) == 0
                        : false;
            }
        }
    }

    /**
     * If return {@code -1} then it's not real item in the cursor.
     *
     * @param position the item position in this adapter.
     * @return position of the item in cursor.
     */
    private int getCursorPosition(int position) {
        if (isPositionForAdView(position) || (columnCount <= 1 && position % 2 == 1))
            return -1;//No real item: an ad or, in list mode, a separator.
        else if (columnCount > 1) {//In grid.
            // Subtracts the ad slots at or before this position; with 2 per ad, ads sit at 0, 3, 6
            // and position 4 maps to 4 - ceil(4 / 3) = 2.
            return bannerAdsVisible && showBannerAdsInLists
                    ? (int) (position - Math.ceil((float) position / (listItemsPerBannerAd + 1)))
                    : position;
        } else {//In list.
            // Halves away the separators, then subtracts the ads before it; with 2 per ad,
            // position 8 maps to 4 - ceil(8 / 6) = 2.
            return bannerAdsVisible && showBannerAdsInLists
                    ? (int) (position / 2 - Math.ceil((float) position / (listItemsPerBannerAd * 2 + 2)))
                    : position / 2;
        }
    }

    /**
     * Episode and separator view types are their layout ids, which lets onCreateViewHolder inflate
     * the view type directly.
     */
    @Override
    public int getItemViewType(int position) {
        if (isPositionForAdView(position))
            return R.layout.ad_view_container;
        else if (columnCount <= 1)//List.
            return position % 2 == 0
                    ? EpisodeViewHolder.VIEW_TYPE_AND_LAYOUT_ID
                    : SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
        else//Grid.
            return EpisodeViewHolder.VIEW_TYPE_AND_LAYOUT_ID;
    }

    /**
     * Stable ids are enabled in the constructor, so the same id must come back for the same row
     * while the data is unchanged.
     */
    @Override
    public long getItemId(int position) {
        if (isPositionForAdView(position)) {
            //All episode's id are >= 0
            //so I assign negative values to it.
            return -position * 2;
        }

        int cursorPosition = getCursorPosition(position);
        // Separators also get an id of -position * 2, derived from their position in the same way
        // as ad slots.
        if (cursorPosition < 0) {
            //All episode's id are >= 0
            //so I assign negative values to it.
            return -position * 2;
        }
        // Leaves the cursor on this row, which onBindEpisodeViewHolder depends on when it reads
        // the columns after calling this method.
        cursor.moveToPosition(cursorPosition);
        return cursor.getLong(colId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type doubles as the layout resource to inflate, so a new view type needs a
        // matching layout id.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder ret = null;
        // An unrecognised view type falls through and returns null.
        switch (viewType) {
            case R.layout.ad_view_container:
                ret = new AdViewHolder(view);
                break;
            case EpisodeViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                ret = new EpisodeViewHolder(view);
                break;
            case SeparatorViewHolder.VIEW_TYPE_AND_LAYOUT_ID:
                ret = new SeparatorViewHolder(view);
                break;
        }
        return ret;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Separator holders need no binding, so they are neither of these cases.
        if (holder instanceof AdViewHolder)
            onBindAdViewHolder((AdViewHolder) holder, position);
        else if (holder instanceof EpisodeViewHolder)
            onBindEpisodeViewHolder((EpisodeViewHolder) holder, position);
    }

    @SuppressWarnings("ConstantConditions")
    private void onBindAdViewHolder(final AdViewHolder holder, final int position) {
        // Ad views are cached under the slot's item id, so the same slot reuses its loaded ad when
        // rebound.
        long adViewId = getItemId(position);
        // adViewCache is non-null here, because ad slots only exist when showBannerAdsInLists is
        // true.
        final AdView adView = adViewCache.get(adViewId);
        if (adView != null) {//We have the AdView for the position. Reuse it!
            go.d("Getting AdView #" + adViewId + " from cache");

            //Resume the cached AdView.
            adView.resume();

            //Show it.
            holder.showBannerAd(adView, true);
        } else {//No AdView found. Create new!
            go.d("Creating AdView #" + adViewId);

            //Remove all cached AdMob Banner view if any.
            holder.removeAllViews();

            //Banner ad.
            final ConsentStatus consent = AppSettings.Ads.getAdMobConsentStatus(context);
            final AdView view;
            // Settings decide between a standard banner and a native ad laid out for lists; both
            // receive the stored consent status.
            if (Ads.isUsingNormalBannerInLists(context))
                view = new pellarex.android.ad_mob.AdView(context, consent);
            else
                view = new NativeAdView(context, consent,
                        R.layout.dl_ad_mob__025f9c20__ad_mob__native_ad__unified__for__lists);
            // Cached before loading so a rebind of the same slot while the load is in progress
            // reuses this view instead of starting a second request.
            adViewCache.put(adViewId, view);
            // The callbacks capture this holder; onAdViewHolderRecycled clears the listener so a
            // late result does not reach a holder that has been reused.
            view.setEventListener(new AdViewEventListener() {
                @Override
                public void onLoaded() {
                    Log.d("RUY_BED2569D_153", PodcastEpisodeAdapter.this.getClass()
                            + "::AdViewEventListener::onLoaded()");
                    holder.showBannerAd(view, true);
                }

                @Override
                public void onFailedToLoad(int error) {
                    Log.d("RUY_BED2569D_153", PodcastEpisodeAdapter.this.getClass()
                            + "::AdViewEventListener::onFailedToLoad() -> " + error);
                    // A failed load still hands the view to the holder, with false as the second
                    // argument instead of true.
                    holder.showBannerAd(view, false);
                }

                @Override
                public void onVideoEnded() {
                    //do nothing
                }
            });
            view.loadAd();
        }
    }

    /**
     * Reads from the cursor without moving it, relying on the getItemId call below to position it
     * on the row.
     */
    @SuppressWarnings("ConstantConditions")
    private void onBindEpisodeViewHolder(final EpisodeViewHolder holder, final int position) {
        // Besides returning the id, this call moves the cursor to the episode's row for the reads
        // that follow.
        final long episodeId = getItemId(position);
        final String title = cursor.getString(colTitle);
        // The podcast title column is optional; when absent the subtitle is set to null.
        final String subTitle = colPodcastTitle < 0 ? null : cursor.getString(colPodcastTitle);
        final String imageUri = cursor.getString(colImageUri);
        cursor.getString(colUri);

        holder.textTitle.setText(title);
        holder.textSubTitle.setText(subTitle);

        if (typefaceForTextViews != null)
            for (TextView v : new TextView[]{holder.textTitle, holder.textSubTitle}) {
                // Builds the font with the view's current style so bold or italic set in the
                // layout survives; a missing typeface is treated as normal style.
                final Typeface old = v.getTypeface();
                v.setTypeface(Typeface.create(typefaceForTextViews, old != null ? old.getStyle() : Typeface.NORMAL));
            }

        // Episodes with no image URI fall back to the bundled podcast icon.
        if (TextUtils.isEmpty(imageUri))
            holder.imageThumbnail.setImageResource(R.drawable.ic__podcast);
        else
            holder.imageThumbnail.setImageURI(Uri.parse(imageUri));

        // Only the row whose id equals playingEpisodeId shows the accent-tinted animation; every
        // other row clears and hides the view, since holders are reused across rows.
        if (episodeId == playingEpisodeId) {
            holder.imagePlayingEffect.setColorFilter(colorAccent);
            holder.imagePlayingEffect.setImageResource(R.drawable.ic__anim__music_playing__24dp);

            // The drawable has to be started explicitly, or the animation stays on its first
            // frame.
            AnimationDrawable animationDrawable = (AnimationDrawable) holder.imagePlayingEffect.getDrawable();
            animationDrawable.start();
            holder.imagePlayingEffect.setVisibility(View.VISIBLE);
        } else {
            holder.imagePlayingEffect.setImageBitmap(null);
            holder.imagePlayingEffect.setVisibility(View.GONE);
        }

        // The id is captured at bind time, so the click reports the episode shown when the row was
        // bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EventListener l = getEventListener();
                if (l != null) {
                    l.onItemClick(episodeId);
                }
            }
        });
    }

    /**
     * Only ad holders hold resources to release; episode and separator holders need nothing here.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof AdViewHolder)
            onAdViewHolderRecycled((AdViewHolder) holder);
    }

    @SuppressWarnings("ConstantConditions")
    private void onAdViewHolderRecycled(AdViewHolder holder) {
        holder.removeAllViews();

        /*
         * Take the AdView out of the cache under the id the holder was bound with, so that a
         * rebind of the slot loads a new ad. Clear the event listener so that
         * holder.showBannerAd() is no longer called for the recycled holder, then destroy the
         * AdView.
         */
        final AdView adView = adViewCache.put(holder.getItemId(), null);
        // put returns the view previously stored under that id; when there is none, nothing is
        // destroyed.
        if (adView != null) {
            adView.setEventListener(null);
            adView.destroy();
        }
    }

    /**
     * Showing or hiding ads shifts every position after the first slot, so the whole data set is
     * redrawn, and only when the value actually changes.
     */
    public void setAdsVisible(boolean visible) {
        if (bannerAdsVisible != visible) {
            bannerAdsVisible = visible;
            notifyDataSetChanged();
        }
    }

    /**
     * Does not notify observers, so it suits final teardown rather than emptying a list that is
     * still on screen.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public synchronized void close() throws IOException {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Takes ownership of the new cursor; pass null to empty the list, in which case the old column
     * indices are kept but unused since the item count becomes 0.
     */
    public synchronized void changeCursor(Cursor cursor) {
        final Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (this.cursor != null) {
            colId = this.cursor.getColumnIndex("_id");
            colTitle = this.cursor.getColumnIndex("title");
            colPodcastTitle = this.cursor.getColumnIndex(COLUMN_PODCAST_TITLE);
            colImageUri = this.cursor.getColumnIndex("image_uri");
            colUri = this.cursor.getColumnIndex("uri");
        }

        // Observers are notified before the old cursor is closed, so the list switches to the new
        // data before the old rows become unreadable.
        notifyDataSetChanged();

        if (oldCursor != null)
            oldCursor.close();
    }

    @Nullable
    public Cursor getCursor() {
        return cursor;
    }

    public void setEventListener(@Nullable EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Nullable
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Repeating the current id triggers no redraw; any change rebinds all rows so the old row
     * loses its animation and the new one gains it.
     */
    public void setPlayingEpisodeId(long playingEpisodeId) {
        if (this.playingEpisodeId != playingEpisodeId) {
            this.playingEpisodeId = playingEpisodeId;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once when created so each bind can reuse them.
     */
    protected static final class EpisodeViewHolder extends RecyclerView.ViewHolder {

        public final TextView textTitle;
        public final TextView textSubTitle;
        public final SimpleDraweeView imageThumbnail;
        private final ImageView imagePlayingEffect;

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID =
                R.layout.adapter__podcast_episode__list_item__episode;

        @SuppressWarnings("ConstantConditions")
        public EpisodeViewHolder(View itemView) {
            super(itemView);

            textTitle = Views.findById(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__text__title);
            textSubTitle = Views.findById(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__text__sub_title);
            imagePlayingEffect = Views.findById(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__image__playing_effect);
            imageThumbnail = Views.findById(itemView,
                    R.id.adapter__podcast_episode__list_item__episode__image__thumbnail);
        }
    }

    /**
     * Holds no views of its own; separators get no binding beyond inflating their layout.
     */
    protected static final class SeparatorViewHolder extends RecyclerView.ViewHolder {

        @LayoutRes
        public static final int VIEW_TYPE_AND_LAYOUT_ID =
                R.layout.adapter__podcast_episode__list_item__separator;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the cursor "_id" value of the clicked episode.
     */
    public interface EventListener {

        void onItemClick(long episodeId);
    }
}
