/*
 * Robolectric test of the download cache. It fills the cache dir with two sparse files entered in
 * CachedDocumentsDao and one unregistered file, logs in with LoginTask, opens Readme.txt with
 * DocumentTask, and checks which files remain and that a second open returns the cached file
 * unchanged.
 */
package com.cymelia.docushare.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.cymelia.docushare.android.ProcessSingletons;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.DocumentTask;
import com.cymelia.docushare.android.task.LoginTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.RandomAccessFile;

import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The download cache keeps opened documents up to 500 MiB, evicting the least recently stored. */
@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	/**
	 * 1 << 20 = 1048576 bytes.
	 */
	private static final long MIB = 1 << 20;

	private final Application app = RuntimeEnvironment.getApplication();
	private final CachedDocumentsDao cachedDocuments = new CachedDocumentsDao(app);

	@Before
	public void cacheOfThisTestsApp() throws Exception {
		ProcessSingletons.forget();
		// Gives the data directory 100000 total and 50000 free and available blocks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
	}

	private File cached(String name, long size, long modified) throws Exception {
		File file = new File(app.getCacheDir(), name);
		// setLength makes a file of the full size without writing its bytes.
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			sparse.setLength(size);
		}
		// The file time and the dao entry both carry the given time.
		file.setLastModified(modified);
		cachedDocuments.put(new CachedDocument(name, name, name, "text/plain", modified, size));
		return file;
	}

	@Test
	public void openingEvictsOldestCachedFilesUntilTheDocumentFitsThenServesItFromTheCache() throws Exception {
		new ApplicationPreferences(app).setUseDownloadCache(true);
		// 300 + 200 MiB already reach 500 MiB, so caching Readme.txt needs room; the entry at time
		// 1000000 is older and should go first.
		File oldest = cached("cached_content_oldest", 300 * MIB, 1000000L);
		File newer = cached("cached_content_newer", 200 * MIB, 2000000L);
		File other = new File(app.getCacheDir(), "other");
		// Not entered in the dao, so eviction is expected to leave it alone.
		Files.write(new byte[10], other);

		// get() blocks until the login task is done and yields its session.
		Session session = new LoginTask(app).execute(
				new LoginTaskParam(StandInServer.account("cache", "PASSWORD_PLACEHOLDER"), app)).get().data.session;
		String readme = session.getObjectByPath("/Welcome/Readme.txt").getId();
		File content = new File(new DocumentTask(session, app, "cache").execute(readme).get().data.localContentPath);

		assertFalse(oldest.exists());
		assertNull(cachedDocuments.get(oldest.getName()));
		assertTrue(newer.exists());
		assertTrue(other.exists());
		assertTrue(content.getName().startsWith("cached_content_"));
		assertEquals("Readme.txt", cachedDocuments.get(content.getName()).displayName);

		// Changes the cached copy, so an unchanged path and text on reopening show that the cache
		// served it rather than a new download.
		Files.asCharSink(content, Charsets.UTF_8).write("kept copy");
		File again = new File(new DocumentTask(session, app, "cache").execute(readme).get().data.localContentPath);
		assertEquals(content, again);
		assertEquals("kept copy", Files.asCharSource(again, Charsets.UTF_8).read());
	}
}
