/*
 * Holds the data for a new-version upload without running any task. put and getKeysPrefix share
 * the class's simple name as key prefix, so values written with put are read back under the same
 * keys by the base class.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;

public abstract class PreUploadNewVersionState extends BaseTasklessDataState<PreUploadNewVersionData> {

    private static final String TAG = PreUploadNewVersionState.class.getSimpleName();

    public static Bundle put(@NonNull Bundle bundle, PreUploadNewVersionData data) {
        return putData(bundle, data, TAG);
    }

    public PreUploadNewVersionState(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    protected String getKeysPrefix() {
        return TAG;
    }
}
