package com.cymelia.docushare.android.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * File and stream helpers.
 */
public class IOHelper
{
    private static final String TAG = IOHelper.class.getSimpleName();

    /**
     * Closes the given stream or descriptor, if any, logging instead of throwing a failure.
     */
    public static void safelyClose(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "safelyClose: " + e);
            }
        }
    }

    /**
     * Closes the stream on its own thread, for streams whose close waits for the rest of the
     * response.
     */
    public static void safelyCloseAsync(final InputStream stream)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                safelyClose(stream);
            }
        }).start();
    }

    public static String getStringFromStream(InputStream stream, String charsetName) throws IOException
    {
        return CharStreams.toString(new InputStreamReader(stream, charsetName));
    }

    public static byte[] read(File file) throws IOException
    {
        return Files.toByteArray(file);
    }

    /**
     * Replaces the file's content with the given bytes.
     */
    public static void save(File file, byte[] bytes) throws IOException
    {
        Files.write(bytes, file);
    }

    /**
     * Bytes available to the app on the internal storage.
     */
    public static long getAvailableInternalMemorySize()
    {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Total length of the dir's files accepted by the filter.
     */
    public static long getFolderSize(File dir, FilenameFilter filter)
    {
        long size = 0;
        File[] files = dir.listFiles(filter);
        if (files != null)
        {
            for (File file : files)
            {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * The least recently modified of the dir's files accepted by the filter, or null if there is
     * none.
     */
    public static File getOldestFile(File dir, FilenameFilter filter)
    {
        File oldest = null;
        File[] files = dir.listFiles(filter);
        if (files != null)
        {
            for (File file : files)
            {
                if (oldest == null || file.lastModified() < oldest.lastModified())
                {
                    oldest = file;
                }
            }
        }
        return oldest;
    }

    /**
     * The name to show for a content uri, a file uri or a plain path: the provider's display name
     * for content uris, else the last path segment.
     */
    public static String getDocumentDisplayName(Context context, String uriString)
    {
        Uri uri = Uri.parse(uriString);
        String displayName = queryOpenableColumn(context, uri, OpenableColumns.DISPLAY_NAME);
        if (displayName != null)
        {
            return displayName;
        }
        String path = uri.getScheme() == null ? uriString : uri.getPath();
        return path == null ? null : new File(path).getName();
    }

    /**
     * The size in bytes of a content uri, a file uri or a plain path; 0 when unknown.
     */
    public static long getDocumentSize(Context context, String uriString)
    {
        Uri uri = Uri.parse(uriString);
        String size = queryOpenableColumn(context, uri, OpenableColumns.SIZE);
        if (size != null)
        {
            return Long.parseLong(size);
        }
        String path = uri.getScheme() == null ? uriString : uri.getPath();
        return path == null ? 0 : new File(path).length();
    }

    /**
     * Reads one column of a content uri; null for other uris or when the provider has no value.
     */
    private static String queryOpenableColumn(Context context, Uri uri, String column)
    {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
        {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        try
        {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }
}
