package pellarex.android.rssnews;

import android.content.Context;
import android.util.Log;

import bratania.android.underdogs.NonNull;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the server definitions and the factory that picks one of them from resources.
 */
public final class WebServices {

    /**
     * Defines a standard interface for a web service that provides RSS feeds.
     *
     */
    public interface Server {

        /**
         * Default is {@value}.
         */
        @NonNull
        String VALUE_FEEDS = "feeds";

        /**
         * Each service provider has an ID.
         *
         * @return the service ID.
         */
        int getId();

        /**
         * @return the host.
         */
        @NonNull
        String getHost();

        /**
         * The default is {@code 80}.
         *
         * @return the port of the web service.
         */
        int getPort();

        /**
         * The username for authentication, if any.
         *
         * @return the username.
         */
        @NonNull
        String getUsername();


        /**
         * The password for authentication, if any.
         *
         * @return the password.
         */
        @NonNull
        char[] getPassword();

        /**
         * The part of the URI without host or query strings. The default value is
         * {@code /api/newspapers}.
         *
         * @return the URI path to get the list of all newspapers.
         */
        @NonNull
        String getUriPathForNewspapers();

        /**
         * The name of the parameter to specify country code in query strings. The default value
         * is {@code cc}.
         *
         * @return the name of the parameter for country code.
         */
        @NonNull
        String getParamForCountryCode();

        /**
         * The name of the parameter to specify what to include in query strings. The default value
         * is {@code include}.
         *
         * @return the name of the parameter for including info to query strings.
         */
        @NonNull
        String getParamForIncluding();

        /**
         * Some <i>DateFormat</i> in RSS news are not standard. This method helps to define your
         * own format that can be used to parse the <i>publication date</i> of news.
         * The default value is {@code yyyy-MM-dd HH:mm:ss}.
         *
         * @return the format of publication date.
         */
        @NonNull
        String getDateFormat();

    }// interface Server

    public static final class ServerFactory {

        private static final String CLASSNAME = ServerFactory.class.getName();

        /**
         * Caches the chosen server for the life of the process; empty until the first getServer()
         * call.
         */
        private static final AtomicReference<Server> SERVER = new AtomicReference<>();

        /**
         * Gets the default web service, that provides news.
         * <p></p>
         * At the moment we support two services.
         *
         * @param context the context.
         * @return the default service for the library.
         */
        @NonNull
        public static Server getServer(@NonNull Context context) {
            // Fast path: once a server is cached, resources are never read again.
            Server result = SERVER.get();
            if (result == null) {
                Server tempResult;
                int tempId = context.getResources().getInteger(
                        R.integer.rn__650a8c99__web_service__server_id);
                // Any id other than NewsDgtalInfoServer.ID falls through to
                // MobileHandcraftsServer, so an unknown resource value still yields a usable
                // server. The log line also fires for id 0, which is a valid id.
                switch (tempId) {
                    case NewsDgtalInfoServer.ID:
                        tempResult = new NewsDgtalInfoServer();
                        break;
                    case MobileHandcraftsServer.ID:
                    default:
                        tempResult = new MobileHandcraftsServer();
                        Log.i(RssNews.TAG, new StringBuilder(CLASSNAME)
                                .append("#getServer()")
                                .append(" >> invalid server ID from xml: ")
                                .append(tempId)
                                .append(" -- returning default server: ")
                                .append(tempResult.getHost()).toString());
                        break;
                }// switch
                // Two threads may both build a server; compareAndSet lets only the first one be
                // stored, and the loser returns the stored instance so all callers share one
                // object.
                result = SERVER.compareAndSet(null, tempResult)
                        ? tempResult
                        : SERVER.get();
            }// if
            return result;
        }// getServer()

        /** Non-constructor. */
        private ServerFactory() {
        }

    }// class ServerFactory

    /*
     * Servers for the library.
     */

    private static abstract class BaseServer implements Server {

        /**
         * Shared defaults; subclasses only supply id, host and credentials.
         */
        @Override
        public String getUriPathForNewspapers() {
            return "/api/newspapers";
        }

        @Override
        public int getPort() {
            return 80;
        }

        @Override
        public String getParamForCountryCode() {
            return "cc";
        }

        @Override
        public String getParamForIncluding() {
            return "include";
        }

        @Override
        public String getDateFormat() {
            return "yyyy-MM-dd HH:mm:ss";
        }

    }// class BaseServer

    private static final class MobileHandcraftsServer extends BaseServer {

        /**
         * Must match the value of the server id resource for this server to be chosen by the
         * factory.
         */
        public static final int ID = 0;

        @Override
        public int getId() {
            return ID;
        }

        @Override
        public String getHost() {
            return "feeds-one.example";
        }

        @Override
        public String getUsername() {
            return "client@feeds-service.example";
        }

        @NonNull
        @Override
        public char[] getPassword() {
            // A new array is built on every call, so a caller may clear the returned array without
            // changing later results.
            return "YOUR_PASSWORD".toCharArray();
        }

    }// class MobileHandcraftsServer

    private static final class NewsDgtalInfoServer extends BaseServer {

        /**
         * Must match the value of the server id resource for this server to be chosen by the
         * factory.
         */
        public static final int ID = 1;

        @Override
        public int getId() {
            return ID;
        }

        @Override
        public String getHost() {
            return "feeds-two.example";
        }

        @Override
        public String getUsername() {
            return "client@feeds-service.example";
        }

        @NonNull
        @Override
        public char[] getPassword() {
            return "YOUR_PASSWORD".toCharArray();
        }

    }// class NewsDgtalInfoServer

    private WebServices() {
    }

}
