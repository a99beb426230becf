/*
 * Caches typefaces loaded from the app's assets, keyed by asset path, so that a path is normally
 * decoded only once. A map-backed updater object holds the cache. getTypeface reads it first and
 * loads the file only on a miss. It then stores the result with compare-and-set and returns
 * whichever typeface the map ends up holding.
 */
package app.utils;

import android.content.Context;
import android.graphics.Typeface;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Assets.
 *
 */
public final class Assets
{

    /**
     * {@link java.util.concurrent.atomic.AtomicReferenceFieldUpdater} for map of asset paths to typefaces.
     */
    private static final AtomicReferenceFieldUpdater<String, Typeface>
            MAP_ASSET_PATHS_TO_TYPEFACES = new AtomicReferenceFieldUpdater<String, Typeface>()
    {

        // Shared cache behind every getTypeface call; a path with no entry reads as null.
        private final Map<String, Typeface> mapAssetPathsToTypefaces = new HashMap<>();

        @Override
        public Typeface get(@Nullable String assetPath)
        {
            return mapAssetPathsToTypefaces.get(assetPath);
        }

        @Override
        public void set(@NonNull String assetPath, @Nullable Typeface newValue)
        {
            mapAssetPathsToTypefaces.put(assetPath, newValue);
        }

        @Override
        public void lazySet(@NonNull String assetPath, @Nullable Typeface newValue)
        {
            set(assetPath, newValue);
        }

        @Override
        public boolean compareAndSet(@NonNull String assetPath, @Nullable Typeface expect, @Nullable Typeface update)
        {
            Typeface typeface = mapAssetPathsToTypefaces.get(assetPath);
            // Compares by reference, so the entry is replaced only when it is the very object
            // expected; with expect null, only a missing or null entry is replaced.
            if (typeface != expect)
                return false;
            mapAssetPathsToTypefaces.put(assetPath, update);
            return true;
        }

        @Override
        public boolean weakCompareAndSet(@NonNull String assetPath, @Nullable Typeface expect, @Nullable Typeface
                update)
        {
            // Delegates to compareAndSet; there is no weaker variant here.
            return compareAndSet(assetPath, expect, update);
        }

    };

    /**
     * Constructor to disallow object creation.
     */
    private Assets()
    {
    }

    /**
     * Thư mục assets "databases".
     */
    public static final String DIR_DATABASES = "databases";

    /**
     * Gets typeface in assets.
     *
     * @param assetPath PATH to typeface file.
     * @return typeface.
     */
    @NonNull
    public static Typeface getTypeface(@NonNull Context context, @NonNull String assetPath)
    {
        // A cached typeface is returned at once, so a hit skips asset loading.
        Typeface result = MAP_ASSET_PATHS_TO_TYPEFACES.get(assetPath);
        if (result != null)
            return result;

        result = Typeface.createFromAsset(context.getAssets(), assetPath);
        // Stores the new typeface only if the path is still unset; otherwise it returns the cached
        // one, so callers share one instance.
        return MAP_ASSET_PATHS_TO_TYPEFACES.compareAndSet(assetPath, null, result)
                ? result
                : MAP_ASSET_PATHS_TO_TYPEFACES.get(assetPath);
    }

}
