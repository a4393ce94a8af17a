/*
 * Pairs an Account with an Android Context in two final fields, set once by the constructor and
 * read directly by the code that runs the login.
 */
package com.cymelia.docushare.android.task.param;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Account;

/**
 * The account to log in with.
 */
public class LoginTaskParam {
    
    public final Account account;
    
    public final Context context;
    
    
    public LoginTaskParam(Account account, Context context) {
        this.account = account;
        this.context = context;
    }
}
