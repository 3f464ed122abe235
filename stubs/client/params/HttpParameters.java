// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package params;

/** The timeouts of one connection, in milliseconds (0 = no limit). */
public class HttpParameters {
    final int connectionTimeout;
    final int soTimeout;

    public HttpParameters(int connectionTimeout, int soTimeout) {
        this.connectionTimeout = connectionTimeout;
        this.soTimeout = soTimeout;
    }
}
