package com.cymelia.docushare.android.provider;

import android.content.Context;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;

import java.io.File;

/**
 * Serves the documents downloaded for offline use. Their files, and the "preview_" files next to
 * them, lie in the {@link #FOLDER} folder of the internal files dir; their metadata comes from
 * {@link DownloadedDocumentsDao}, keyed by the file name.
 */
public class DownloadedDocumentProvider extends BaseDocumentProvider<DownloadedDocument, DownloadedDocumentsDao> {
    /**
     * Must match the path declared in the provider's file paths resource.
     */
    private static final String FOLDER = "downloaded_documents";

    public static final BaseDocumentHelper<DownloadedDocument> HELPER =
            new BaseDocumentHelper<DownloadedDocument>(R.string.downloaded_document_provider_authority) {
                @Override
                protected File getDocumentFolder(Context context) {
                    return new File(context.getFilesDir(), FOLDER);
                }
            };

    public DownloadedDocumentProvider() {
        super(HELPER);
    }

    @Override
    protected DownloadedDocumentsDao createDao() {
        return new DownloadedDocumentsDao(getContext());
    }
}
