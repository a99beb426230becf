/* Stand-in for the radiostreams library (com.mosteknoloji), which can't be had here: connects to the stream, makes no sound. */
package com.mosteknoloji.radiostreams.core.radio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/** An HTTP stream: buffering once connected, playing once data arrives, stopped at the end of data. */
public class HTTPRadio extends Radio {

    public HTTPRadio(URI uri) {
        super(uri);
    }

    @Override
    void connect() throws IOException {
        final HttpURLConnection con = (HttpURLConnection) uri.toURL().openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        if (con.getResponseCode() / 100 != 2) throw new IOException("HTTP " + con.getResponseCode() + " for " + uri);
        final InputStream in = hold(con.getInputStream());
        report(RadioState.RADIO_STATE_BUFFERING);
        final byte[] buffer = new byte[8192];
        boolean playing = false;
        for (int n; (n = in.read(buffer)) >= 0; )
            if (n > 0 && !playing) {
                playing = true;
                report(RadioState.RADIO_STATE_PLAYING);
            }
        in.close();
        report(RadioState.RADIO_STATE_STOPPED);
    }
}
