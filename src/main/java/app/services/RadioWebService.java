package app.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.R;
import app.utils.AppSettings;

import bratania.android.go.Go;
import bratania.android.net.Networks;
import bratania.android.underdogs.DrawableRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;
import bratania.android.wls.WakeLockService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Pattern;

/**
 * Radio web service.
 */
public final class RadioWebService extends WakeLockService {

    /**
     * Server factory. {@link #getServer(Context)} will return correct server depending on device's country code.
     *
     * @see AppSettings#getWebServiceCountryCode(Context)
     */
    public static final class ServerFactory {

        private static final String CLASSNAME = ServerFactory.class.getName();

        private ServerFactory() {
        }

        /**
         * All cached servers, keyed by country code.
         */
        private static final AtomicReferenceFieldUpdater<String, Server> SERVERS =
                new AtomicReferenceFieldUpdater<String, Server>() {
            // The updater is used only as a locked map from country code to server, never as a
            // field updater. Every access goes through the methods below, which all lock this
            // object, so the plain HashMap is never touched by two threads at once.
            private final Map<String, Server> map = new HashMap<>();

            @Override
            public synchronized void set(@NonNull String countryCode, @Nullable Server someone) {
                map.put(countryCode, someone);
            }

            // Takes the same lock as set(); there is no relaxed ordering here.
            @Override
            public void lazySet(@NonNull String countryCode, @Nullable Server someone) {
                set(countryCode, someone);
            }

            @Override
            public synchronized Server get(@Nullable String countryCode) {
                return map.get(countryCode);
            }

            @Override
            public synchronized boolean compareAndSet(@NonNull String countryCode, @Nullable Server expect,
                                                      @Nullable Server someone)
            {
                // Compares by identity, so a caller must pass the exact instance it read, or null
                // for "nothing cached yet".
                if (map.get(countryCode) != expect)
                    return false;
                map.put(countryCode, someone);
                return true;
            }

            @Override
            public boolean weakCompareAndSet(@NonNull String countryCode, @Nullable Server expect, @Nullable
                                            Server someone) {
                // Same as the strong variant, so it never fails spuriously.
                return compareAndSet(countryCode, expect, someone);
            }
        };

        private static final Go GO = App.newGo("ServerFactory");

        /**
         * Returns the correct server for this country. This uses {@link AppSettings} for the country code. Returned
         * object is guaranteed to be non-{@code null}.
         *
         * @param context context.
         * @return a server.
         * @throws UnsupportedOperationException if server ID is invalid.
         * @see AppSettings#getWebServiceCountryCode(Context)
         */
        @NonNull
        public static Server getServer(@NonNull Context context) throws UnsupportedOperationException {
            final String countryCode = AppSettings.getWebServiceCountryCode(context);

            Server server = SERVERS.get(countryCode);

            if (null != server)
                return server;

            int id;
            // An empty special list skips the match, so every country uses the normal server ID.
            final String specialCountryCodes = context.getString(R.string.radio_web_service__special_country_codes);
            final String patCountryCode = Pattern.quote(countryCode);
            // Tests whether the code is one entry of the comma-separated special list, ignoring
            // case. The code may be the whole list, the first entry, a middle entry or the last
            // entry. String.matches needs the whole list to fit one alternative. With the list
            // "NG, GH", the code "gh" matches through the last alternative and "N" matches
            // nothing. Spaces are allowed only around commas, so the list " NG" does not match
            // "NG". Pattern.quote keeps any regex characters in the code literal.
            if (!TextUtils.isEmpty(specialCountryCodes)
                    && specialCountryCodes.matches(String.format("(?i)^(%s)|(%s\\s*,.+)|(.+,\\s*%s\\s*,.+)|(.+," +
                    "\\s*%s)$", patCountryCode, patCountryCode, patCountryCode, patCountryCode)))
                id = context.getResources().getInteger(R.integer.radio_web_service__special_server_id);
            else
                id = context.getResources().getInteger(R.integer.radio_web_service__server_id);

            // Each resource ID must equal the ID constant of exactly one server class. An ID with
            // no case here throws, and nothing is cached for it. Adding a server needs a new case.
            switch (id) {
                default:
                    throw new UnsupportedOperationException("Invalid server ID from xml: " + id);
                case RadioNinjaApi3Server.ID:
                    server = new RadioNinjaApi3Server();
                    break;
                case RadioNinjaApi2Server.ID:
                    server = new RadioNinjaApi2Server();
                    break;
                case RadioNinjaServer.ID:
                    server = new RadioNinjaServer();
                    break;
                case NewRadioNinjaServer.ID:
                    server = new NewRadioNinjaServer();
                    break;
                case RadioLongoServer.ID:
                    server = new RadioLongoServer();
                    break;
                case IStreemServer.ID:
                    server = new IStreemServer();
                    break;
                case Server2RadioLongo.ID:
                    server = new Server2RadioLongo();
                    break;
            }

            // Logged before the cache race below, so an instance that loses that race is still
            // logged.
            GO.i("#getServer() >> " + server + " | countryCode=" + countryCode);

            // Publishes the new server only if no other thread cached one for this code in the
            // meantime. Otherwise the earlier instance is returned and this one is dropped, so all
            // callers share one server per country code. An unknown ID never reaches this line, so
            // it is read and thrown again on every call.
            return SERVERS.compareAndSet(countryCode, null, server) ? server : SERVERS.get(countryCode);
        }
    }//ServerFactory

    /** Implement this interface for creating a new server. */
    public interface Server {

        /** @return the same as {@link BaseServer#getId()} */
        int getId();

