/* Stand-in for Firebase Analytics' FirebaseAnalytics, which can't be had here: logged events are recorded in LOGGED
 * (tests read it) and sent nowhere. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(final String name, final Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    /** Every event logged so far. For tests to read. */
    public static final List<Event> LOGGED = Collections.synchronizedList(new ArrayList<>());

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(final Context context) {
        return INSTANCE;
    }

    /**
     * Takes any name; real Firebase Analytics drops invalid event names.
     */
    public void logEvent(final String name, final Bundle params) {
        LOGGED.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    private FirebaseAnalytics() {}
}
