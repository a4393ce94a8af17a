/*
 * Holds a MultipleUploadTaskParam without running any task. put and getKeysPrefix both use the
 * class's simple name as the key prefix, so data written by put is found again under the same
 * keys.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

public abstract class PreMultipleUploadState extends BaseTasklessDataState<MultipleUploadTaskParam> {

    private static final String TAG = PreMultipleUploadState.class.getSimpleName();

    public static Bundle put(@NonNull Bundle bundle, MultipleUploadTaskParam data) {
        return putData(bundle, data, TAG);
    }

    public PreMultipleUploadState(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    protected String getKeysPrefix() {
        return TAG;
    }
}
