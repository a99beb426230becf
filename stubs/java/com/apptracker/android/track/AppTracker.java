/* Stand-in for Leadbolt AppTracker, which can't be had here: after startSession, caching a placement succeeds at once
 * (onModuleCached and onModuleLoaded on the main looper); showing a cached placement closes it WITHOUT a reward
 * (isRewardedVideo false), unless a test has called setRewardForTests(true). Without a session every load fails. */
package com.apptracker.android.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.apptracker.android.listener.AppModuleListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AppTracker {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Set<String> CACHED = Collections.synchronizedSet(new HashSet<>());
    private static volatile AppModuleListener listener;
    private static volatile boolean sessionStarted;
    private static volatile boolean rewardForTests;

    /**
     * Test-only: tells the stand-in whether a shown placement closes as a watched rewarded video. Default
     * {@code false}; no main code calls this.
     */
    public static void setRewardForTests(final boolean reward) {
        rewardForTests = reward;
    }

    public static void setModuleListener(final AppModuleListener moduleListener) {
        listener = moduleListener;
    }

    public static void startSession(final Context context, final String apiKey, final boolean autoCache) {
        sessionStarted = true;
    }

    public static void loadModuleToCache(final Context context, final String location) {
        HANDLER.post(() -> {
            final AppModuleListener l = listener;
            if (!sessionStarted) {
                if (l != null)
                    l.onModuleFailed(location, "no session", true);
                return;
            }
            CACHED.add(location);
            if (l != null) {
                l.onModuleCached(location);
                l.onModuleLoaded(location);
            }
        });
    }

    public static boolean isAdReady(final String location) {
        return CACHED.contains(location);
    }

    public static void loadModule(final Context context, final String location) {
        if (!CACHED.remove(location))
            return;
        final boolean reward = rewardForTests;
        HANDLER.post(() -> {
            final AppModuleListener l = listener;
            if (l != null)
                l.onModuleClosed(location, reward);
        });
    }

    private AppTracker() {}
}