        /**
         * @return the same as {@link BaseServer#getHost()}
         */
        @NonNull
        String getHost();

        /**
         * @return the same as {@link BaseServer#getScheme()}
         */
        @NonNull
        String getScheme();

        /**
         * @return the same as {@link BaseServer#getPort()}
         */
        @NonNull
        int getPort();

        /**
         * @return the same as {@link BaseServer#getUsername()}
         */
        @NonNull
        String getUsername();

        /**
         * @return the same as {@link BaseServer#getPassword()}
         */
        @NonNull
        char[] getPassword();

        /**
         * @return the same as {@link BaseServer#getHeaders()}
         */
        @Nullable
        String[][] getHeaders();

        /**
         * @return the same as {@link BaseServer#getUriPathForRadios()}
         */
        @NonNull
        String getUriPathForRadios();

        /**
         * @return the same as {@link BaseServer#getUriPathForRegions()}
         */
        @NonNull
        String getUriPathForRegions();

        /**
         * @return the same as {@link BaseServer#getUriPathForPodcasts()}
         */
        @NonNull
        String getUriPathForPodcasts();

        /**
         * @return the same as {@link BaseServer#getUriPathForPodcastEpisodes()}
         */
        @NonNull
        String getUriPathForPodcastEpisodes();

        /**
         * @return the same as {@link BaseServer#getUriPathForReports()}
         */
        @NonNull
        String getUriPathForReports();

        /**
         * @return the same as {@link BaseServer#getUriPathForAds()}
         */
        @NonNull
        String getUriPathForAds();

        /**
         * @return the same as {@link BaseServer#getParamForCountryCode()}
         */
        @NonNull
        String getParamForCountryCode();

        /**
         * @return the same as {@link BaseServer#getParamForRegionId()}
         */
        @NonNull
        String getParamForRegionId();

        /**
         * @return the same as {@link BaseServer#getParamForRadioId()}
         */
        @NonNull
        String getParamForRadioId();

        /**
         * @return the same as {@link BaseServer#getParamForStreamId()}
         */
        @NonNull
        String getParamForStreamId();

        /**
         * @return the same as {@link BaseServer#getParamForPodcastId()}
         */
        @NonNull
        String getParamForPodcastId();

        /**
         * @return the same as {@link BaseServer#getDateFormat()}
         */
        @NonNull
        String getDateFormat();

        /**
         * @param context context.
         * @return the Uri to the privacy policy.
         */
        @NonNull
        Uri getUrlOfPrivacyPolicies(@NonNull Context context);

        /**
         * Should we use API 3? The default implementation returns {@code false}.
         *
         * @return {@code true} or {@code false}.
         */
        boolean useApi3();

        /**
         * Loads {@link KeyStore} for connecting to API 3. The default implementation returns {@code null}.
         *
         * @param context context.
         * @return a keystore, or {@code null} if none.
         * @throws IOException I/O error.
         */
        @Nullable
        KeyStore loadKeyStore(@NonNull Context context) throws IOException;
    }//Server

    /** Base implementation for {@link Server}. Override this class for convenience. */
    private static abstract class BaseServer implements Server {

        /**
         * Return a unique ID for this server.
         *
         * @return a unique ID for this server.
         * @see R.integer#radio_web_service__special_server_id
         * @see R.integer#radio_web_service__server_id
         */
        @Override
        abstract public int getId();//getId()

        /**
         * Returns hostname, without the scheme prefix like {@code http://} or {@code https://}.
         *
         * @return hostname.
         */
        @NonNull
        abstract public String getHost();//getHost()

        /**
         * Returns scheme, such as {@code http} or {@code https}. The default value is {@code http}.
         *
         * @return scheme, such as {@code http} or {@code https}.
         */
        @NonNull
        @Override
        public String getScheme() {
            // A subclass that switches to https must also override getPort, or it keeps port 80.
            // NewRadioNinjaServer and IStreemServer keep both the http and 80 defaults.
            return "http";
        }//getScheme()

        /**
         * Returns port. The default value is {@code 80}.
         *
         * @return port.
         */
        @NonNull
        public int getPort() {
            return 80;
        }//getPort()

        /**
         * Returns username.
         *
         * @return username.
         */
        @NonNull
        abstract public String getUsername();//getUsername()

        /**
         * Returns the user's password.
         *
         * @return the user's password.
         */
        @NonNull
        abstract public char[] getPassword();//getPassword()

        /**
         * Returns extra headers for all connections. The default value is {@code null}.
         *
         * @return extra headers for any connection.
         */
        @Nullable
        public String[][] getHeaders() {
            // null means no extra headers, and setupConnection then adds none.
            return null;
        }//getHeaders()

        /**
         * Returns path for radio documents. In most cases, {@code /api/radios}.
         *
         * @return path for radio documents.
         */
        @NonNull
        public String getUriPathForRadios() {
            return "/api/radios";
        }//getUriPathForRadios()

        /**
         * Returns path for regions list. In most cases, {@code /api/regions}.
         *
         * @return path for regions list.
         */
        @NonNull
        public String getUriPathForRegions() {
            return "/api/regions";
        }//getUriPathForRegions()

        /**
         * Returns path for podcasts document. In most cases, {@code /api/podcasts}.
         *
         * @return path for podcasts document.
         */
        @NonNull
        public String getUriPathForPodcasts() {
            return "/api/podcasts";
        }//getUriPathForPodcasts()

