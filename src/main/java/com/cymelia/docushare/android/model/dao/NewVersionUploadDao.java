/*
 * Keeps NewVersionUpload records as JSON in the "NewVersionUploadDao" preferences file, keyed by
 * integer id, and issues their ids from a counter in "new_version_upload_id_prefs", cycling from
 * 200000 upward.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores new version uploads in shared preferences using its IDs as a key.
 * Also assigns new version uploads its IDs.
 *
 */
public class NewVersionUploadDao extends BaseIntegerIdDao<NewVersionUpload> {
	private static final String ID_PREFS_NAME = "new_version_upload_id_prefs";
	private static final String ID_PREFS_KEY_ID = "id";

	private static final Range<Integer> ID_RANGE = Range.closed(200000, 299999);

	private SharedPreferences idPrefs;

	public NewVersionUploadDao(final Context context) {
		super(context, NewVersionUploadDao.class, NewVersionUpload.class);
		idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	protected int getIntId(final NewVersionUpload newVersionUpload) {
		return newVersionUpload.id;
	}

	public int assignId() {
		int currentId = idPrefs.getInt(ID_PREFS_KEY_ID, -1);
		currentId = (currentId == -1) ? ID_RANGE.lowerEndpoint() : (currentId + 1);

		// Reaching the upper endpoint resets to 200000, so after 299998 the next id is 200000
		// again, and put would then overwrite any stored entry still using that id.
		if (currentId >= ID_RANGE.upperEndpoint()) {
			currentId = ID_RANGE.lowerEndpoint();
		}

		// Storing with commit rather than apply makes the new counter durable before returning.
		idPrefs.edit().putInt(ID_PREFS_KEY_ID, currentId).commit();

		return currentId;
	}
}
