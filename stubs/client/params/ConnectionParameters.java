// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package params;

/** Reads the timeouts out of HttpParameters. */
public final class ConnectionParameters {
    private ConnectionParameters() {
    }

    public static int getConnectionTimeout(HttpParameters params) {
        return params.connectionTimeout;
    }

    public static int getSoTimeout(HttpParameters params) {
        return params.soTimeout;
    }
}
