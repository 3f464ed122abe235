/*
 * Shows the login page from ApiUrls.loginByEsiaUrl() in a WebView and captures the session cookie
 * once the user lands on the portal. Any stored token is cleared before the page loads. Each
 * finished page hides the progress bar and loading text. When a finished page's URL contains the
 * portal host, its session cookie is stored as the token, the main screen is opened and the
 * activity finishes.
 */
package ru.galralix.medonline.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.insurance.response.ApiUrls;
import ru.galralix.medonline.R;
import util.CacheHelper;

public class EsiaActivity extends BaseActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_esia);

        webView = (WebView) findViewById(R.id.esia_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Cookies, including third-party ones for this WebView, must be accepted, or
        // getCookieValue would find nothing after login.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                super.onPageFinished(view, url);
                // once the portal page is reached, keep its session cookie and close
                if(url.contains("patient-portal.example")){
                    // HTTPSESSION is preferred and PHPSESSID is the fallback. If neither is found,
                    // the activity stays open and later finished pages are checked again.
                    String sessionCookie = getCookieValue(url, "HTTPSESSION");
                    if(sessionCookie == null) sessionCookie = getCookieValue(url, "PHPSESSID");
                    if(sessionCookie != null) {
                        setStoredToken(sessionCookie);
                        CacheHelper.navigateToMain(activity);
                        finish();
                    }
                }
            }
        };
        webView.setWebViewClient(webViewClient);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        errorText = (TextView) findViewById(R.id.loading_text);
        errorText.setText(R.string.loading);
        errorText.setVisibility(View.VISIBLE);
        setupToolbar();
        // Clears any earlier token before loading, so only a cookie captured in this login is
        // stored.
        setStoredToken(null);
        webView.loadUrl(ApiUrls.loginByEsiaUrl());
    }
    /**
     * Reads the CookieManager's cookie string for url and splits it on ';'. For the pair
     * containing key, it returns element 1 of that pair split on '='. If several pairs match, the
     * last one wins. Returns null when there are no cookies or no pair matches.
     */
    public String getCookieValue(String url, String key){
        CookieManager cookieManager = CookieManager.getInstance() ;
        String value = null;
        String cookies = cookieManager.getCookie(url) ;
        if(cookies != null) {
            String[] cookiePairs =cookies.split(";");
            for (String cookie : cookiePairs ){
                if(cookie.contains(key)){
                    String[] nameAndValue=cookie.split("=");
                    value = nameAndValue[1];
                }
            }
        }
        return value;
    }
}
