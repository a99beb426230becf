/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Media in one stream (a file or an endless radio stream), opened through the given data source factory. */
public final class ExtractorMediaSource implements MediaSource {

    /** Listener of load events (none are sent). */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * The extractors, handler and listener are ignored, unlike ExoPlayer; the data is copied
     * unparsed.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public boolean readTo(OutputStream out) throws IOException {
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            in.transferTo(out);
        }
        return true;
    }
}
