package com.cymelia.docushare.android.model.dao;

import android.content.Context;

import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.base.BaseDao;

/**
 * Stores accounts in shared preferences, using account's id as a key.
 *
 */
public class AccountDao extends BaseDao<Account> {
	/**
	 * Data goes to the preferences file named "AccountDao", with one JSON entry per account id.
	 */
	public AccountDao(Context context) {
		super(context, AccountDao.class, Account.class);
	}

	@Override
	protected String getId(Account account) {
		return account.id;
	}
}
