/*
 * Checks that a fresh app has five accounts, that an uncaught exception on another thread leaves
 * its text in ApplicationPreferences, and that calling onCreate again clears that text without
 * seeding the accounts again.
 */
package com.cymelia.docushare.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DocuShareAppTest {

	@Test
	public void accountsAreSeededOnceAndACrashKeepsItsTextUntilTheNextStart() throws Exception {
		DocuShareApp app = (DocuShareApp) RuntimeEnvironment.getApplication();
		AccountDao accounts = new AccountDao(app);
		assertEquals(5, accounts.size());
		// Deleting every account, by a copy of the keys, lets the later count show whether
		// onCreate seeds them again.
		accounts.del(new ArrayList<>(accounts.keySet()));

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// join returns after the thread ends, and the uncaught-exception handler runs before that,
		// so its text is stored by the next line.
		crashing.join();
		String text = new ApplicationPreferences(app).getLastErrorString();
		assertTrue(text, text.startsWith("java.lang.IllegalStateException: boom"));

		// The next start.
		app.onCreate();
		assertEquals(0, new AccountDao(app).size());
		assertNull(new ApplicationPreferences(app).getLastErrorString());
	}
}
