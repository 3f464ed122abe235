// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package scheme;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import params.HttpParameters;

/** Makes and connects the sockets of the HTTP client. */
public interface SocketProvider {
    Socket createSocket() throws IOException;

    Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
            HttpParameters params) throws IOException;

    boolean isSecure(Socket socket);
}
