/*
 * Adds a network check in front of a data task. produceResult throws API2DocuShareException with
 * NO_NETWORK when no network is connected, before the parent DataTask calls produceData.
 * ResultTask then turns that exception into a failed Result.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.error.API2DocuShareException;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.task.model.Result;

public abstract class API2NetworkingDataTask<Params, Progress, TaskData> extends DataTask<Params, Progress, TaskData> {
    
    protected final Context context;
    
    
    public API2NetworkingDataTask(Context context) {
        super();
        // A null context fails at once in checkNotNull. Only the application context is kept, so a
        // task that outlives the screen that started it does not hold that screen's context.
        this.context = Preconditions.checkNotNull(context).getApplicationContext();
    }
    
    
    @Override
    protected Result<TaskData> produceResult(Params... params) throws Exception {
        ensureNetworkAvailability();
        return super.produceResult(params);
    }
    
    
    protected void ensureNetworkAvailability() throws API2DocuShareException {
        if (!NetworkHelper.isAnyNetworkConnected(context)) {
            throw new API2DocuShareException(API2ErrorType.NO_NETWORK);
        }
    }
}
