/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2;

/** A renderer of the player. */
public interface Renderer {

    /** Stand-in's own hook: the player has started output on the given audio session. */
    void enable(int audioSessionId);

    /** Stand-in's own hook: the player has stopped output. */
    void disable();
}
