package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

/**
 * Stores the documents imported from other apps, keyed by their ids.
 */
public class ImportedDocumentsDao extends BaseDocumentDao<ImportedDocument> {
    public ImportedDocumentsDao(final Context context) {
        super(context, ImportedDocumentsDao.class, ImportedDocument.class);
    }
}
