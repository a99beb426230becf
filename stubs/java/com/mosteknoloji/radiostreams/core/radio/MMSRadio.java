/* Stand-in for the radiostreams library (com.mosteknoloji), which can't be had here: connects to the stream, makes no sound. */
package com.mosteknoloji.radiostreams.core.radio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/** An MMS stream: playing once a TCP connection to the host and port (default 1755) stands, an error if not. */
public class MMSRadio extends Radio {

    public MMSRadio(URI uri) {
        super(uri);
    }

    @Override
    void connect() throws IOException {
        final Socket socket = hold(new Socket());
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1755), 30000);
        report(RadioState.RADIO_STATE_PLAYING);
    }
}
