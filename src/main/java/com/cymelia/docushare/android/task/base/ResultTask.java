/*
 * Runs produceResult on the AsyncTask background thread and converts any thrown Exception into
 * Result.fail. Subclasses therefore report errors through the returned Result instead of throwing
 * out of doInBackground.
 */
package com.cymelia.docushare.android.task.base;

import android.os.AsyncTask;

import com.cymelia.docushare.android.task.model.Result;

public abstract class ResultTask<Params, Progress, Data> extends AsyncTask<Params, Progress, Result<Data>> {
    
    @Override
    protected Result<Data> doInBackground(Params... params) {
        try {
            return produceResult(params);
        } catch (Exception e) {
            return Result.fail(e);
        }
    }
    
    
    abstract protected Result<Data> produceResult(Params... params) throws Exception;
}
