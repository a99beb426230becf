/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HLS media: reads the playlist (a master playlist leads to its first variant) and its segments. A live
 * playlist (no #EXT-X-ENDLIST) is read up to its first segment and then has no end.
 */
public final class HlsMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public boolean readTo(OutputStream out) throws IOException {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        Uri playlistUri = uri;
        String[] lines = readLines(dataSource, playlistUri);
        List<Uri> uris = uris(playlistUri, lines);
        for (String line : lines)
            if (line.startsWith("#EXT-X-STREAM-INF") && !uris.isEmpty()) {
                // Always the first variant, unlike ExoPlayer, which chooses and switches variants.
                playlistUri = uris.get(0);
                lines = readLines(dataSource, playlistUri);
                uris = uris(playlistUri, lines);
                break;
            }
        if (uris.isEmpty()) throw new IOException("No segments in " + playlistUri);
        boolean hasEnd = false;
        for (String line : lines) hasEnd |= line.startsWith("#EXT-X-ENDLIST");
        for (Uri segment : uris) {
            try (InputStream in = dataSource.open(segment)) {
                in.transferTo(out);
            }
            // Unlike ExoPlayer, a live playlist is not reloaded.
            if (!hasEnd) return false;
        }
        return true;
    }

    private static String[] readLines(DataSource dataSource, Uri uri) throws IOException {
        try (InputStream in = dataSource.open(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\s*\\n\\s*");
        }
    }

    /** The URIs of a playlist, resolved against it. */
    private static List<Uri> uris(Uri playlistUri, String[] lines) {
        final List<Uri> result = new ArrayList<>();
        for (String line : lines)
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                result.add(Uri.parse(URI.create(playlistUri.toString()).resolve(line.trim()).toString()));
        return result;
    }
}
