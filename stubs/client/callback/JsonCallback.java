// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package callback;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/** Receives the answer of a request (on the main thread) and carries its headers, cookies and timeout. */
public abstract class JsonCallback<T> {
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private int responseTimeout;

    public abstract void onResponse(String url, T object, HttpResponse status) throws JSONException;

    public void setCookie(String name, String value) {
        cookies.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Read timeout in milliseconds; 0 means HttpConfig's timeout. */
    public void setResponseTimeout(int ms) {
        responseTimeout = ms;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }
}
