/*
 * Shows a recharge web page in an embedded WebView with JavaScript enabled and keeps all
 * navigation inside that view. onCreate configures the view through setupWebView before loading
 * the start page, and the close button finishes the screen. The back key steps back through the
 * page history until the start page is showing, and then falls through to the default back
 * handling.
 */
package com.ctc.csmsv2bluetooth;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ctc.csmsv2bluetooth.dd.R;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (WebView) findViewById(R.id.webview);
        setupWebView();

        webView.loadUrl("http://portal.example:8080/frame/OrderOut.aspx");
        findViewById(R.id.btn_recharge_close).setOnClickListener(this);
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(false);
        // Starts at 100 percent scale; with overview mode off, the page is not zoomed out to fit
        // the screen width.
        webView.setInitialScale(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load each link itself instead of passing it to
                // another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && webView.canGoBack()) {
            String url = webView.getUrl();
            // On the start page the back key goes to the activity even if history exists, so the
            // user can still leave the screen.
            if (url.equalsIgnoreCase("http://portal.example:8080/frame/OrderOut.aspx")) {
                return super.onKeyDown(keyCode, event);
            }
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public int getLayoutId() {
        return R.layout.recharge;
    }


    @Override
    public void onClick(View view) {
        finish();
    }
}
