/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

/** The audio renderer: told the audio session id when output starts, and when it stops. */
public class MediaCodecAudioRenderer implements Renderer {

    /**
     * Every argument is ignored, unlike ExoPlayer, which uses them for codecs, DRM and events.
     */
    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
                                   AudioProcessor... audioProcessors) {
    }

    protected void onAudioSessionId(int audioSessionId) {
    }

    protected void onDisabled() {
    }

    @Override
    public final void enable(int audioSessionId) {
        onAudioSessionId(audioSessionId);
    }

    @Override
    public final void disable() {
        onDisabled();
    }
}
