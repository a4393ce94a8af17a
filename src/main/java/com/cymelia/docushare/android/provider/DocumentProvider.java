/*
 * Exposes read-only files from the app's cache directory under a fixed authority, mapping a URI's
 * path onto the cache folder. Display name, size and MIME type come from a CachedDocumentsDao
 * record keyed by the file name, with fixed fallbacks when no record or value exists. openFile
 * opens a file only if its canonical path lies inside the cache root, then hands the work to
 * ContentProvider.openFileHelper. openFileHelper reads the path back from this provider's own
 * query through the DATA column.
 */
package com.cymelia.docushare.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provide the {@link File} for documents.<br>
 * The document is queried for {@link #CONTENT_URI} as the authority, and it's file name as the
 * <i>path element</i> of the URI.</br> e.g.
 * 
 * <pre>
 * Uri.withAppendedPath(CONTENT_URI, &quot;my_file.doc&quot;);
 * </pre>
 * 
 * Generally, the {@link File} is expected to be in the cache folder.<br>
 * Since the correspondence from the URI path element to the actual {@link File} is fairly random,
 * the documents are stored in a {@link CachedDocumentsDao storage}.
 */
public class DocumentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.cymelia.docushare.android2.files.documents/");

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public static Uri getUri(String fileName) {
        // Only the last name component is kept. For example, "/x/y/report.doc" gives the base URI
        // followed by "report.doc", which getFileForUri resolves to that name inside the cache
        // folder.
        return Uri.parse(CONTENT_URI + new File(fileName).getName());
    }

    /**
     * This is created in onCreate, and getType and query depend on it.
     */
    private CachedDocumentsDao docAttributesStorage;

    @Override
    public boolean onCreate() {
        docAttributesStorage = new CachedDocumentsDao(getContext());

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        if (!"r".equals(mode)) {
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }

        // only files inside the cache folder may be opened
        String filePath;
        String cacheRoot;
        try {
            // The canonical path resolves ".." segments and symbolic links, so the prefix check
            // below compares real locations.
            filePath = getFileForUri(uri).getCanonicalPath();
            // The trailing separator keeps a sibling folder whose name merely starts with the
            // cache folder's name from passing the prefix check.
            cacheRoot = getContext().getCacheDir().getCanonicalPath() + File.separator;
        } catch (IOException e) {
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }
        if (!filePath.startsWith(cacheRoot)) {
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }

        // openFileHelper queries the DATA column of this URI and opens that path with the given
        // mode.
        return openFileHelper(uri, mode);
    }

    /**
     * The whole URI path is appended to the cache folder, so nested segments become subfolders.
     */
    private File getFileForUri(Uri uri) {
        // assume file is in the cache
        return new File(getContext().getCacheDir(), uri.getPath());
    }

    @Override
    public String getType(Uri uri) {
        // assume file is in the cache
        CachedDocument cachedDocument = docAttributesStorage.get(getFileForUri(uri).getName());

        if (cachedDocument != null && cachedDocument.mimetype != null) {
            return cachedDocument.mimetype;
        }

        // default to binary
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // use all available if projection is null
        if (projection == null) {
            projection = COLUMNS;
        }

        List<String> projectionList = new ArrayList<String>(projection.length);
        Collections.addAll(projectionList, projection);

        CachedDocument dbEntry = null;

        // The DAO is consulted only when a metadata column is requested, so a DATA-only
        // projection, as openFileHelper asks, skips the lookup.
        if (projectionList.contains(OpenableColumns.DISPLAY_NAME)
                || projectionList.contains(OpenableColumns.SIZE)
                || projectionList.contains(MediaStore.MediaColumns.MIME_TYPE)) {

            // assume file is in the cache
            dbEntry = docAttributesStorage.get(getFileForUri(uri).getName());
        }

        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;

                if (dbEntry != null && dbEntry.displayName != null) {
                    values[i++] = dbEntry.displayName;
                } else {
                    // Without a stored name, the last path segment of the URI is used.
                    values[i++] = uri.getLastPathSegment();
                }
            } else if (OpenableColumns.SIZE.equals(col)) {
                columns[i] = OpenableColumns.SIZE;

                // A stored size of zero or less is reported as -1, meaning the size is unknown.
                if (dbEntry != null && dbEntry.size > 0) {
                    values[i++] = dbEntry.size;
                } else {
                    values[i++] = -1L;
                }
            } else if (MediaStore.MediaColumns.DATA.equals(col)) {
                columns[i] = col;
                // This is the same cache-rooted path that openFile checks, and openFileHelper
                // opens it.
                values[i++] = getFileForUri(uri).getAbsolutePath();
            } else if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
                columns[i] = col;

                if (dbEntry != null && dbEntry.mimetype != null) {
                    values[i++] = dbEntry.mimetype;
                } else {
                    values[i++] = "application/octet-stream";
                }
            }
        }

        // The arrays are trimmed to the i filled slots, so unsupported projection entries leave no
        // null columns behind.
        columns = Arrays.copyOf(columns, i);
        values = Arrays.copyOf(values, i);

        MatrixCursor matrixCursor = new MatrixCursor(columns, 1);
        matrixCursor.addRow(values);
        return matrixCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // All writes are refused, which keeps the provider strictly read-only.
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supported");
    }
}