        /**
         * Returns path for podcast episodes document. In most cases, {@code /api/podcasts/podcast-episodes}.
         *
         * @return path for podcast episodes document.
         */
        @NonNull
        public String getUriPathForPodcastEpisodes() {
            return "/api/podcasts/podcast-episodes";
        }//getUriPathForPodcastEpisodes()

        /**
         * Returns path for reports. In most cases, {@code /api/pdr}.
         *
         * @return path for reports.
         */
        @NonNull
        public String getUriPathForReports() {
            return "/api/pdr";
        }//getUriPathForReports()

        /**
         * Returns path for AD links. In most cases, {@code /api/ads}.
         *
         * @return path for AD links.
         */
        @NonNull
        public String getUriPathForAds() {
            return "/api/ads";
        }//getUriPathForAds()

        /**
         * Returns param name for country code. In most cases, {@code cc}.
         *
         * @return param name for country code.
         */
        @NonNull
        public String getParamForCountryCode() {
            return "cc";
        }//getParamForCountryCode()

        @NonNull
        public String getParamForRegionId() {
            return "region";
        }//getParamForRegionId()

        /**
         * Returns param name for radio ID. In most cases, {@code radio_id}.
         *
         * @return param name for radio ID.
         */
        @NonNull
        public String getParamForRadioId() {
            return "radio_id";
        }//getParamForRadioId()

        /**
         * Returns param name for stream ID. In most cases, {@code stream_id}.
         *
         * @return param name for stream ID.
         */
        @NonNull
        public String getParamForStreamId() {
            return "stream_id";
        }//getParamForStreamId()

        /**
         * Returns param name for podcast ID. In most cases, {@code podcast_id}.
         *
         * @return param name for podcast ID.
         */
        @NonNull
        public String getParamForPodcastId() {
            return "podcast_id";
        }//getParamForPodcastId()

        @NonNull
        public String getDateFormat() {
            // HH is the 0–23 hour, and the pattern carries no time zone.
            return "yyyy-MM-dd HH:mm:ss";
        }//getDateFormat()

        @NonNull
        public Uri getUrlOfPrivacyPolicies(@NonNull final Context context) {
            return Uri.parse(context.getString(R.string.about__privacy_policy_url));
        }//getUrlOfPrivacyPolicies()

        /**
         * Returns something like {@code hostname:port}.
         *
         * @return host and port.
         */
        @Override
        public String toString() {
            // Used in log lines such as the one in getServer; it shows host and port, not the
            // scheme.
            return getHost() + ":" + getPort();
        }//toString()

        @Override
        public boolean useApi3() {
            // Only RadioNinjaApi3Server returns true, which sends its reports through Api3.
            return false;
        }//useApi3()

        @Override
        public KeyStore loadKeyStore(final Context context) throws IOException {
            // Servers that don't use API 3 need no key store.
            return null;
        }//loadKeyStore()
    }//BaseServer

    /**
     * ID is {@code 0}.
     *
     * @see #ID
     * @see #getHost()
     * @see #getScheme()
     * @see #getPort()
     */
    public static final class RadioNinjaServer extends BaseServer {

        /**
         * Server constructors are private, so instances come only from ServerFactory.
         */
        private RadioNinjaServer() {
        }//Constructor

        /** The ID is {@code 0}. */
        public static final int ID = 0;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code radio-api-a.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "radio-api-a.example";
        }//getHost()

        /**
         * {@inheritDoc}
         *
         * @return {@code https}
         */
        @NonNull
        @Override
        public String getScheme() {
            return "https";
        }//getScheme()

        /**
         * {@inheritDoc}
         *
         * @return {@code 443}
         */
        @NonNull
        @Override
        public int getPort() {
            return 443;
        }//getPort()

