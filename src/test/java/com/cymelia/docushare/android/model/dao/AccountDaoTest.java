/*
 * Stores an account through one AccountDao and reads it back through a separate instance, so the
 * values come from storage rather than from the object that wrote them. It then deletes the
 * account and checks that a third instance finds nothing under that id.
 */
package com.cymelia.docushare.android.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.model.bean.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {

	@Test
	public void storedAccountIsReadBackAndRemoved() throws Exception {
		new AccountDao(RuntimeEnvironment.getApplication()).put(StandInServer.account("kept", "secret"));

		AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());
		Account account = dao.get("kept");
		assertEquals("DocuShare", account.domain);
		assertEquals("secret", account.password);
		dao.del("kept");
		assertNull(new AccountDao(RuntimeEnvironment.getApplication()).get("kept"));
	}
}
