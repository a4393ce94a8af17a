package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

/**
 * Stores the documents downloaded for offline use, keyed by their local file names.
 */
public class DownloadedDocumentsDao extends BaseDocumentDao<DownloadedDocument> {
    public DownloadedDocumentsDao(final Context context) {
        super(context, DownloadedDocumentsDao.class, DownloadedDocument.class);
    }
}
