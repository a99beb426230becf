/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.trackselection;

/** Track selection (the single stream is read as is). */
public class DefaultTrackSelector {
}
