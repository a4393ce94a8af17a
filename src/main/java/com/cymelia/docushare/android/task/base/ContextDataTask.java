package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.google.common.base.Preconditions;

/**
 * Data task that has a Context to work with.
 */
public abstract class ContextDataTask<Params, Progress, Data> extends DataTask<Params, Progress, Data> {
    
    private final Context context;
    
    
    public ContextDataTask(Context context) {
        super();
        // Only the application context is kept, so a task that outlives its screen does not hold
        // on to an activity.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
    }
    
    
    protected Context getContext() {
        return context;
    }
}
