/* Stand-in for Google Analytics' Tracker, which can't be had here: every hit is recorded in SENT (tests read it) and
 * sent nowhere. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    /** Every hit sent by any tracker, with the screen name set at the time under "screen". For tests to read. */
    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<>());

    private String screenName;

    Tracker() {}

    public void setScreenName(final String screenName) {
        this.screenName = screenName;
    }

    public void send(final Map<String, String> hit) {
        final Map<String, String> copy = new HashMap<>(hit);
        // Key "screen" here; the real Tracker uses "&cd".
        if (screenName != null)
            copy.put("screen", screenName);
        SENT.add(copy);
    }
}
