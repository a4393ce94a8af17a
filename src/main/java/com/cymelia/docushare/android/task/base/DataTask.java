/*
 * Lets subclasses return plain data: produceResult wraps whatever produceData returns in a
 * successful Result. Any exception from produceData propagates upward.
 */
package com.cymelia.docushare.android.task.base;

import com.cymelia.docushare.android.task.model.Result;

public abstract class DataTask<Params, Progress, Data> extends ResultTask<Params, Progress, Data> {
    
    @Override
    protected Result<Data> produceResult(Params... params) throws Exception {
        return Result.success(produceData(params));
    }
    
    
    abstract protected Data produceData(Params... params) throws Exception;
}
