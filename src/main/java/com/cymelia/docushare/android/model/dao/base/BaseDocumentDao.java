/*
 * Stores any BaseDocument subtype as JSON in preferences named after the given DAO class, keyed by
 * the document's string id field.
 */
package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.BaseDocument;

public class BaseDocumentDao<DocumentItem extends BaseDocument> extends BaseDao<DocumentItem> {
    public BaseDocumentDao(final Context context, 
            Class<? extends BaseDocumentDao<DocumentItem>> dataDaoClass,
            final Class<DocumentItem> entityClass) {
        super(context, dataDaoClass,entityClass);
    }

    /**
     * BaseDao only calls this with non-null entities.
     */
    @Override
    protected String getId(final DocumentItem entity) {
        return entity.id;
    }    
}
