package com.cymelia.docushare.android.fragment.state.base;

import android.os.Bundle;

/**
 * State that produces data and hands it to onReady.
 */
public interface DataState<Data> extends State {

    /**
     * Takes new arguments and computes again unless the state is already ready.
     */
    void change(Bundle args);

    void onReady(Data data);
}
