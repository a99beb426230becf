package app.utils;

import android.content.Context;
import android.text.TextUtils;

import app.App;
import app.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Google Analytics tracker.
 *
 */
public final class GoogleAnalytics
{

    private GoogleAnalytics() {}// Cannot instantiate this.

    /** Tracks action of user. */
    public static enum Action
    {

        /**
         * User watches 5th interstitial ad.
         */
        USER_WATCHES_5TH_INTERSTITIAL_AD,

        /** User kept app for 3+ days. */
        USER_KEPT_APP_FOR_3PLUS_DAYS,

        /** User opens app at 3rd time. */
        USER_OPENS_APP_AT_3RD_TIME;

        /** Sends an event by this action. */
        public void sendEvent(@NonNull Context context)
        {
            // Nothing is sent when the tracker is null, which covers disabled analytics.
            Tracker t = getTracker(context);
            if (t != null)
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(Category.USAGE.name())
                        .setAction(name())
                        .build());
        }

    }

    /** Tracks category of hits. */
    public static enum Category
    {

        /** User usage. */
        USAGE

    }

    /** Screen names. */
    public static enum Screen
    {

        /**
         * Titles are the screen names that are reported; renaming one splits the analytics
         * history.
         */
        HOME("Home"),

        APP_WIDGET_SETTINGS("App Widget Settings"),

        RADIO_REGIONS("Radio Regions"),

        RADIO_CHANNELS("Radio Channels"),

        FAVORITE_RADIO_CHANNELS("Favorite Radio Channels"),

        RADIO_CHANNEL_SEARCH("Radio Channel Search"),

        RADIO_PLAYER("Radio Player"),

        NEWS("News"),

        PODCASTS("Podcasts");

        /** Screen title. */
        @NonNull
        public final String title;

        /** Constructor to disallow instance creation outside enum. */
        private Screen(@NonNull String title)
        {
            this.title = title;
        }

    }

    private static final Go GO = App.newGo("GoogleAnalytics");

    /**
     * Google Analytics tracker.
     */
    private static final AtomicReference<Tracker> tracker = new AtomicReference<>();

    /**
     * Gets {@link Tracker}, or returns {@code null} if Google Analytics is disabled.
     *
     * @param context context.
     * @return the tracker, or {@code null} if Google Analytics is disabled.
     */
    @Nullable
    public static Tracker getTracker(@NonNull Context context)
    {
        // The tracker is created lazily and cached; while analytics is disabled or has no tracking
        // ID, nothing is cached and the check repeats on each call.
        Tracker result = tracker.get();
        if (result != null)
            return result;

        if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
            return null;

        String trackingId = context.getString(R.string.google_analytics__tracking_id);
        if (TextUtils.isEmpty(trackingId))
            return null;

        // The application context is used so the tracker does not keep a reference to the caller's
        // context.
        result = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext())
                .newTracker(trackingId);
        // If two threads race, the tracker stored first wins and every caller gets that same
        // instance.
        return tracker.compareAndSet(null, result) ? result : tracker.get();
    }

    /**
     * Sends when {@code screen} is viewed.
     *
     * @param context context.
     * @param screen  screen.
     */
    public static void sendScreenView(@NonNull Context context, Screen screen)
    {
        Tracker t = getTracker(context);
        if (t != null)
        {
            // The screen name stays on the tracker and also applies to hits sent after this one.
            t.setScreenName(screen.title);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

}
