/*
 * Clears, hides and fills WebViews. clearWebView is shared by the show and hide variants, and
 * loadIntoWebView reads a local file into one string and loads it as HTML.
 */
package com.cymelia.docushare.android.helpers;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cymelia.docushare.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class WebViews
{
    public static void clearWebView(WebView webView)
    {
        webView.destroyDrawingCache();
        // Passing false clears only the in-memory cache and keeps cached files on disk.
        webView.clearCache(false);
        webView.clearView();

        // On API 18 and later, also load a blank page to clear the content.
        if (AndroidVersions.isAtLeast(18))
        {
            webView.loadUrl("about:blank");
        }
    }

    public static void clearWebViewAndMakeVisible(WebView webView)
    {
        clearWebView(webView);
        webView.setVisibility(View.VISIBLE);
    }

    public static void disableWebView(ViewGroup rootView)
    {
        // The root must contain a WebView with id web_view, otherwise the cast or the following
        // calls fail.
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        clearWebView(webView);
        webView.setVisibility(View.GONE);
    }

    public static void loadIntoWebView(WebView webView, String filePath)
    {
        try
        {
            String contents = getStringFromFile(filePath);
            // Using the cache directory as the base lets relative links and images resolve against
            // cached files. Any exception is printed and swallowed, so the view keeps its previous
            // content.
            webView.loadDataWithBaseURL(Uri.fromFile(webView.getContext().getCacheDir()).toString(), contents, "text/html", "UTF-8", "about:blank");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String convertStreamToString(InputStream inputStream) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            // readLine strips line terminators, so each line gets "\n" back: CRLF input becomes
            // LF, and a file without a final newline gains one.
            stringBuilder.append(line).append("\n");
        }
        reader.close();
        return stringBuilder.toString();
    }

    private static String getStringFromFile(String filePath) throws Exception
    {
        File file = new File(filePath);
        FileInputStream inputStream = new FileInputStream(file);
        String contents = convertStreamToString(inputStream);
        inputStream.close();
        return contents;
    }
}
