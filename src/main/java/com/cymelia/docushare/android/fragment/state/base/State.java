package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;

/**
 * One step of a {@link StateList}, following its fragment's lifecycle.
 */
public interface State {

    /**
     * Restores the state from the bundle; false drops the state from the list.
     */
    boolean onCreate(Bundle args);

    Bundle onSaveInstanceState(Bundle args);

    void onResume(Bundle args);

    void onPause(Bundle args);

    boolean isReady();

    /**
     * Starts producing the state's data.
     */
    void compute();
}
