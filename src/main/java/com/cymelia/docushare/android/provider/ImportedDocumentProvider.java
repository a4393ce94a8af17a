package com.cymelia.docushare.android.provider;

import android.content.Context;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;

import java.io.File;

/**
 * Serves the documents imported from other apps. Their files, and the "preview_" files next to
 * them, lie in the {@link #FOLDER} folder of the internal files dir; their metadata comes from
 * {@link ImportedDocumentsDao}, keyed by the file name.
 */
public class ImportedDocumentProvider extends BaseDocumentProvider<ImportedDocument, ImportedDocumentsDao> {
    /**
     * Must match the path declared in the provider's file paths resource.
     */
    private static final String FOLDER = "imported_documents";

    public static final BaseDocumentHelper<ImportedDocument> HELPER =
            new BaseDocumentHelper<ImportedDocument>(R.string.imported_document_provider_authority) {
                @Override
                protected File getDocumentFolder(Context context) {
                    return new File(context.getFilesDir(), FOLDER);
                }
            };

    public ImportedDocumentProvider() {
        super(HELPER);
    }

    @Override
    protected ImportedDocumentsDao createDao() {
        return new ImportedDocumentsDao(getContext());
    }
}
