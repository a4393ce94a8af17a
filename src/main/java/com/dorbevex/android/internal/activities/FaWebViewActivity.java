package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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
        String url = getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL);
        // launchFaWebView never sends an empty URL; an intent from elsewhere without one closes.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        WebView webView = new WebView(this);
        // Links open inside this web view instead of leaving the app for a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(url);
    }
}
