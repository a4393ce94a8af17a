/*
 * Persists Download records as JSON in the "DownloadDao" preferences file, keyed by integer id,
 * and issues new ids from a counter kept in a separate preferences file. Callers take an id from
 * assignId before putting the download.
 */
package com.cymelia.docushare.android.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Range;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.dao.base.BaseIntegerIdDao;

/**
 * Stores downloads in shared preferences using its IDs as a key.
 * Also assigns downloads its IDs.
 *
 */
public class DownloadDao extends BaseIntegerIdDao<Download> {
    private static final String ID_PREFS_NAME = "download_for_offline_id_prefs";
    private static final String ID_PREFS_KEY_ID = "id";
    private static final Range<Integer> ID_RANGE = Range.closed(300000, 399999);

    private SharedPreferences idPrefs;

    public DownloadDao(final Context context) {
        super(context, DownloadDao.class, Download.class);
        idPrefs = context.getSharedPreferences(ID_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected int getIntId(final Download download) {
        return download.id;
    }

    public int assignId() {
        int currentId = idPrefs.getInt(ID_PREFS_KEY_ID, -1);
        // The stored value is the last id issued, and -1 means none yet, so the first call returns
        // 300000.
        currentId = (currentId == -1) ? ID_RANGE.lowerEndpoint() : (currentId + 1);

        // After 399998 is issued, the next candidate is 399999, which resets to 300000.
        if (currentId >= ID_RANGE.upperEndpoint()) {
            currentId = ID_RANGE.lowerEndpoint();
        }

        // commit writes synchronously, so the counter is saved before the id is handed out.
        idPrefs.edit().putInt(ID_PREFS_KEY_ID, currentId).commit();

        return currentId;
    }
}
