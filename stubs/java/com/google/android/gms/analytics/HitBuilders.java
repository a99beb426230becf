/* Stand-in for Google Analytics' HitBuilders, which can't be had here: builders of the plain hit maps the stand-in
 * Tracker records. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static final class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            // The SDK uses the keys "&t", "&ec" and "&ea", not these plain ones.
            hit.put("type", "event");
        }

        public EventBuilder setCategory(final String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(final String action) {
            hit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static final class ScreenViewBuilder {

        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    private HitBuilders() {}
}
