package com.cymelia.docushare.android.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cymelia.docushare.android.fragment.base.BaseDocumentPickFragment;

/**
 * Screen that shows the pick fragment of a subclass. The fragment returns the picked documents'
 * Uris as this activity's result.
 */
public abstract class BaseDocumentPickActivity extends BaseActivity {
    /**
     * Boolean extra; true lets the user pick several documents at once.
     */
    public static final String KEY_MULTIPLE = "multiple";

    /**
     * The result comes back to the fragment's onActivityResult with the given request code.
     */
    protected static void start(Fragment fragment, Class<? extends BaseDocumentPickActivity> clazz, int requestCode,
            boolean multiple) {
        Intent starter = new Intent(fragment.getActivity(), clazz);
        starter.putExtra(KEY_MULTIPLE, multiple);
        fragment.startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the (retained) fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, getPickFragment())
                    .commit();
        }
    }

    protected abstract BaseDocumentPickFragment getPickFragment();
}
