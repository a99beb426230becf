/* Stand-in for the Facebook SDK's AppEventsLogger, which can't be had here: app activations are recorded in LOGGED
 * (tests read it) and sent nowhere. */
package com.facebook.appevents;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppEventsLogger {

    /** Names of the app events logged so far. For tests to read. */
    public static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<>());

    /**
     * Recorded here only, unlike the SDK, which sends it.
     */
    public static void activateApp(final Application application) {
        LOGGED.add("activateApp");
    }

    private AppEventsLogger() {}
}
