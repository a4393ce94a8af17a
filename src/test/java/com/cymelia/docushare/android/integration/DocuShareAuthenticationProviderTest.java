/*
 * Checks how the authentication provider of a logged-in CMIS session chooses between a Cookie-DS
 * header and basic Authorization. Right after login it sends the cookie and no Authorization. A
 * Set-Cookie-DS response header replaces the cookie. Once the server rejects a stale cookie, the
 * provider drops the cookie and falls back to Authorization, and the next successful request gets
 * a fresh cookie.
 */
package com.cymelia.docushare.android.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.spi.AuthenticationProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocuShareAuthenticationProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sessionCookieStandsInForBasicAuthUntilTheServerAnswers419() throws Exception {
		Account account = StandInServer.account("cookie", "PASSWORD_PLACEHOLDER");
		// execute().get() blocks until the login task ends, so the session is ready when it is
		// read.
		Session session = new LoginTask(context).execute(new LoginTaskParam(account, context)).get().data.session;
		AuthenticationProvider auth = session.getBinding().getAuthenticationProvider();
		// Headers are asked for the same URL the session was built from, so the per-URL cookie
		// lookup hits the stored entry.
		String url = SessionHelper.getAccountBaseUrl(account) + account.serviceDocument;
		assertNotNull(auth.getHTTPHeaders(url).get("Cookie-DS"));
		assertNull(auth.getHTTPHeaders(url).get("Authorization"));

		// A cookie the server does not know, as after its session has expired, is answered with 419.
		Map<String, List<String>> stale = new HashMap<>();
		stale.put("Set-Cookie-DS", Collections.singletonList("DSSESSION=expired"));
		// Feeds the provider a response carrying an unknown session cookie, as if the server had
		// handed it out, so the next request sends it.
		auth.putResponseHeaders(url, 200, stale);
		assertEquals(Collections.singletonList("DSSESSION=expired"), auth.getHTTPHeaders(url).get("Cookie-DS"));
		// Clears the session's object cache; otherwise getRootFolder could be answered from the
		// cache without reaching the server.
		session.clear();
		try {
			session.getRootFolder();
			fail("a stale cookie was accepted");
		} catch (CmisBaseException expected) {
		}
		assertNull(auth.getHTTPHeaders(url).get("Cookie-DS"));
		assertNotNull(auth.getHTTPHeaders(url).get("Authorization"));

		// This request goes out with basic Authorization and succeeds, and the provider stores the
		// new cookie from its response.
		session.getRootFolder();
		assertNotNull(auth.getHTTPHeaders(url).get("Cookie-DS"));
	}
}
