package com.cymelia.docushare.android.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.widget.AbsListView;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.google.common.collect.Lists;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDocumentDaoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ImportedDocumentsDao dao = new ImportedDocumentsDao(app);

	/** As ImportDocumentTask builds it: the timestamp names the file. */
	private static ImportedDocument imported(long timestamp, String name) {
		return new ImportedDocument(String.valueOf(timestamp), String.valueOf(timestamp), name, "text/plain", timestamp,
				1L, null);
	}

	@Test
	public void documentsAreListedNewestFirst() {
		dao.put(Lists.newArrayList(imported(1000L, "first.txt"), imported(3000L, "third.txt"), imported(2000L, "second.txt")));

		MainActivity main = DrawerScreens.open(2);
		AbsListView list = DrawerScreens.list(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());
		assertEquals(0, DrawerScreens.row(list, "third.txt"));
		assertEquals(1, DrawerScreens.row(list, "second.txt"));
		assertEquals(2, DrawerScreens.row(list, "first.txt"));
	}

	@Test
	public void aDocumentIsReplacedAndRemovedByItsIdAlone() {
		dao.put(imported(1000L, "first.txt"));
		dao.put(imported(2000L, "second.txt"));
		dao.put(imported(1000L, "renamed.txt"));
		assertEquals(2, dao.size());
		assertEquals("renamed.txt", dao.get("1000").displayName);

		dao.del(imported(1000L, "any name"));
		assertNull(dao.get("1000"));
		assertEquals("second.txt", dao.get("2000").displayName);
		assertEquals(1, dao.size());
	}
}
