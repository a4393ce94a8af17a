/*
 * Checks that an HTTPS account whose port field is empty gets a base URL of scheme and host only,
 * with no colon or port.
 */
package com.cymelia.docushare.android.integration;

import static org.junit.Assert.assertEquals;

import com.cymelia.docushare.android.model.bean.Account;

import org.junit.Test;

public class SessionHelperTest {

	@Test
	public void httpsAccountWithoutPortUsesTheSchemesDefault() {
		Account account = new Account();
		account.https = true;
		account.serverAddress = "docs.example.org";
		account.port = "";
		assertEquals("https://docs.example.org", SessionHelper.getAccountBaseUrl(account));
	}
}
