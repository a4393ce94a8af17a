/*
 * A DialogFragment base that logs its lifecycle callbacks under the subclass's simple name and
 * widens its dialog window on each start.
 */
package com.cymelia.docushare.android.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

/**
 * A DialogFragment that sets its dialog to 90% of the display width in {@link #onStart()}.
 */
public abstract class WideDialogFragment extends DialogFragment {

    /**
     * getClass() gives the runtime subclass, so each dialog logs under its own name.
     */
    private final String logTag = getClass().getSimpleName();

    @Override
    public void onAttach(Activity activity) {
        Log.d(logTag, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(logTag, "onStart");
        super.onStart();

        // The width is 90% of the screen, truncated by the int cast. For example, 1080 pixels
        // gives 972.0 and then 972. The height wraps the content.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        double dialogWidth = (double) displayMetrics.widthPixels * 0.9d;
        getDialog().getWindow().setLayout((int) dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onStop() {
        Log.d(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
    }
}
