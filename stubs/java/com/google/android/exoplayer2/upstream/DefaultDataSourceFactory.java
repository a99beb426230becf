/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Opens http(s) URIs through the given factory, and content://, android.resource://, file:// and plain paths locally. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        final DataSource base = baseDataSourceFactory.createDataSource();
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                final String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return base.open(uri);
                if (scheme == null) return new FileInputStream(uri.getPath());
                final InputStream in = context.getContentResolver().openInputStream(uri);
                if (in == null) throw new FileNotFoundException(uri.toString());
                return in;
            }
        };
    }
}
