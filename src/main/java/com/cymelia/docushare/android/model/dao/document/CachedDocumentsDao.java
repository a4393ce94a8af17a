package com.cymelia.docushare.android.model.dao.document;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;

/**
 * Stores the attributes of the files in the download cache, keyed by file name.
 */
public class CachedDocumentsDao extends BaseDocumentDao<CachedDocument> {
    public CachedDocumentsDao(final Context context) {
        super(context, CachedDocumentsDao.class, CachedDocument.class);
    }
}
