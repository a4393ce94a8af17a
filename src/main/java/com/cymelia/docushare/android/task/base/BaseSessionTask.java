package com.cymelia.docushare.android.task.base;

import android.content.Context;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * Networking data task that works on the repository through the logged-in OpenCMIS session.
 */
public abstract class BaseSessionTask<Params, Progress, Data> extends NetworkingDataTask<Params, Progress, Data> {
    
    protected final Session session;
    
    
    public BaseSessionTask(Session session, Context context) {
        super(context);
        this.session = session;
    }
}
