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
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        WebViewClient wv = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                super.onPageFinished(view, url);
                // once the portal page is reached, keep its session cookie and close
                if(url.contains("patient-portal.example")){
                    String hs = getCookieValue(url, "HTTPSESSION");
                    if(hs == null) hs = getCookieValue(url, "PHPSESSID");
                    if(hs != null) {
                        setStoredToken(hs);
                        CacheHelper.navigateToMain(activity);
                        finish();
                    }
                }
            }
        };
        webView.setWebViewClient(wv);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        errorText = (TextView) findViewById(R.id.loading_text);
        errorText.setText(R.string.loading);
        errorText.setVisibility(View.VISIBLE);
        setupToolbar();
        setStoredToken(null);
        webView.loadUrl(ApiUrls.loginByEsiaUrl());
    }
    public String getCookieValue(String url, String key){
        CookieManager cookieManager = CookieManager.getInstance() ;
        String val = null;
        String cookies = cookieManager.getCookie(url) ;
        if(cookies != null) {
            String[] temp =cookies.split(";");
            for (String ar1 : temp ){
                if(ar1.contains(key)){
                    String[] temp1=ar1.split("=");
                    val = temp1[1];
                }
            }
        }
        return val;
    }
}
