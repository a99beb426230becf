/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2;

import android.media.AudioManager;

/** Constants the app uses. */
public final class C {
    public static final int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;
    public static final int STREAM_TYPE_RING = AudioManager.STREAM_RING;

    private C() {
    }
}
