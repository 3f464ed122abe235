// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import callback.HttpResponse;
import callback.JsonCallback;
import http.HttpConfig;
import params.HttpParameters;
import scheme.LayeredSocketProvider;
import scheme.SocketProvider;

/**
 * Runs GET/POST requests on a background thread and hands the parsed answer to the callback on
 * the main thread.
 */
public class ApiRequest {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Bumped by cancelAll: answers of requests started under an older value are dropped.
    private volatile int generation;

    public ApiRequest(Context context) {
        this.context = context;
    }

    /** Readies the instance for a new request. Each request keeps its own state, so nothing is left to clear. */
    public void prepare() {
    }

    /** Requests of this instance whose answer has not been delivered yet are dropped. */
    public void cancelAll() {
        generation++;
    }

    public <T> void get(String url, Class<T> type, JsonCallback<T> cb) {
        send(url, null, type, cb);
    }

    public <T> void post(String url, Map<String, ?> params, Class<T> type, JsonCallback<T> cb) {
        send(url, encodeForm(params), type, cb);
    }

    private <T> void send(String url, String body, Class<T> type, JsonCallback<T> cb) {
        final int started = generation;
        final Map<String, String> headers = new LinkedHashMap<>(cb.getHeaders());
        final Map<String, String> cookies = new LinkedHashMap<>(cb.getCookies());
        final int readTimeout = cb.getResponseTimeout() > 0 ? cb.getResponseTimeout() : HttpConfig.getTimeout();
        EXECUTOR.execute(() -> {
            Object object = null;
            HttpResponse status;
            try {
                HttpURLConnection conn = open(url, headers, cookies, readTimeout);
                try {
                    if (body != null) {
                        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    int code = conn.getResponseCode();
                    boolean ok = code >= 200 && code < 300;
                    String text = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
                    if (ok) {
                        object = type == String.class ? text : parseJson(text);
                        status = new HttpResponse(code, conn.getResponseMessage(), null);
                    } else {
                        status = new HttpResponse(code, conn.getResponseMessage(), errorText(text));
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                status = new HttpResponse(-101, "network error", e.getMessage());
            }
            deliver(started, url, type.cast(object), status, cb);
        });
    }

    private <T> void deliver(int started, String url, T object, HttpResponse status, JsonCallback<T> cb) {
        mainHandler.post(() -> {
            if (started != generation) {
                return;
            }
            try {
                cb.onResponse(url, object, status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /** Percent-encodes the UTF-8 bytes of the URL outside the printable ASCII range (Cyrillic, spaces). */
    private static String encode(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            out.append(b > 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }

    private static HttpURLConnection open(String url, Map<String, String> headers, Map<String, String> cookies,
            int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
        int connectTimeout = HttpConfig.getConnectTimeout();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (conn instanceof HttpsURLConnection && HttpConfig.getSocketFactory() != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    new ProviderSocketFactory(HttpConfig.getSocketFactory(), connectTimeout, readTimeout));
        }
        if (HttpConfig.getUserAgent() != null) {
            conn.setRequestProperty("User-Agent", HttpConfig.getUserAgent());
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        if (!cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> c : cookies.entrySet()) {
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(c.getKey()).append('=').append(c.getValue());
            }
            conn.setRequestProperty("Cookie", cookie.toString());
        }
        return conn;
    }

    private static String encodeForm(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> p : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static JSONObject parseJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    // The server's text of a failed answer: its "error" or "error_title" when the body is JSON.
    private static String errorText(String body) {
        JSONObject json = parseJson(body);
        if (json != null && json.has("error")) {
            return json.optString("error");
        }
        if (json != null && json.has("error_title")) {
            return json.optString("error_title");
        }
        return body;
    }

    /** Lets HttpsURLConnection take its sockets from the SocketProvider given to HttpConfig. */
    private static final class ProviderSocketFactory extends SSLSocketFactory {
        private final SocketProvider provider;
        private final HttpParameters params;

        ProviderSocketFactory(SocketProvider provider, int connectTimeout, int soTimeout) {
            this.provider = provider;
            this.params = new HttpParameters(connectTimeout, soTimeout);
        }

        @Override
        public Socket createSocket() throws IOException {
            return provider.createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return ((LayeredSocketProvider) provider).createLayeredSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return provider.connectSocket(null, host, port, null, 0, params);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return provider.connectSocket(null, host, port, localHost, localPort, params);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return provider.connectSocket(null, host.getHostName(), port, null, 0, params);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return provider.connectSocket(null, address.getHostName(), port, localAddress, localPort, params);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
        }
    }
}
