package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevex.android.DorbeVex;

/**
 * Shows a triggered in-app campaign full screen: CampaignService starts it with the file URL of
 * the campaign's unpacked template page. Back closes it.
 */
public class RichCampaignActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Templates are local pages that may run scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(DorbeVex.EXTRA_FA_URL));
    }
}
