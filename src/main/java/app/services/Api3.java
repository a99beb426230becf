/*
 * Sends requests to an API-3 server over TLS. Each public method refuses servers without API-3,
 * opens a new socket, builds a JSON object holding the credentials, a method byte and a request id
 * through makeAuth, adds its own fields, and writes it with a two-byte length prefix through
 * sendContent. Methods that fetch data return the socket's input stream, so the caller reads the
 * reply and closes it, which closes the socket; sendPdr closes its socket itself. makeSocket
 * shares one SSLSocketFactory across threads, built from the key store of the server in use when
 * it is first created and reused for every later call.
 */
package app.services;

import android.content.Context;

import app.utils.AppSettings;

import bratania.android.underdogs.NonNull;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for API-3: each request is a JSON object sent over a TLS socket, trusting the key store of the server.
 */
public final class Api3 {

    /**
     * Sent as the value of the method key; the bytes widen to int, so the JSON holds plain numbers
     * such as 1 for POST.
     */
    public static final byte REQUEST_METHOD_GET    = (byte) 0x00,
                             REQUEST_METHOD_POST   = (byte) 0x01,
                             REQUEST_METHOD_DELETE = (byte) 0x02;

    public static final byte REQUEST_ID_CACHES = (byte) 0x06;

    /**
     * Sent as the value of the id key; each public request method uses exactly one of these.
     */
    public static final byte REQUEST_ID_REGIONS         = (byte) 0x00,
                             REQUEST_ID_REGION_STATIONS = (byte) 0x01,
                             REQUEST_ID_PDR             = (byte) 0x02,
                             REQUEST_ID_PODCASTS        = (byte) 0x03,
                             REQUEST_ID_PODCAST_EPISODES= (byte) 0x04,
                             REQUEST_ID_AD_SETTINGS     = (byte) 0x05,
                             REQUEST_ID_STATISTICS      = (byte) 0x07;

    /**
     * Keys that makeAuth puts into every request.
     */
    public static final String REQUEST_PARAM_METHOD = "method";
    public static final String REQUEST_PARAM_ID = "id";
    public static final String REQUEST_PARAM_AUTH = "auth";

    /**
     * Keys for the per-request fields that the public methods add after makeAuth.
     */
    public static final String REQUEST_PARAM_COUNTRY_CODE = "country_code";
    public static final String REQUEST_PARAM_REGION_ID = "region_id";
    public static final String REQUEST_PARAM_RADIO_ID = "radio_id";
    public static final String REQUEST_PARAM_STREAM_ID = "stream_id";
    public static final String REQUEST_PARAM_PODCAST_ID = "podcast_id";

    /**
     * Stays null until the first makeSocket call succeeds in building a factory.
     */
    private static final AtomicReference<SSLSocketFactory> SOCKET_FACTORY = new AtomicReference<>();

