package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores cancelled new document uploads in shared preferences with separate name-space.
 * This allows to keep same IDs as active new document uploads DAO provides.
 *
 */
public class CancelledNewDocumentUploadDao extends BaseIntegerIdDao<NewDocumentUpload> {
    /**
     * The file is "NewDocumentUploadDao-cancelled", separate from the active uploads file, so the
     * same integer ID can live in both without overwriting.
     */
    public CancelledNewDocumentUploadDao(final Context context) {
        super(context, NewDocumentUploadDao.class, "cancelled", NewDocumentUpload.class);
    }

    @Override
    protected int getIntId(final NewDocumentUpload newDocumentUpload) {
        return newDocumentUpload.id;
    }
}
