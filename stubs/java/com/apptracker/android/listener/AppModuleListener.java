/* Stand-in for Leadbolt AppTracker's AppModuleListener, which can't be had here: the module events the stand-in
 * AppTracker reports. */
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String location);
    void onModuleFailed(String location, String error, boolean isCache);
    void onModuleClosed(String location, boolean isRewardedVideo);
    void onModuleClicked(String location);
    void onModuleCached(String location);
}
