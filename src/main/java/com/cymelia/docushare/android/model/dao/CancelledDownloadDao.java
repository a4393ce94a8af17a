package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores cancelled downloads in shared preferences with separate name-space.
 * This allows to keep same IDs as active downloads DAO provides.
 *
 */
public class CancelledDownloadDao extends BaseIntegerIdDao<Download> {
    /**
     * Reusing DownloadDao's name with the "cancelled" suffix gives the file
     * "DownloadDao-cancelled", so an ID can be stored here and in DownloadDao at the same time.
     */
    public CancelledDownloadDao(final Context context) {
        super(context, DownloadDao.class, "cancelled", Download.class);
    }

    @Override
    protected int getIntId(final Download download) {
        return download.id;
    }
}
