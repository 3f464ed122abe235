// Small replacement of the outside HTTP client library the app was built against, written from the app's calls.
package callback;

/** The status of one answer: HTTP code (-101 = network error), reason phrase, error text. */
public class HttpResponse {
    private final int code;
    private final String statusText;
    private final String errorMessage;

    public HttpResponse(int code, String statusText, String errorMessage) {
        this.code = code;
        this.statusText = statusText;
        this.errorMessage = errorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
