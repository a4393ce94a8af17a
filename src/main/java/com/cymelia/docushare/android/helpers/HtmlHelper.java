package com.cymelia.docushare.android.helpers;

import android.text.TextUtils;

/**
 * Builds the HTML pages that preview an image or a plain text document in a web view.
 */
public class HtmlHelper
{
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>";
    private static final String TAIL = "</body></html>";

    /**
     * A page showing the image at the given uri, scaled down to the page width.
     */
    public static String getHtmlForImage(String imageUri)
    {
        return HEAD + "<img style=\"max-width: 100%;\" src=\"" + TextUtils.htmlEncode(imageUri) + "\">" + TAIL;
    }

    /**
     * A page showing the text as is, with long lines wrapped.
     */
    public static String getHtmlForText(String text)
    {
        return HEAD + "<pre style=\"white-space: pre-wrap; word-wrap: break-word;\">" + TextUtils.htmlEncode(text)
                + "</pre>" + TAIL;
    }
}
