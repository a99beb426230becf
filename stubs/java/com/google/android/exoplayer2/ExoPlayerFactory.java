/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** Makes players. */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector) {
        // The track selector is ignored here.
        return new SimpleExoPlayer(renderersFactory);
    }
}