        /**
         * {@inheritDoc}
         *
         * @return {@code apiuser@radio-api-b.example}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "apiuser@radio-api-b.example";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            // toCharArray returns a new array on each call, so a caller may clear it without
            // affecting later calls.
            return "PLACEHOLDER_PASSWORD_1".toCharArray();
        }//getPassword()
    }//RadioNinjaServer

    /**
     * ID is {@code 3}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class NewRadioNinjaServer extends BaseServer {

        private NewRadioNinjaServer() {
        }//Constructor

        /** The ID is {@code 3}. */
        public static final int ID = 3;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code new.radio-api-a.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "new.radio-api-a.example";
        }//getHost()

        /**
         * {@inheritDoc}
         *
         * @return {@code apiuser@mail.example}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "apiuser@mail.example";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            return "PLACEHOLDER_PASSWORD_2".toCharArray();
        }//getPassword()
    }//NewRadioNinjaServer

    /**
     * ID is {@code 2}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class RadioLongoServer extends BaseRadioLongoServer {

        private RadioLongoServer() {
        }//Constructor

        /** The ID is {@code 2}. */
        public static final int ID = 2;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code radio-api-b.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "radio-api-b.example";
        }//getHost()
    }//RadioLongoServer

    /**
     * ID is {@code 4}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class Server2RadioLongo extends BaseRadioLongoServer {

        private Server2RadioLongo() {
        }//Constructor

        /** The ID is {@code 4}. */
        public static final int ID = 4;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code server2.radio-api-b.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "server2.radio-api-b.example";
        }//getHost()
    }//Server2RadioLongo

    /**
     * Shared scheme, port and credentials for the two servers that differ only in host.
     */
    private static abstract class BaseRadioLongoServer extends BaseServer {

        /**
         * {@inheritDoc}
         *
         * @return {@code https}
         */
        @NonNull
        @Override
        public String getScheme() {
            return "https";
        }//getScheme()

        /**
         * {@inheritDoc}
         *
         * @return {@code 443}
         */
        @NonNull
        @Override
        public int getPort() {
            return 443;
        }//getPort()

        /**
         * {@inheritDoc}
         *
         * @return {@code apiuser@radio-api-b.example}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "apiuser@radio-api-b.example";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            return "PLACEHOLDER_PASSWORD_1".toCharArray();
        }//getPassword()
    }//BaseRadioLongoServer

    /**
     * Server {@code radio-api-c.example}. ID is {@code 1}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class IStreemServer extends BaseServer {

        private IStreemServer() {
        }//Constructor

        /** The ID is {@code 1}. */
        public static final int ID = 1;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code radio-api-c.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "radio-api-c.example";
        }//getHost()

        /**
         * {@inheritDoc}
         *
         * @return {@code application/x.radios.v2+json}.
         */
        @Nullable
        @Override
        public String[][] getHeaders() {
            // A new array on each call; setupConnection sends this Accept header on every
            // connection of this server.
            return new String[][]{
                    {"Accept", "application/x.radios.v2+json"}
            };
        }//getHeaders()

        /**
         * {@inheritDoc}
         *
         * @return {@code apiuser@radio-api-c.example}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "apiuser@radio-api-c.example";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            return "PLACEHOLDER_PASSWORD_3".toCharArray();
        }//getPassword()
    }//IStreemServer

    /**
     * API 3 server. ID is {@code 6}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class RadioNinjaApi3Server extends BaseServer {

        private RadioNinjaApi3Server() {
        }//Constructor

        /** The ID is {@code 6}. */
        public static final int ID = 6;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code radio-api-a.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "radio-api-a.example";
        }//getHost()

        /**
         * {@inheritDoc}
         *
         * @return {@code https}
         */
        @NonNull
        @Override
        public String getScheme() {
            return "https";
        }//getScheme()

        /**
         * {@inheritDoc}
         *
         * @return {@code 9192}
         */
        @NonNull
        @Override
        public int getPort() {
            // Same host and scheme as the API 2 server; the two differ in port, credentials and
            // useApi3().
            return 9192;
        }//getPort()

        /**
         * {@inheritDoc}
         *
         * @return {@code api3}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "api3";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            return "PLACEHOLDER_PASSWORD_4".toCharArray();
        }//getPassword()

        /**
         * {@inheritDoc}
         *
         * @return {@code true}.
         */
        @Override
        public boolean useApi3() {
            return true;
        }//useApi3()

        /**
         * Builds a new KeyStore on each call; nothing is cached.
         */
        @Override
        public KeyStore loadKeyStore(final Context context) throws IOException {
            // Loads the PKCS12 store from raw resources; try-with-resources closes the stream on
            // every path.
            try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(R.raw.ks__api3))) {
                final KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, "PLACEHOLDER_KEYSTORE_PASSWORD".toCharArray());
                return ks;
            } catch (KeyStoreException e) {
                // The checked key store exceptions are wrapped so that callers handle only
                // IOException.
                throw new IOException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            } catch (CertificateException e) {
                throw new IOException(e);
            }
        }//loadKeyStore()
    }//RadioNinjaApi3Server

    /**
     * API 2 server. ID is {@code 5}.
     *
     * @see #ID
     * @see #getHost()
     */
    public static final class RadioNinjaApi2Server extends BaseServer {

        private RadioNinjaApi2Server() {
        }//Constructor

        /** The ID is {@code 5}. */
        public static final int ID = 5;

        /**
         * {@inheritDoc}
         *
         * @return {@link #ID}.
         */
        @Override
        public int getId() {
            return ID;
        }//getId()

        /**
         * {@inheritDoc}
         *
         * @return {@code radio-api-a.example}
         */
        @NonNull
        @Override
        public String getHost() {
            return "radio-api-a.example";
        }//getHost()

        /**
         * {@inheritDoc}
         *
         * @return {@code https}
         */
        @NonNull
        @Override
        public String getScheme() {
            return "https";
        }//getScheme()

        /**
         * {@inheritDoc}
         *
         * @return {@code 9191}
         */
        @NonNull
        @Override
        public int getPort() {
            return 9191;
        }//getPort()

        /**
         * {@inheritDoc}
         *
         * @return {@code api2}.
         */
        @NonNull
        @Override
        public String getUsername() {
            return "api2";
        }//getUsername()

        @NonNull
        @Override
        public char[] getPassword() {
            return "PLACEHOLDER_PASSWORD_5".toCharArray();
        }//getPassword()
    }//RadioNinjaApi2Server

    /**
     * Assets used by {@link RadioWebService}.
     */
    public static final class Assets {

        private Assets() {
        }

        /**
         * File name pattern of the default channels of a region, to be used with
         * {@linkplain String#format(String, Object...)}.
         *
         * @see #FILE_PATH__DEFAULT_RADIO_DATABASE__REGIONS__JSON
         */
        public static final String P_FILE_NAME__DEFAULT_RADIO_DATABASE__REGION_X__CHANNELS__JSON =
                "default_radio_database__region_%s__channels__json";

        /**
         * {@code assets} path to the file that contains default list of regions.
         */
        public static final String FILE_PATH__DEFAULT_RADIO_DATABASE__REGIONS__JSON =
                "databases/default_radio_database__regions__json";

        /**
         * The name of {@link #FILE_PATH__DEFAULT_RADIO_DATABASE__REGIONS__JSON}.
         */
        public static final String FILE_NAME__DEFAULT_RADIO_DATABASE__REGIONS__JSON =
                "default_radio_database__regions__json";

    }//Assets

    /** Represents a country. */
    public static final class Country implements Parcelable {

        /**
         * String resource ID. This can be used to pick up locale name. <em>This is not the display name. See {@link
         * #name}</em>.
         */
        @StringRes
        public final int resName;
        /**
         * Country name. This can be display name if it's not found by {@link #resName}.
         */
        @Nullable
        public String name;
        /** ISO2 code (e.g, {@code AT, BE, DE, ...}). */
        @NonNull
        public final String code;
        /** Drawable's (flag) resource ID. */
        @DrawableRes
        public final int resFlag;

        /**
         * Constructs new country.
         *
         * @param resName string resource ID.
         * @param code    ISO2 code.
         * @param resFlag drawable's resource ID.
         */
        private Country(@StringRes final int resName, @NonNull final String code, @DrawableRes final int resFlag) {
            // name starts as null; it is the only field that can change after construction.
            this.resName = resName;
            this.code = code;
            this.resFlag = resFlag;
        }//Constructor

        /**
         * Compares {@link #code} only.
         *
         * @param o object for comparing.
         * @return {@code true} if same {@link #code}.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(final Object o) {
            // Only code is compared, and case-sensitively, unlike findCountry. resName, name and
            // resFlag play no part, and the classes must match exactly.
            if (o == null || o.getClass() != getClass())
                return false;
            return code.equals(((Country) o).code);
        }//equals()

        @Override
        public int describeContents() {
            // The object holds no file descriptors, so no content flags are set.
            return 0;
        }

        /**
         * Writes data to parcelable.
         *
         * @param dest parcelable destination.
         * @param flag where the object should be written.
         */
        @Override
        public void writeToParcel(final Parcel dest, final int flag) {
            // The write order here must match the read order in the Parcel constructor; changing
            // one without the other mixes up the fields. name may be null, which writeString
            // accepts.
            dest.writeInt(resName);
            dest.writeString(name);
            dest.writeString(code);
            dest.writeInt(resFlag);
        }//writeToParcel()

        public static final Creator<Country> CREATOR = new Creator<Country>() {
            /**
             * Constructs {@link Country} from parcelable.
             *
             * @param source source parcelable.
             */
            @Override
            public Country createFromParcel(final Parcel source) {
                return new Country(source);
            }//createFromParcel()

            @Override
            public Country[] newArray(final int size) {
                return new Country[size];
            }//newArray()
        };

        /**
         * Constructs from parcelable.
         *
         * @param source parcelable source.
         */
        private Country(final Parcel source) {
            // Reads in the same order writeToParcel wrote.
            resName = source.readInt();
            name = source.readString();
            code = source.readString();
            resFlag = source.readInt();
        }//Constructor
    }//Country

    /**
     * Prefix for the action and extra names, so they don't clash with those of other classes.
     */
    private static final String CLASSNAME = RadioWebService.class.getName();

    /** Supported countries. */
    public static final List<Country> COUNTRIES;

    /** @see IntentBuilder#newRadioChannelDownReporter(Context, long, long) */
    public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN = RadioWebService.CLASSNAME
            + ".REPORT_RADIO_CHANNEL_DOWN";

    /**
     * ID of radio channel {@code long}. Default is {@code -1}.
     *
     * @see #ACTION_REPORT_RADIO_CHANNEL_DOWN
     */
    public static final String EXTRA_CHANNEL_ID = RadioWebService.CLASSNAME + ".CHANNEL_ID";

    /**
     * Stream ID {@code long}. Default is {@code -1}.
     *
     * @see #ACTION_REPORT_RADIO_CHANNEL_DOWN
     */
    public static final String EXTRA_STREAM_ID = RadioWebService.CLASSNAME + ".STREAM_ID";

    /**
     * URL that returns location country code.
     *
     * @see #COUNTRY_CODE_PROVIDER_VERSION
     */
    @NonNull
    public static final String URL_COUNTRY_CODE_PROVIDER
            = "https://country-code.example/apis/1/country-code";

    /**
     * Current version of location country code provider.
     */
    public static final int COUNTRY_CODE_PROVIDER_VERSION = 1;

    private final Go go = App.newGo("RadioWebService");

    /**
     * Sets up a connection.
     *
     * @param server server's info. Can get connection headers from this.
     * @param conn   connection.
     * @param <T>    connection type.
     * @return given connection after it has been set up.
     */
    @NonNull
    public static <T extends URLConnection> T setupConnection(@NonNull final Server server, @NonNull final T conn) {
        // Each entry is a {name, value} pair and needs at least two elements; a null array adds
        // nothing. setRequestProperty replaces earlier values with the same name and must run
        // before the connection is opened.
        final String[][] headers = server.getHeaders();
        if (null != headers)
            for (String[] header : headers)
                conn.setRequestProperty(header[0], header[1]);
        return conn;
    }//setupConnection()

    /**
     * Finds a country by ISO2 code.
     *
     * @param code ISO2 code.
     * @return a country, or {@code null} if not found.
     */
    @Nullable
    public static Country findCountry(@Nullable final String code) {
        // A null or empty code returns null without scanning. Matching ignores case, so "ng" finds
        // the "NG" entry; the first match in list order wins.
        if (!TextUtils.isEmpty(code))
            for (final Country country : COUNTRIES)
                if (country.code.equalsIgnoreCase(code))
                    return country;
        return null;
    }//findCountry()

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is left to the base class.
        if (null == intent)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
            executeCommand(new RadioChannelDownReporter(intent));
            // START_NOT_STICKY: if the process is killed, the service is not restarted to
            // redeliver this report.
            return START_NOT_STICKY;

        } else
            return super.onStartCommand(intent, flags, startId);
    }//onStartCommand()

    /**
     * Inner class, so it uses this service's context, logger and pending intents.
     */
    private class RadioChannelDownReporter implements Runnable {

        private final Intent intent;
        private final long channelId, streamId;

        /**
         * The extras are read once here, not when the task runs.
         */
        public RadioChannelDownReporter(@NonNull final Intent intent) {
            this.intent = intent;
            // Missing extras become -1, and that value is still reported.
            channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
            streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1);
        }//Constructor

        @Override
        public void run() {
            try {
                // Without a network nothing is sent, but the finally block still sends the pending
                // intents.
                if (!Networks.isNetworkAvailable(getContext()))
                    return;

                final Server server = ServerFactory.getServer(getContext());

                // API 3 servers are reported through Api3; all others use the HTTP POST below.
                if (server.useApi3()) {
                    go.d("RadioChannelDownReporter >> " + server.getHost() + ":" + server.getPort()
                            + " -> channel=" + channelId + " stream=" + streamId);
                    Api3.sendPdr(getContext(), server, channelId, streamId);

                } else {//Other servers
                    final String webServiceUrl = new Uri.Builder()
                            .scheme(server.getScheme())
                            .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                            .encodedPath(server.getUriPathForReports())
                            .build().toString();
                    go.d("RadioChannelDownReporter >> " + webServiceUrl);

                    // Names and values are paired by position, so both arrays must keep the same
                    // order.
                    final byte[] httpPostData = Networks.buildHttpParams(
                            new String[]{server.getParamForRadioId(), server.getParamForStreamId()},
                            new Object[]{channelId, streamId});

                    final HttpURLConnection conn = setupConnection(server,
                            Networks.openHttpConnection(webServiceUrl));
                    // Basic credentials are "username:password" in Base64. NO_WRAP keeps the value
                    // on one line, since a line break inside a header value makes the header
                    // invalid. This runs after setupConnection, so it replaces any Authorization
                    // value from getHeaders().
                    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(String.format("%s:%s",
                            server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    try {
                        // The request properties, the method and setDoOutput must all be set
                        // before connect(), because HttpURLConnection rejects them once connected.
                        conn.connect();
                        final OutputStream out = conn.getOutputStream();
                        out.write(httpPostData);
                        // Closing the stream ends the request body before the response is read.
                        out.close();
                        // Reading the response code waits for the server's reply. The code is only
                        // logged, so an error status is not treated as a failure.
                        go.d("responseCode=" + conn.getResponseCode());
                    } finally {
                        // Runs even when writing or reading throws, so the connection is always
                        // released.
                        conn.disconnect();
                    }
                }

            } catch (Throwable t) {
                // Every failure, including an invalid server ID or a key store error, is only
                // logged and the report is not retried.
                go.e(t);
            } finally {
                // When the worker thread has been interrupted, the follow-up pending intents are
                // not sent.
                if (!Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }//run()
    }//RadioChannelDownReporter

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Fixed base for the intent data URI, ending in this class's name.
         */
        private static final Uri DUMMY_URI = new Uri.Builder().authority("com.freeradioNigeria")
                .appendPath(RadioWebService.CLASSNAME).build();

        /** @see #ACTION_REPORT_RADIO_CHANNEL_DOWN */
        @NonNull
        public static IntentBuilder newRadioChannelDownReporter(@NonNull final Context context, final long channelId,
                                                                final long streamId) {
            // The action and both IDs also go into the data URI, e.g.
            // ".../REPORT_RADIO_CHANNEL_DOWN/12/3". Intent.filterEquals compares data but not
            // extras, so without this, reports for different channels or streams would count as
            // the same intent.
            return new IntentBuilder(context, ACTION_REPORT_RADIO_CHANNEL_DOWN,
                    DUMMY_URI.buildUpon()
                            .appendPath(ACTION_REPORT_RADIO_CHANNEL_DOWN)
                            .appendPath(Long.toString(channelId))
                            .appendPath(Long.toString(streamId))
                            .build())
                    .setChannelId(channelId)
                    .setStreamId(streamId);
        }//newRadioChannelDownReporter()

        /**
         * Private, so builders come only from the factory methods.
         */
        private IntentBuilder(@NonNull final Context context, @Nullable final String action, @Nullable final Uri uri) {
            super(context, RadioWebService.class, action, uri);
        }//Constructor

        /** @see #EXTRA_CHANNEL_ID */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setChannelId(final long channelId) {
            // Stored as a long so that getLongExtra reads it back; the reporter falls back to -1
            // when the extra is absent.
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            // The unchecked cast only serves chaining. Assigning the result to an IntentBuilder
            // subclass that this object is not throws ClassCastException.
            return (T) this;
        }//setChannelId()

        /** @see #EXTRA_STREAM_ID */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setStreamId(final long streamId) {
            getIntent().putExtra(EXTRA_STREAM_ID, streamId);
            return (T) this;
        }//setStreamId()
    }//IntentBuilder

    static {
        // Each code should appear once, because equals treats entries with the same code as equal
        // and findCountry returns only the first.
        List<Country> countries = new ArrayList<>();
        countries.add(new Country(R.string.name__albania, "AL", R.drawable.adapter__countries__flag__albania));
        countries.add(new Country(R.string.name__algeria, "DZ", R.drawable.adapter__countries__flag__algeria));
        countries.add(new Country(R.string.name__andorra, "AD", R.drawable.adapter__countries__flag__andorra));
        countries.add(new Country(R.string.name__argentina, "AR", R.drawable.adapter__countries__flag__argentina));
        countries.add(new Country(R.string.name__armenia, "AM", R.drawable.adapter__countries__flag__armenia));
        countries.add(new Country(R.string.name__australia, "AU", R.drawable.adapter__countries__flag__australia));
        countries.add(new Country(R.string.name__azerbaijan, "AZ", R.drawable.adapter__countries__flag__azerbaijan));
        countries.add(new Country(R.string.name__bangladesh, "BD", R.drawable.adapter__countries__flag__bangladesh));
        countries.add(new Country(R.string.name__bolivia, "BO", R.drawable.adapter__countries__flag__bolivia));
        countries.add(new Country(R.string.name__bosnia_and_herzegovina, "BA",
                R.drawable.adapter__countries__flag__bosnia_and_herzegovina));
        countries.add(new Country(R.string.name__brazil, "BR", R.drawable.adapter__countries__flag__brazil));
        countries.add(new Country(R.string.name__burkina_faso, "BF", R.drawable.adapter__countries__flag__burkina_faso));
        countries.add(new Country(R.string.name__cameroon, "CM", R.drawable.adapter__countries__flag__cameroon));
        countries.add(new Country(R.string.name__canada, "CA", R.drawable.adapter__countries__flag__canada));
        countries.add(new Country(R.string.name__chile, "CL", R.drawable.adapter__countries__flag__chile));
        countries.add(new Country(R.string.name__china, "CN", R.drawable.adapter__countries__flag__china));
        countries.add(new Country(R.string.name__colombia, "CO", R.drawable.adapter__countries__flag__colombia));
        countries.add(new Country(R.string.name__costa_rica, "CR", R.drawable.adapter__countries__flag__costa_rica));
        countries.add(new Country(R.string.name__cote_d_ivoire, "CI",
                R.drawable.adapter__countries__flag__cote_d_ivoire));
        countries.add(new Country(R.string.name__croatia, "HR", R.drawable.adapter__countries__flag__croatia));
        countries.add(new Country(R.string.name__denmark, "DK", R.drawable.adapter__countries__flag__denmark));
        countries.add(new Country(R.string.name__dominican_republic, "DO",
                R.drawable.adapter__countries__flag__dominican_republic));
        countries.add(new Country(R.string. name__ecuador, "EC", R.drawable.adapter__countries__flag__ecuador));
        countries.add(new Country(R.string.name__egypt, "EG", R.drawable.adapter__countries__flag__egypt));
        countries.add(new Country(R.string.name__el_salvador, "SV", R.drawable.adapter__countries__flag__el_salvador));
        countries.add(new Country(R.string.name__finland, "FI", R.drawable.adapter__countries__flag__finland));
        countries.add(new Country(R.string.name__france, "FR", R.drawable.adapter__countries__flag__france));
        countries.add(new Country(R.string.name__gambia, "GM", R.drawable.adapter__countries__flag__gambia));
        countries.add(new Country(R.string.name__germany, "DE", R.drawable.adapter__countries__flag__germany));
        countries.add(new Country(R.string.name__ghana, "GH", R.drawable.adapter__countries__flag__ghana));
        countries.add(new Country(R.string.name__greece, "GR", R.drawable.adapter__countries__flag__greece));
        countries.add(new Country(R.string.name__guatemala, "GT", R.drawable.adapter__countries__flag__guatemala));
        countries.add(new Country(R.string.name__honduras, "HN", R.drawable.adapter__countries__flag__honduras));
        countries.add(new Country(R.string.name__hong_kong, "HK", R.drawable.adapter__countries__flag__hong_kong));
        countries.add(new Country(R.string.name__india, "IN", R.drawable.adapter__countries__flag__india));
        countries.add(new Country(R.string.name__indonesia, "ID", R.drawable.adapter__countries__flag__indonesia));
        countries.add(new Country(R.string.name__iran, "IR", R.drawable.adapter__countries__flag__iran));
        countries.add(new Country(R.string.name__iraq, "IQ", R.drawable.adapter__countries__flag__iraq));
        countries.add(new Country(R.string.name__ireland, "IE", R.drawable.adapter__countries__flag__ireland));
        countries.add(new Country(R.string.name__israel, "IL", R.drawable.adapter__countries__flag__israel));
        countries.add(new Country(R.string.name__italy, "IT", R.drawable.adapter__countries__flag__italy));
        countries.add(new Country(R.string.name__jamaica, "JM", R.drawable.adapter__countries__flag__jamaica));
        countries.add(new Country(R.string.name__japan, "JP", R.drawable.adapter__countries__flag__japan));
        countries.add(new Country(R.string.name__jordan, "JO", R.drawable.adapter__countries__flag__jordan));
        countries.add(new Country(R.string.name__kazakhstan, "KZ", R.drawable.adapter__countries__flag__kazakhstan));
        countries.add(new Country(R.string.name__kenya, "KE", R.drawable.adapter__countries__flag__kenya));
        countries.add(new Country(R.string.name__kuwait, "KW", R.drawable.adapter__countries__flag__kuwait));
        countries.add(new Country(R.string.name__lebanon, "LB", R.drawable.adapter__countries__flag__lebanon));
        countries.add(new Country(R.string.name__lithuania, "LT", R.drawable.adapter__countries__flag__lithuania));
        countries.add(new Country(R.string.name__macedonia, "MK", R.drawable.adapter__countries__flag__macedonia));
        countries.add(new Country(R.string.name__madagascar, "MG", R.drawable.adapter__countries__flag__madagascar));
        countries.add(new Country(R.string.name__malawi, "MW", R.drawable.adapter__countries__flag__malawi));
        countries.add(new Country(R.string.name__malaysia, "MY", R.drawable.adapter__countries__flag__malaysia));
        countries.add(new Country(R.string.name__mali, "ML", R.drawable.adapter__countries__flag__mali));
        countries.add(new Country(R.string.name__malta, "MT", R.drawable.adapter__countries__flag__malta));
        countries.add(new Country(R.string.name__mauritius, "MU", R.drawable.adapter__countries__flag__mauritius));
        countries.add(new Country(R.string.name__mexico, "MX", R.drawable.adapter__countries__flag__mexico));
        countries.add(new Country(R.string.name__moldova, "MD", R.drawable.adapter__countries__flag__moldova));
        countries.add(new Country(R.string.name__mozambique, "MZ", R.drawable.adapter__countries__flag__mozambique));
        countries.add(new Country(R.string.name__nepal, "NP", R.drawable.adapter__countries__flag__nepal));
        countries.add(new Country(R.string.name__netherlands, "NL", R.drawable.adapter__countries__flag__netherlands));
        countries.add(new Country(R.string.name__new_zealand, "NZ", R.drawable.adapter__countries__flag__new_zealand));
        countries.add(new Country(R.string.name__nicaragua, "NI", R.drawable.adapter__countries__flag__nicaragua));
        countries.add(new Country(R.string.name__nigeria, "NG", R.drawable.adapter__countries__flag__nigeria));
        countries.add(new Country(R.string.name__norway, "NO", R.drawable.adapter__countries__flag__norway));
        countries.add(new Country(R.string.name__pakistan, "PK", R.drawable.adapter__countries__flag__pakistan));
        countries.add(new Country(R.string.name__palestine, "PS", R.drawable.adapter__countries__flag__palestine));
        countries.add(new Country(R.string.name__panama, "PA", R.drawable.adapter__countries__flag__panama));
        countries.add(new Country(R.string.name__paraguay, "PY", R.drawable.adapter__countries__flag__paraguay));
        countries.add(new Country(R.string.name__peru, "PE", R.drawable.adapter__countries__flag__peru));
        countries.add(new Country(R.string.name__poland, "PL", R.drawable.adapter__countries__flag__poland));
        countries.add(new Country(R.string.name__portugal, "PT", R.drawable.adapter__countries__flag__portugal));
        countries.add(new Country(R.string.name__puerto_rico, "PR", R.drawable.adapter__countries__flag__puerto_rico));
        countries.add(new Country(R.string.name__qatar, "QA", R.drawable.adapter__countries__flag__qatar));
        countries.add(new Country(R.string.name__romania, "RO", R.drawable.adapter__countries__flag__romania));
        countries.add(new Country(R.string.name__russia, "RU", R.drawable.adapter__countries__flag__russia));
        countries.add(new Country(R.string.name__saudi_arabia, "SA", R.drawable.adapter__countries__flag__saudi_arabia));
        countries.add(new Country(R.string.name__slovakia, "SK", R.drawable.adapter__countries__flag__slovakia));
        countries.add(new Country(R.string.name__slovenia, "SI", R.drawable.adapter__countries__flag__slovenia));
        countries.add(new Country(R.string.name__south_africa, "ZA", R.drawable.adapter__countries__flag__south_africa));
        countries.add(new Country(R.string.name__south_korea, "KR", R.drawable.adapter__countries__flag__south_korea));
        countries.add(new Country(R.string.name__spain, "ES", R.drawable.adapter__countries__flag__spain));
        countries.add(new Country(R.string.name__sweden, "SE", R.drawable.adapter__countries__flag__sweden));
        countries.add(new Country(R.string.name__taiwan, "TW", R.drawable.adapter__countries__flag__taiwan));
        countries.add(new Country(R.string.name__tanzania, "TZ", R.drawable.adapter__countries__flag__tanzania));
        countries.add(new Country(R.string.name__thailand, "TH", R.drawable.adapter__countries__flag__thailand));
        countries.add(new Country(R.string.name__tunisia, "TN", R.drawable.adapter__countries__flag__tunisia));
        countries.add(new Country(R.string.name__turkey, "TR", R.drawable.adapter__countries__flag__turkey));
        countries.add(new Country(R.string.name__uganda, "UG", R.drawable.adapter__countries__flag__uganda));
        countries.add(new Country(R.string.name__ukraine, "UA", R.drawable.adapter__countries__flag__ukraine));
        countries.add(new Country(R.string.name__united_arab_emirates, "AE",
                R.drawable.adapter__countries__flag__united_arab_emirates));
        countries.add(new Country(R.string.name__united_kingdom, "GB",
                R.drawable.adapter__countries__flag__united_kingdom));
        countries.add(new Country(R.string.name__united_states, "US",
                R.drawable.adapter__countries__flag__united_states));
        countries.add(new Country(R.string.name__uruguay, "UY", R.drawable.adapter__countries__flag__uruguay));
        countries.add(new Country(R.string.name__venezuela, "VE", R.drawable.adapter__countries__flag__venezuela));
        countries.add(new Country(R.string. name__zambia, "ZM", R.drawable.adapter__countries__flag__zambia));

        // The list is read-only, so add and remove throw UnsupportedOperationException. Each
        // Country's name field can still be changed.
        COUNTRIES = Collections.unmodifiableList(countries);
    }
}//RadioWebService
