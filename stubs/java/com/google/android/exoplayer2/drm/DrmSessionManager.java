/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.drm;

/** DRM sessions (none are used). */
public interface DrmSessionManager<T> {
}
