/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.audio;

import android.content.Context;

/** The audio output capabilities of the device. */
public final class AudioCapabilities {

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        // The context is ignored; ExoPlayer reads the device's HDMI audio state through it.
        return new AudioCapabilities();
    }
}
