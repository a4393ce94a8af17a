package com.cymelia.docushare.android.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Answers MIME type questions for in-app preview; every check is an exact, case-sensitive string
 * match, so null or unlisted types give false.
 */
public class MimeTypeHelper
{
    private static final ArrayList<String> SUPPORTED_IMAGE_MIME_TYPES = new ArrayList<>();
    private static final ArrayList<String> SUPPORTED_TEXT_MIME_TYPES = new ArrayList<>();
    private static final ArrayList<String> SUPPORTED_ALL_MIME_TYPES = new ArrayList<>();

    static
    {
        Collections.addAll(SUPPORTED_IMAGE_MIME_TYPES, "image/jpeg", "image/png", "image/gif", "image/bmp");
        Collections.addAll(SUPPORTED_TEXT_MIME_TYPES , "text/plain" );
        SUPPORTED_ALL_MIME_TYPES.addAll(SUPPORTED_IMAGE_MIME_TYPES);
        SUPPORTED_ALL_MIME_TYPES.addAll(SUPPORTED_TEXT_MIME_TYPES );
        // HTML is previewable but is neither an image nor text by the checks below.
        SUPPORTED_ALL_MIME_TYPES.add("text/html");
    }

    public static boolean isHtml(String mimeType)
    {
        return "text/html".equals(mimeType);
    }

    public static boolean isSupportedHeicImage(String mimeType)
    {
        // HEIC counts only on API 28 and later; on older devices it is treated as unsupported.
        return "image/heic".equals(mimeType) && Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isSupportedImage(String mimeType)
    {
        return SUPPORTED_IMAGE_MIME_TYPES.contains(mimeType) || isSupportedHeicImage(mimeType);
    }

    public static boolean isSupportedText(String mimeType)
    {
        return SUPPORTED_TEXT_MIME_TYPES.contains(mimeType);
    }

    public static boolean isSupportedForInAppPreview(String mimeType)
    {
        return SUPPORTED_ALL_MIME_TYPES.contains(mimeType) || isSupportedHeicImage(mimeType);
    }

    /**
     * Gets the mime type of the file specified by the given uri.
     * Content uris are resolved through the content resolver; for other uris
     * the file extension is taken from the uri and used to look up the mime type.
     *
     * @param context context for content resolver
     * @param uri to get mime type for
     * @return mime type of the file
     */
    public static String getMimeType(Context context, Uri uri)
    {
        String mimeType;
        // Both branches can yield null: the resolver may not know the type, and the extension map
        // has no entry for unknown or missing extensions.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        }
        else
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // Extensions are lower-cased because the map is keyed by lower-case extensions, so
            // "JPG" would otherwise miss.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }

        return mimeType;
    }
}
