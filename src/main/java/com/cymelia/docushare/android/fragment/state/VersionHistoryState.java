/*
 * Loads a document's version history with a VersionHistoryTaskFragment built from the document id
 * and the path to root. Both values come from the Bundle given to onCreate, falling back to the
 * current fields, and are written back in onSaveInstanceState. The task reports through
 * onVersionHistoryTaskDataFinished. The listener is attached on resume and detached on pause so
 * callbacks reach only an active screen.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.VersionHistoryTaskFragment;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class VersionHistoryState extends RetryBackOnErrorDataState<VersionHistoryTaskData>
        implements VersionHistoryTaskFragment.VersionHistoryTaskDataListener {

    private static final String TAG = VersionHistoryState.class.getSimpleName();

    public static final String KEY_DOCUMENT_ID = VersionHistoryState.class.getSimpleName() + ".document_id";
    public static final String KEY_PATH_TO_ROOT = VersionHistoryState.class.getSimpleName() + ".path_to_root";

    /**
     * Either value may be null and is stored as given.
     */
    public static Bundle put(@NonNull Bundle bundle, String documentId, ArrayList<String> pathToRoot) {
        bundle.putString(KEY_DOCUMENT_ID, documentId);
        bundle.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
        return bundle;
    }

    private String documentId;
    private ArrayList<String> pathToRoot;


    public VersionHistoryState(@NonNull Fragment fragment) {
        super(fragment, TAG, R.string.error_title_reading_version_history);
    }

    @Override
    public void onVersionHistoryTaskDataFinished(@NonNull Result<VersionHistoryTaskData> versionHistoryTaskDataResult) {
        // The result is passed on unchanged and no field is updated. isReady is not overridden, so
        // readiness is left entirely to the base state.
        onTaskFinished(versionHistoryTaskDataResult, findVersionHistoryTaskFragment());
    }

    @Override
    public boolean onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A task fragment left from an earlier instance is cleaned before the fields are restored.
        clean(findVersionHistoryTaskFragment());
        documentId = firstNotNullOrNull(savedInstanceState.getString(KEY_DOCUMENT_ID), documentId);
        pathToRoot = firstNotNullOrNull(savedInstanceState.getStringArrayList(KEY_PATH_TO_ROOT), pathToRoot);
        return true;
    }

    @Override
    public Bundle onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        return put(outState, documentId, pathToRoot);
    }

    @Override
    public void onResume(@NonNull Bundle ready) {
        super.onResume(ready);
        setListener(this, findVersionHistoryTaskFragment());
    }

    @Override
    public void onPause(@NonNull Bundle ready) {
        super.onPause(ready);
        setListener(findVersionHistoryTaskFragment());
    }

    @Override
    public void compute() {
        // A task is added only when onPreCompute allows it and setListener returns null, so an
        // existing task fragment is reused. The document id and path are handed to the new task as
        // they stand.
        if (onPreCompute() && null == setListener(this, findVersionHistoryTaskFragment())) {
            addFragment(this, VersionHistoryTaskFragment.create(documentId, pathToRoot));
        }
    }

    private VersionHistoryTaskFragment findVersionHistoryTaskFragment() {
        return (VersionHistoryTaskFragment) findFragmentByTag(VersionHistoryTaskFragment.TAG);
    }
}
