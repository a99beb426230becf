/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.io.OutputStream;

/** A source of media. */
public interface MediaSource {

    /**
     * Stand-in's own hook, called on the player's worker thread: reads the media into {@code out}.
     * Returns false if the media has no end (live), true at the end of data.
     */
    boolean readTo(OutputStream out) throws IOException;
}
