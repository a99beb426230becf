/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opens HTTP(S) URIs with HttpURLConnection, following redirects itself. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * The listener is ignored in this stub, unlike ExoPlayer, whose data sources report their
     * transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            @Override
            public InputStream open(Uri uri) throws IOException {
                URL url = new URL(uri.toString());
                for (int i = 0; i < 20; i++) {
                    final HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setConnectTimeout(connectTimeoutMillis);
                    con.setReadTimeout(readTimeoutMillis);
                    con.setRequestProperty("User-Agent", userAgent);
                    con.setInstanceFollowRedirects(false);
                    final int code = con.getResponseCode();
                    final String location = con.getHeaderField("Location");
                    if (code / 100 == 3 && location != null) {
                        con.disconnect();
                        final URL next = new URL(url, location);
                        if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol()))
                            throw new IOException("Cross-protocol redirect to " + next);
                        url = next;
                        continue;
                    }
                    // A non-2xx code gives a plain IOException here, where ExoPlayer throws its
                    // InvalidResponseCodeException.
                    if (code / 100 != 2) {
                        con.disconnect();
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    return con.getInputStream();
                }
                throw new IOException("Too many redirects for " + uri);
            }
        };
    }
}
