package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores cancelled new version uploads in shared preferences with separate name-space.
 * This allows to keep same IDs as active new version uploads DAO provides.
 *
 */
public class CancelledNewVersionUploadDao extends BaseIntegerIdDao<NewVersionUpload> {
	/**
	 * Entries land in "NewVersionUploadDao-cancelled"; the active DAO's name keeps the two files
	 * paired while their keys stay independent.
	 */
	public CancelledNewVersionUploadDao(final Context context) {
		super(context, NewVersionUploadDao.class, "cancelled", NewVersionUpload.class);
	}

	@Override
	protected int getIntId(final NewVersionUpload newVersionUpload) {
		return newVersionUpload.id;
	}
}
