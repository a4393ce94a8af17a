package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevex.android.DorbeVex;

/**
 * Shows the page given to DorbeVex.launchFaWebView. The SDK ships no resources, so the web view is
 * built in code and fills the whole window.
 */
public class FaWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open inside this web view instead of leaving the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL));
    }
}
