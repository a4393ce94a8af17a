/*
 * Turns strings into Uris and checks whether a Uri points at readable content; FROM_PATH_FUNCTION
 * fits Guava transforms over lists of paths.
 */
package com.cymelia.docushare.android.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.common.base.Function;

import java.io.File;
import java.io.FileNotFoundException;

public class Uris
{
    public static final Function<String, Uri> FROM_PATH_FUNCTION = new Function<String, Uri>()
    {
        @Override
        public Uri apply(final String path)
        {
            return Uri.parse(path);
        }
    };

    public static boolean checkUriIsValid(Context context, Uri uri)
    {
        // A file uri counts as valid only if the file exists and is non-empty. Any other scheme,
        // including none, is checked by opening a read descriptor, and only FileNotFoundException
        // maps to false.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            File file = new File(uri.getPath());
            return file.exists() && file.length() > 0;
        }
        else
        {
            ParcelFileDescriptor pfd = null;
            try
            {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                return true;
            }
            catch (FileNotFoundException e)
            {
                return false;
            }
            finally
            {
                IOHelper.safelyClose(pfd);
            }
        }
    }
}
