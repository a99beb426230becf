/*
 * Lazily loads the typefaces for newspaper titles and feed titles from app assets, caching each in
 * its own static AtomicReference. Each getter reads an asset path from a string resource and
 * returns null when that path is empty. Otherwise it creates the typeface and publishes it with
 * compare-and-set.
 */
package pellarex.android.rssnews.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import pellarex.android.rssnews.R;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Resources.
 */
public final class Res {

    /**
     * Null until the first successful load; once set it is never cleared, so later calls reuse the
     * same typeface.
     */
    private static final AtomicReference<Typeface> TYPEFACE_NEWSPAPER_TITLE = new AtomicReference<>();

    @Nullable
    public static Typeface getTypefaceForNewspaperTitle(@NonNull Context context) {
        Typeface result = null;
        Typeface typeface = TYPEFACE_NEWSPAPER_TITLE.get();
        if (typeface != null) {
            result = typeface;
        } else {
            String assetPath = context.getString(R.string.rn__650a8c99__asset_path__typeface__newspaper_title);
            if (!TextUtils.isEmpty(assetPath)) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                // If two threads race here, both may build a typeface, but only the first one
                // stored wins and the other caller returns that stored instance.
                result = TYPEFACE_NEWSPAPER_TITLE.compareAndSet(null, typeface)
                        ? typeface
                        : TYPEFACE_NEWSPAPER_TITLE.get();
            }
        }
        return result;
    }



    private static final AtomicReference<Typeface> TYPEFACE_FEED_TITLE = new AtomicReference<>();

    @Nullable
    public static Typeface getTypefaceForFeedTitle(@NonNull Context context) {
        Typeface result = null;
        Typeface typeface = TYPEFACE_FEED_TITLE.get();
        if (typeface != null) {
            result = typeface;
        } else {
            String assetPath = context.getString(R.string.rn__650a8c99__asset_path__typeface__feed_title);
            if (!TextUtils.isEmpty(assetPath)) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                result = TYPEFACE_FEED_TITLE.compareAndSet(null, typeface)
                        ? typeface
                        : TYPEFACE_FEED_TITLE.get();
            }
        }
        return result;
    }



    private Res()
    {}

}
