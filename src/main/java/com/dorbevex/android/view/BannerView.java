package com.dorbevex.android.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.InAppCampaign;

import java.io.File;

/**
 * An in-app campaign shown as a banner along the bottom of an activity: the campaign's template
 * page in a web view, with a button that closes it. An activity shows one banner at a time.
 */
public class BannerView extends FrameLayout {

    private static final int BANNER_HEIGHT_DP = 100;

    private BannerView(Context context, String url) {
        super(context);
        setTag(DorbeVex.TAG_IN_APP);

        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);

        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(BannerView.this);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /**
     * Shows the campaign displayed last, if any.
     */
    public static void showBanner(Activity activity) {
        InAppCampaign campaign = Configuration.getCurrentCampaign();
        if (campaign != null) {
            showBanner(activity, campaign, null);
        }
    }

    /**
     * The template is fetched on a worker thread; the banner then replaces any banner the activity
     * shows, unless the activity is finishing. The section reaches the page as its URL fragment.
     */
    public static void showBanner(final Activity activity, final InAppCampaign campaign, final String sectionTemplate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File page = InAppTemplateManager.getTemplatePage(campaign);
                if (page == null) {
                    return;
                }
                String url = Uri.fromFile(page).toString();
                final String pageUrl = TextUtils.isEmpty(sectionTemplate) ? url : url + "#" + Uri.encode(sectionTemplate);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                        View previous = content.findViewWithTag(DorbeVex.TAG_IN_APP);
                        if (previous != null) {
                            ((ViewGroup) previous.getParent()).removeView(previous);
                        }
                        int height = (int) (BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
                        content.addView(new BannerView(activity, pageUrl),
                                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
                    }
                });
            }
        }, "BannerView").start();
    }
}
