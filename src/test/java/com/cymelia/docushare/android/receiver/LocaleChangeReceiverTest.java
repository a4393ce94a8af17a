/*
 * Logs in, stores the login data on the application, and loads the root folder so that the session
 * caches it. It then broadcasts a locale change and polls until that cache entry is gone, failing
 * after 20 seconds.
 */
package com.cymelia.docushare.android.receiver;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeReceiverTest {

	@Test
	public void localeChangeClearsTheCachedSession() throws Exception {
		DocuShareApp app = (DocuShareApp) RuntimeEnvironment.getApplication();
		app.loginTaskData = new LoginTask(app)
				.execute(new LoginTaskParam(StandInServer.account("locale", "PASSWORD_PLACEHOLDER"), app)).get().data;
		Session session = app.loginTaskData.session;
		String rootId = session.getRootFolder().getId();
		// Cache entries are keyed by object id and by the operation context's cache key, so the
		// same key is needed to look the root folder up.
		String cacheKey = session.getDefaultContext().getCacheKey();
		assertTrue(((SessionImpl) session).getCache().containsId(rootId, cacheKey));

		app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// Polls every 50 ms for up to 20 s; each pass idles the main looper so the receiver and
		// any work it posts can run.
		for (long end = System.currentTimeMillis() + 20000; ((SessionImpl) session).getCache().containsId(rootId, cacheKey); Thread.sleep(50)) {
			assertTrue("cache not cleared", System.currentTimeMillis() < end);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
