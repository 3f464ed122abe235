/*
 * Supplies TLS sockets to the Apache HTTP client. One SSLContext per instance is created on first
 * use and shared by all its sockets. connectSocket opens the TCP connection using the timeouts
 * from HttpParams. createSocket(Socket, ...) layers TLS over an existing connection, such as a
 * proxy tunnel. The sockets returned by both methods have the host name checked against the server
 * certificate. The no-argument createSocket returns an unconnected socket that connectSocket then
 * connects and checks.
 */
package app.insurance.response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {
    private static final TlsSocketFactory INSTANCE = new TlsSocketFactory();
    private SSLContext sslContext = null;

    /**
     * Synchronized so that threads calling at the same time share one context.
     */
    private synchronized SSLContext getSslContext() throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createSslContext();
        }
        return this.sslContext;
    }

    private static SSLContext createSslContext() throws IOException {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are checked against the system store
            sslContext.init(null, null, null);
            // Side effect: the new context's factory also becomes the process-wide default for
            // HttpsURLConnection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception exception) {
            // Any failure is rethrown as an IOException that keeps only the message, not the
            // cause.
            throw new IOException(exception.getMessage());
        }
        return sslContext;
    }

    // The certificate chain is checked by the context; the host name is checked here
    private static void verifyHostname(SSLSocket sslSocket, String host) throws IOException {
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
            // The socket is closed before throwing, so the rejected connection is not left open.
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Host name does not match the certificate: " + host);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // With no socket passed in, a new unconnected TLS socket is made from the shared context.
        SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());
        if (localAddress != null || localPort > 0) {
            // Binds only if a local address or a positive port is given, and a negative port
            // becomes 0, meaning any free port.
            sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        sslSocket.connect(remoteAddress, connectTimeout);
        // The connect call uses connectTimeout, while later reads use soTimeout. In java.net, 0
        // means no limit for either.
        sslSocket.setSoTimeout(soTimeout);
        // getSession in the check starts the TLS handshake if it has not run yet, so a handshake
        // failure also surfaces here.
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket socket) {
        // Reports every socket as secure, since all of them come from the TLS context.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // All instances of exactly this class compare equal, and hashCode uses the class hash to
        // match.
        return obj != null && obj.getClass().equals(TlsSocketFactory.class);
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}
