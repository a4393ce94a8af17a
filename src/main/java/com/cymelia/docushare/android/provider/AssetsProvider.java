/*
 * Serves two read-only bundled assets through a content provider, using the URI's single path
 * segment to pick an entry of Asset. URI_MATCHER and ensureUri admit only the two known paths, and
 * every public entry point checks the URI before using it. query builds a one-row cursor with the
 * supported columns, and getType reports the entry's MIME type. openAssetFile opens the asset file
 * for the current language from the app's assets, in read mode only.
 */
package com.cymelia.docushare.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.cymelia.docushare.android.helpers.I18NHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provide the files for assets, resolved by the codes defined within  {@link Asset}.<br>
 * The assets are queried for {@link #PROVIDER_NAME} as the authority and the URI path, determining the requested resource. 
 */
public class AssetsProvider extends ContentProvider {

    private static final String TAG = "AssetsProvider";

    private static final String PROVIDER_NAME = "com.cymelia.docushare.android2.files.assets";
    /**
     * The trailing slash lets getUri append an asset name directly, with no separator of its own.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");

    private static final int CODE_HELP = 0;
    private static final int CODE_TERMS_OF_USE = 1;

    /**
     * Each registered pattern is a single literal path segment, so only URIs whose path is exactly
     * one asset name match, and every other URI yields NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(PROVIDER_NAME, Asset.HELP.name, CODE_HELP);
        URI_MATCHER.addURI(PROVIDER_NAME, Asset.TERMS_OF_USE.name, CODE_TERMS_OF_USE);
    }

    /**
     * These are the columns returned when the caller passes a null projection.
     */
    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * For HELP this yields the base URI followed by "help", which URI_MATCHER maps to CODE_HELP.
     */
    public static Uri getUri(Asset asset) {
        return Uri.parse(CONTENT_URI + asset.name);
    }

    /**
     * The assets discoverable by this provider.
     */
    public static enum Asset {
        
        /**
         * The HELP in PDF format.
         */
        HELP("help", "application/pdf", "Xerox Mobile Client for DocuShare User Guide.pdf"),

        /**
         * The terms of use in PDF format.
         */
        TERMS_OF_USE("terms_of_use", "application/pdf", "Terms of Use for Mobile Client for DocuShare.pdf");

        /**
         * To be used as the path segment.</br> 
         */
        private final String name;

        /**
         * The MIME type to be used for this asset.
         */
        public final String mimeType;

        /**
         * The file name to be presented to the client.
         */
        private final String displayName;

        /**
         * The name serves both as the URI path segment and as the prefix of the bundled file name,
         * so changing it changes both the public URI and the asset lookup.
         */
        Asset(String name, String mimeType, String displayName) {
            this.name = name;
            this.mimeType = mimeType;
            this.displayName = displayName;
        }
        
        /**
         * This is a linear search over all constants, and it returns null when no name matches.
         */
        private static Asset forName(String name) {
            for (Asset a : Asset.values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }
        
        public String getFileName() {
            // asset file names carry the current language id
            return name + "-" + I18NHelper.Translation.getCurrentTranslation().getLanguageId() + ".jpg";
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // An unknown URI is reported as FileNotFoundException, the checked exception this
            // override declares, rather than as IllegalArgumentException.
            ensureUri(uri);
        } catch (IllegalArgumentException iae) {
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }

        // Any mode other than exactly "r", including "rw" or "w", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }

        try {
            // getAssetForUri cannot return null here, because ensureUri has already accepted the
            // path. An IOException from openFd, for example when no asset exists for the current
            // language, is logged and turned into FileNotFoundException.
            return getContext().getAssets().openFd(getAssetForUri(uri).getFileName());
        } catch (IOException e) {
            Log.e(TAG, "openAssetFile: " + uri, e);
            throw new FileNotFoundException("No entry for " + uri + " with mode " + mode);
        }
    }

    /**
     * This relies on the last path segment being an asset name, and it returns null for any other
     * name.
     */
    private Asset getAssetForUri(Uri uri) {
        return Asset.forName(uri.getLastPathSegment());
    }

    @Override
    public String getType(Uri uri) {
        // This throws IllegalArgumentException for an unknown URI, rather than returning null.
        ensureUri(uri);

        return getAssetForUri(uri).mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ensureUri(uri);

        // use all available if projection is null
        if (projection == null) {
            projection = COLUMNS;
        }

        // ensureUri has passed, so the path is a known name and asset is non-null.
        Asset asset = getAssetForUri(uri);

        List<String> projectionList = new ArrayList<String>(projection.length);
        Collections.addAll(projectionList, projection);

        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        // pick only the supported columns
        for (String col : projection) {
            // Unsupported columns are skipped without incrementing i. For example, the projection
            // {DISPLAY_NAME, "foo", MIME_TYPE} yields i = 2, with DISPLAY_NAME and MIME_TYPE as
            // its columns.
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = asset.displayName;
            } else if (OpenableColumns.SIZE.equals(col)) {
                columns[i] = OpenableColumns.SIZE;
                // No length is known without opening the asset, so SIZE is reported as
                // UNKNOWN_LENGTH.
                values[i++] = AssetFileDescriptor.UNKNOWN_LENGTH;
            } else if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
                columns[i] = col;
                values[i++] = asset.mimeType;
            }
        }

        // The arrays are trimmed to the i filled slots, so the cursor has no null column names. If
        // nothing was supported, it has zero columns but still one row.
        columns = Arrays.copyOf(columns, i);
        values = Arrays.copyOf(values, i);

        MatrixCursor matrixCursor = new MatrixCursor(columns, 1);
        matrixCursor.addRow(values);
        return matrixCursor;
    }

    private void ensureUri(Uri uri) {
        int code = URI_MATCHER.match(uri);
        switch (code) {
        case CODE_HELP:
        case CODE_TERMS_OF_USE:
            break;
        default:
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supported");
    }

    /**
     * The provider holds no state to set up, and returning true marks it as loaded.
     */
    @Override
    public boolean onCreate() {
        return true;
    }
}
