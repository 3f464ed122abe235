// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package scheme;

import java.io.IOException;
import java.net.Socket;

/** A SocketProvider that can also put a layer (TLS) over a connected socket. */
public interface LayeredSocketProvider extends SocketProvider {
    Socket createLayeredSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;
}
