/* Stand-in for Facebook Audience Network's MediaViewListener, which can't be had here; the stand-in media never
 * plays, so nothing calls it. */
package com.facebook.ads;

public interface MediaViewListener {
    void onComplete(MediaView mediaView);
    void onEnterFullscreen(MediaView mediaView);
    void onExitFullscreen(MediaView mediaView);
    void onFullscreenBackground(MediaView mediaView);
    void onFullscreenForeground(MediaView mediaView);
    void onPlay(MediaView mediaView);
    void onPause(MediaView mediaView);
    void onVolumeChange(MediaView mediaView, float volume);
}
