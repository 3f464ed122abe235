// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package http;

import scheme.SocketProvider;

/** Process-wide settings of the HTTP client. Timeouts are in milliseconds. */
public final class HttpConfig {
    private static volatile SocketProvider socketFactory;
    private static volatile String userAgent;
    private static volatile int connectTimeout;
    private static volatile int timeout;

    private HttpConfig() {
    }

    public static void setSocketFactory(SocketProvider provider) {
        socketFactory = provider;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public static void setTimeout(int ms) {
        timeout = ms;
    }

    public static SocketProvider getSocketFactory() {
        return socketFactory;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }

    public static int getTimeout() {
        return timeout;
    }
}
