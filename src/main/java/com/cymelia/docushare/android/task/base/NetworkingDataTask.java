/*
 * Runs the same network precheck as API2NetworkingDataTask, but for ContextDataTask subclasses,
 * and raises DocuShareException with NO_NETWORK instead.
 */
package com.cymelia.docushare.android.task.base;

import android.content.Context;

import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.task.model.Result;

public abstract class NetworkingDataTask<Params, Progress, Data> extends ContextDataTask<Params, Progress, Data> {
    
    public NetworkingDataTask(Context context) {
        super(context);
    }
    
    
    @Override
    protected Result<Data> produceResult(Params... params) throws Exception {
        // The check runs first, so produceData is not reached when no network is connected.
        ensureNetworkAvailability();
        return super.produceResult(params);
    }
    
    
    protected void ensureNetworkAvailability() throws DocuShareException {
        if (!NetworkHelper.isAnyNetworkConnected(getContext())) {
            throw new DocuShareException(ErrorType.NO_NETWORK);
        }
    }
}
