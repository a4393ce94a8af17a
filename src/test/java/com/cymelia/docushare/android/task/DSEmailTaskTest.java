/*
 * Tests DSEmailTask, which emails a document link through the server for a stored account. logIn
 * stores an account and puts an availability item under its id, and send runs the task for
 * document "100" and waits for its result. The first test shows that each send hands its own login
 * cookie on to the email request: after one normal send, the shared HTTP client's cookie store is
 * replaced with one that drops every cookie. The second test shows that a wrong password ends as a
 * LOGIN error and sends no mail.
 */
package com.cymelia.docushare.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.server.DocuShareServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DSEmailTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachSendHandsItsLoginCookieToEmailFiles() throws Exception {
		DocuShareServer server = StandInServer.get();
		String accountId = logIn("PASSWORD_PLACEHOLDER");
		// Outbox counts are taken relative to this baseline because mails from other tests stay in
		// the shared server.
		int sent = server.getOutbox().size();
		assertTrue(send(accountId, "first").success);
		// from now on the HTTP client keeps no cookies of its own, so only the one the task hands
		// on from LOGIN is sent
		Field client = NetworkHelper.class.getDeclaredField("httpClient");
		client.setAccessible(true);
		DefaultHttpClient httpClient = (DefaultHttpClient) client.get(null);
		// addCookie does nothing, so the second send succeeds only if the task sets the login
		// cookie on the request itself.
		httpClient.setCookieStore(new BasicCookieStore() {
			@Override
			public synchronized void addCookie(Cookie cookie) {
			}
		});
		try {
			Result<DSEmailTaskData> result = send(accountId, "second");
			assertTrue(String.valueOf(result.error), result.success);
		} finally {
			// Restores a working cookie store even when the assertion fails, so later tests are
			// not left with a client that drops cookies.
			httpClient.setCookieStore(new BasicCookieStore());
		}
		assertEquals(sent + 2, server.getOutbox().size());
		// Index sent + 1 is the second mail of this test, after the first one at index sent.
		assertEquals("second", server.getOutbox().get(sent + 1).subject());
	}

	@Test
	public void rejectedLoginIsLoginError() throws Exception {
		int sent = StandInServer.get().getOutbox().size();
		Result<DSEmailTaskData> result = send(logIn("wrong"), "never");
		// The task's raw error is mapped through convertAPI2Error before its type is compared.
		assertEquals(API2ErrorType.LOGIN, ErrorHelper.convertAPI2Error(result.error, true).errorType);
		assertEquals(sent, StandInServer.get().getOutbox().size());
	}

	/** Stores an account of the stand-in as a login would leave it, and returns its id. */
	private String logIn(String password) throws Exception {
		// The account id includes the password, so the good and the bad account are stored
		// separately.
		Account account = StandInServer.account("email-" + password, password);
		new AccountDao(context).put(account);
		// A fresh availability item is put under the account id, as a login would leave it.
		DocuShareApp.dSPrintSendAvailabilityMap.put(account.id, new DSPrintEmailAvailabilityItem());
		return account.id;
	}

	private Result<DSEmailTaskData> send(String accountId, String subject) throws Exception {
		return new DSEmailTask(context, accountId).execute(new DSEmailTaskData(
				new ArrayList<>(Collections.singletonList("100")), "boss@example.com", subject, "", "link")).get();
	}
}
