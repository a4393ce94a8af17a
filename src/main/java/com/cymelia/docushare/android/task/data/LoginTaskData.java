package com.cymelia.docushare.android.task.data;

import org.apache.chemistry.opencmis.client.api.Session;

/**
 * The OpenCMIS session opened for an account. Without arguments both values are null, meaning
 * no login yet.
 */
public class LoginTaskData {
    
    public final String accountId;
    
    public final Session session;
    
    
    public LoginTaskData() {
        this(null, null);
    }
    
    
    public LoginTaskData(String accountId, Session session) {
        this.accountId = accountId;
        this.session = session;
    }
}
