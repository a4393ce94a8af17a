/*
 * Persists NewDocumentUpload records as JSON in the "NewDocumentUploadDao" preferences file, keyed
 * by integer id, and issues their ids from a counter in "upload_id_prefs". Its range, 100000 to
 * 199999, does not overlap the download or new version upload ranges.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores new document uploads in shared preferences using its IDs as a key.
 * Also assigns new document uploads its IDs.
 *
 */
public class NewDocumentUploadDao extends BaseIntegerIdDao<NewDocumentUpload> {
    private static final String ID_PREFS_NAME = "upload_id_prefs";
    private static final String ID_PREFS_KEY_ID = "id";

    private static final Range<Integer> ID_RANGE = Range.closed(100000, 199999);

    private SharedPreferences idPrefs;

    public NewDocumentUploadDao(final Context context) {
        super(context, NewDocumentUploadDao.class, NewDocumentUpload.class);
        idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected int getIntId(final NewDocumentUpload newDocumentUpload) {
        return newDocumentUpload.id;
    }

    public int assignId() {
        int currentId = idPrefs.getInt(ID_PREFS_KEY_ID, -1);
        // With no stored id the first call yields 100000, and later calls return the last stored
        // id plus one.
        currentId = (currentId == -1) ? ID_RANGE.lowerEndpoint() : (currentId + 1);

        if (currentId >= ID_RANGE.upperEndpoint()) {
            currentId = ID_RANGE.lowerEndpoint();
        }

        // commit writes synchronously, so the counter is on disk before the id is returned.
        idPrefs.edit().putInt(ID_PREFS_KEY_ID, currentId).commit();

        return currentId;
    }
}
