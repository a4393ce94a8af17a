package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-thread handler Hub keeps for campaign display work; pending work can be dropped with
 * removeCallbacksAndMessages(null).
 */
public class CancellableHandler extends Handler {

    public CancellableHandler() {
        super(Looper.getMainLooper());
    }
}
