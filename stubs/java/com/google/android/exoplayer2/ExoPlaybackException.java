/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2;

/** A playback failure, e.g. an I/O error while reading the media. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
