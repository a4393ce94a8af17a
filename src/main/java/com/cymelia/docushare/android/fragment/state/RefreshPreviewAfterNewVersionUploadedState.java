/*
 * Holds the details of an uploaded new version without running any task. put and getKeysPrefix
 * both use the class's simple name as key prefix, so the data written by put is found again by the
 * base class under those keys.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.state.base.BaseTasklessDataState;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;

public abstract class RefreshPreviewAfterNewVersionUploadedState extends BaseTasklessDataState<NewVersionUpload> {

    private final static String TAG = RefreshPreviewAfterNewVersionUploadedState.class.getSimpleName();

    public static Bundle put(@NonNull Bundle bundle, NewVersionUpload data) {
        return putData(bundle, data, TAG);
    }

    public RefreshPreviewAfterNewVersionUploadedState(@NonNull Fragment fragment) {
        super(fragment);
    }

    @Override
    protected String getKeysPrefix() {
        return TAG;
    }

}
