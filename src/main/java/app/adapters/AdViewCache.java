package app.adapters;

import pellarex.android.ads.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad views of a list, kept by item id so a rebound row reuses its loaded ad.
 */
public final class AdViewCache {

    /**
     * One view per item id. Entries are replaced by put() but never removed here.
     */
    private final Map<Long, AdView> adViews = new HashMap<>();

    /**
     * @return the ad view kept for {@code id}, or {@code null}.
     */
    public AdView get(long id) {
        return adViews.get(id);
    }

    /**
     * Keeps {@code adView} for {@code id}.
     *
     * @return the ad view kept for {@code id} before, or {@code null}; the caller decides whether to
     * destroy it.
     */
    public AdView put(long id, AdView adView) {
        // A view replaced here is no longer reachable through this cache.
        return adViews.put(id, adView);
    }
}