    private static Socket makeSocket(@NonNull final Context context, @NonNull final RadioWebService.Server server)
            throws IOException {
        SSLSocketFactory socketFactory = SOCKET_FACTORY.get();
        if (socketFactory == null) {
            // The key store is loaded only while no factory is cached.
            final KeyStore keyStore = server.loadKeyStore(context);

            final TrustManagerFactory tmf;
            try {
                // Both checked exceptions are wrapped in IOException so callers handle a single
                // type.
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (final KeyStoreException e) {
                throw new IOException(e);
            }

            final SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
                // Null key managers send no client certificate and the null random source selects
                // the default one; trust comes only from the server key store loaded above.
                sslContext.init(null, tmf.getTrustManagers(), null);
            } catch (final NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (final KeyManagementException e) {
                throw new IOException(e);
            }

            socketFactory = sslContext.getSocketFactory();

            // Another thread may have set the factory meanwhile; use that one then
            if (!SOCKET_FACTORY.compareAndSet(null, socketFactory)) {
                // compareAndSet fails only when another thread stored a factory first; that one is
                // taken and the local one dropped, so every caller ends up on the same instance.
                socketFactory = SOCKET_FACTORY.get();
            }
        }
        // The TLS handshake is not done here; SSLSocket starts it on the first read or write.
        return socketFactory.createSocket(server.getHost(), server.getPort());
    }

    /**
     * Sends the content, prefixed with its length.
     */
    private static void sendContent(@NonNull final Socket socket, @NonNull final byte[] dataBytes)
            throws IOException {

        // Buffering lets the length and the body leave together on the final flush.
        final DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        /**
         * +--------+-----------------------+
         * | LENGTH |        content        |
         * +--------+-----------------------+
         * |    2   |         .....         |
         * +--------+-----------------------+
         */
        dos.writeShort(dataBytes.length);
        // writeShort writes the low 16 bits big-endian, so the body must not exceed 65 535 bytes;
        // a 300-byte body is preceded by 0x01 0x2C.
        dos.write(dataBytes);

        // The stream is flushed but not closed, since closing a socket's output stream also closes
        // the socket and the reply could then not be read.
        dos.flush();
    }

    /**
     * Create auth object with method and id.
     */
    @NonNull
    private static JSONObject makeAuth(@NonNull final RadioWebService.Server server,
                                       final byte requestMethod,
                                       final byte requestId) throws IOException {
        try {
            final JSONObject result = new JSONObject();
            // The auth value is the username and the password joined by a colon.
            result.put(REQUEST_PARAM_AUTH, String.format("%s:%s", server.getUsername(),
                    new String(server.getPassword())));
            // For requestRegionStations this gives "method":0 and "id":1.
            result.put(REQUEST_PARAM_METHOD, requestMethod);
            result.put(REQUEST_PARAM_ID, requestId);
            return result;
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Requests the regions for the configured country; the returned stream carries the server's
     * reply and must be closed by the caller.
     */
    public static InputStream requestRegions(@NonNull final Context context,
                                             @NonNull final RadioWebService.Server server) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGIONS);
        try {
            // The country code is read from AppSettings on each call.
            auth.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        // getBytes() encodes with the platform default charset.
        sendContent(socket, auth.toString().getBytes());

        return socket.getInputStream();
    }

    public static InputStream requestRegionStations(@NonNull final Context context,
                                                    @NonNull final RadioWebService.Server server,
                                                    final long regionId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_REGION_STATIONS);
        try {
            auth.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            // Same request as requestRegions plus region_id.
            auth.put(REQUEST_PARAM_REGION_ID, regionId);
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        sendContent(socket, auth.toString().getBytes());

        return socket.getInputStream();
    }

    /**
     * Send PDR.
     */
    public static void sendPdr(@NonNull final Context context,
                               @NonNull final RadioWebService.Server server,
                               final long channelId,
                               final long streamId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_POST, REQUEST_ID_PDR);
        try {
            auth.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
            // The channel id goes under the radio_id key.
            auth.put(REQUEST_PARAM_RADIO_ID, channelId);
            auth.put(REQUEST_PARAM_STREAM_ID, streamId);
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        sendContent(socket, auth.toString().getBytes());

        // No reply is read; the socket is closed as soon as the request is flushed.
        socket.close();
    }

    public static InputStream requestPodcasts(@NonNull final Context context,
                                              @NonNull final RadioWebService.Server server) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        // Same request shape as requestRegions, with the podcasts request id.
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_PODCASTS);
        try {
            auth.put(REQUEST_PARAM_COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        sendContent(socket, auth.toString().getBytes());

        return socket.getInputStream();
    }

    public static InputStream requestPodcastEpisodes(@NonNull final Context context,
                                                     @NonNull final RadioWebService.Server server,
                                                     final long podcastId) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_PODCAST_EPISODES);
        try {
            // This request carries only podcast_id besides the makeAuth fields; no country code is
            // added.
            auth.put(REQUEST_PARAM_PODCAST_ID, podcastId);
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        sendContent(socket, auth.toString().getBytes());

        return socket.getInputStream();
    }

    public static InputStream requestAdSettings(@NonNull final Context context,
                                                @NonNull final RadioWebService.Server server) throws IOException {
        if (!server.useApi3()) {
            throw new IOException(String.format("Server '%s' doesn't use API-3", server));
        }

        final Socket socket = makeSocket(context, server);
        final JSONObject auth = makeAuth(server, REQUEST_METHOD_GET, REQUEST_ID_AD_SETTINGS);
        // Only the makeAuth fields are sent, so the request holds no call-specific key.
        sendContent(socket, auth.toString().getBytes());

        return socket.getInputStream();
    }

    /**
     * Use static methods only.
     */
    private Api3() {
    }

}
