/*
 * Base for FileProvider subclasses that serve stored documents and describe them from a DAO record
 * found by the URI's last path segment. A subclass supplies the DAO through createDao, which
 * onCreate calls, and the DAO must exist before getType or query runs. Its BaseDocumentHelper maps
 * a record to a file in a subclass-chosen folder and builds the shareable URI with the authority
 * read from a string resource. query answers with a one-row cursor drawn from the record, and
 * delete is refused.
 */
package com.cymelia.docushare.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

import java.io.File;
import java.util.Arrays;

public abstract class BaseDocumentProvider<DocumentItem extends BaseDocument, FileDao extends BaseDocumentDao<DocumentItem>>
        extends FileProvider {
    protected static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * This stays null until onCreate runs, and it is shared by getType and query.
     */
    protected FileDao dao;
    private final BaseDocumentHelper<DocumentItem> documentHelper;

    public BaseDocumentProvider(BaseDocumentHelper<DocumentItem> helper) {
        // Preconditions.checkNotNull rejects a null helper at construction time.
        documentHelper = Preconditions.checkNotNull(helper);
    }

    protected abstract FileDao createDao();

    public static abstract class BaseDocumentHelper<DocumentItem extends BaseDocument> {
        /**
         * This is a string resource id, resolved against the context on each getUri call.
         */
        private final int authorityStringResId;

        public BaseDocumentHelper(int authorityStringResId) {
            this.authorityStringResId = authorityStringResId;
        }

        /**
         * Gets the document, rooted at the {@link #getDocumentFolder(Context) document
         * folder}.<br/>
         * It might create the document folder, if not present. It won't create the actual file,
         * however.
         * 
         * @return the document, never null.
         */
        public File getDocument(Context context, String fileName) {
            File rootFolder = getDocumentFolder(context);

            // mkdir creates only the last folder level, and its result is ignored, so a folder
            // that already exists is fine.
            rootFolder.mkdir();

            return new File(rootFolder, fileName);
        }

        public File getDocument(Context context, DocumentItem file) {
            return getDocument(context, file.fileName);
        }

        public Uri getUri(Context context, DocumentItem file) {
            // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
            // outside the paths configured for that authority.
            return FileProvider.getUriForFile(context, context.getString(authorityStringResId),
                    getDocument(context, file));
        }

        /**
         * Gets the folder in which the document will be stored.
         * 
         * @return the document folder.
         */
        protected abstract File getDocumentFolder(Context context);
    }


    @Override
    public boolean onCreate() {
        // The DAO is assigned before the superclass finishes creating, so it is ready before any
        // request reaches getType or query.
        dao = createDao();

        return super.onCreate();
    }

    @Override
    public String getType(Uri uri) {
        // The record is found by the last path segment of the URI. When its stored MIME type is
        // null or empty, the FileProvider superclass decides the type.
        String mimetype = dao.get(uri.getLastPathSegment()).mimetype;

        if (Strings.isNullOrEmpty(mimetype)) {
            return super.getType(uri);
        }

        return mimetype;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        DocumentItem doc = dao.get(uri.getLastPathSegment());
        // use all available if projection is null
        if (projection == null) {
            projection = COLUMNS;
        }

        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                columns[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = doc.displayName;
            } else if (OpenableColumns.SIZE.equals(col)) {
                columns[i] = OpenableColumns.SIZE;
                values[i++] = doc.size;
            } else if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
                columns[i] = col;
                // Unlike getType, which defers to the superclass, an empty stored type is reported
                // here as the generic binary type.
                values[i++] =
                        Strings.isNullOrEmpty(doc.mimetype) ? "application/octet-stream"
                                : doc.mimetype;
            } else if (MediaStore.Files.FileColumns.DATA.equals(col)) {
                columns[i] = col;
                // This resolves to the absolute path of the file inside the helper's document
                // folder, which may create that folder.
                values[i++] = documentHelper.getDocument(getContext(), doc).getAbsolutePath();
            }
        }

        // The arrays are trimmed to the i supported columns that were filled.
        columns = Arrays.copyOf(columns, i);
        values = Arrays.copyOf(values, i);

        MatrixCursor matrixCursor = new MatrixCursor(columns, 1);
        matrixCursor.addRow(values);
        return matrixCursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This overrides FileProvider's delete, so clients cannot remove stored files through this
        // provider.
        throw new UnsupportedOperationException("No external delets");
    }
}
