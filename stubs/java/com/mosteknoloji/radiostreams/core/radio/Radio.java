/* Stand-in for the radiostreams library (com.mosteknoloji), which can't be had here: connects to the stream, makes no sound. */
package com.mosteknoloji.radiostreams.core.radio;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

/**
 * A radio stream. {@link #play()} connects on a worker thread and reports its states to the listener from
 * that thread; {@link #pause()} stops it without further reports.
 */
public abstract class Radio {

    public enum RadioState {
        RADIO_STATE_STOPPED, RADIO_STATE_CONNECTING, RADIO_STATE_BUFFERING, RADIO_STATE_PLAYING, RADIO_STATE_ERROR
    }

    public interface RadioChangeListener {
        void radioMetadataChanged(IcyMetadata metadata);

        void radioStateChanged(RadioState state);
    }

    final URI uri;
    private volatile RadioChangeListener listener;
    private volatile Thread worker;
    private volatile Closeable connection;

    Radio(URI uri) {
        this.uri = uri;
    }

    public void setRadioChangeListener(RadioChangeListener listener) {
        this.listener = listener;
    }

    public void play() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    report(RadioState.RADIO_STATE_CONNECTING);
                    connect();
                } catch (IOException e) {
                    report(RadioState.RADIO_STATE_ERROR);
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    public void pause() {
        worker = null;
        close(connection);
    }

    /** Connects and reads, on the worker thread, reporting the states. */
    abstract void connect() throws IOException;

    /** Keeps the connection so that pause() can close it. */
    final <T extends Closeable> T hold(T c) {
        connection = c;
        if (worker != Thread.currentThread()) close(c);
        return c;
    }

    /** Reports a state unless paused. */
    final void report(RadioState state) {
        final RadioChangeListener l = listener;
        if (l != null && worker == Thread.currentThread()) l.radioStateChanged(state);
    }

    private static void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
