/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. {@link #prepare} reads the media on a worker thread and throws the data away; listeners hear
 * buffering, ready (once data arrives), ended (at the end of data) and errors, on the thread that made the
 * player if it has a looper, else on the main thread.
 */
public class SimpleExoPlayer {

    private final Context context;
    private final Handler handler;
    private final ArrayList<Renderer> renderers = new ArrayList<>();
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean playWhenReady;
    private volatile int audioStreamType = C.STREAM_TYPE_MUSIC;
    private volatile boolean released;
    private boolean renderersEnabled;
    private Thread worker;

    SimpleExoPlayer(DefaultRenderersFactory renderersFactory) {
        context = renderersFactory.context;
        final Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        renderersFactory.buildAudioRenderers(context, null, new AudioProcessor[0], handler, null, 0, renderers);
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike ExoPlayer, listeners hear nothing of this, and reading goes on either way.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** No sound is made: the stream type is only kept. */
    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    /** Test-only: the stream type last set; no main code calls this. */
    public int getAudioStreamTypeForTests() {
        return audioStreamType;
    }

    public void prepare(final MediaSource mediaSource) {
        report(Player.STATE_BUFFERING, null);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                read(mediaSource);
            }
        }, "SimpleExoPlayer");
        worker.setDaemon(true);
        worker.start();
    }

    public void release() {
        released = true;
        if (worker != null) worker.interrupt();
        setRenderersEnabled(false);
    }

    private void read(MediaSource mediaSource) {
        try {
            final boolean hasEnd = mediaSource.readTo(new OutputStream() {
                private boolean ready;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (released) throw new InterruptedIOException("released");
                    if (ready || len <= 0) return;
                    ready = true;
                    setRenderersEnabled(true);
                    report(Player.STATE_READY, null);
                }
            });
            // Media without an end (live HLS) stays ready until released.
            if (hasEnd) report(Player.STATE_ENDED, null);
        } catch (Exception e) {
            // No change to STATE_IDLE is reported after an error, unlike ExoPlayer.
            report(0, new ExoPlaybackException(e));
        }
    }

    private synchronized void setRenderersEnabled(boolean enabled) {
        if (enabled == renderersEnabled || (enabled && released)) return;
        renderersEnabled = enabled;
        final int audioSessionId = enabled
                ? ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId() : 0;
        for (Renderer r : renderers)
            if (enabled) r.enable(audioSessionId);
            else r.disable();
    }

    private void report(final int state, final ExoPlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) return;
                for (Player.EventListener l : listeners)
                    if (error != null) l.onPlayerError(error);
                    else l.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
