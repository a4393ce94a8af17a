/*
 * Tests SearchTask against folders seeded through AppSteps. Each test makes a new folder whose
 * name ends in System.nanoTime(), so results from earlier runs stay out. search runs the task on
 * that folder and fails the test on an unsuccessful result. The tests cover dropping quotes and
 * backslashes and escaping LIKE wildcards, retrying a query that the server refuses because it
 * asks for a content snippet, and stopping at 30 results while reporting that more exist.
 */
package com.cymelia.docushare.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cymelia.docushare.android.AppSteps;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.SearchTaskParam;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private SearchResultsData search(Session session, Folder folder, String terms, boolean fullText) throws Exception {
		Result<SearchResultsData> result = new SearchTask(session, context)
				.execute(new SearchTaskParam(folder.getId(), terms, fullText)).get();
		assertTrue(String.valueOf(result.error), result.success);
		return result.data;
	}

	private static List<String> names(SearchResultsData data) {
		List<String> names = new ArrayList<>();
		for (CmisObject item : data.items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void quotesAndBackslashesAreDroppedAndLikeWildcardsEscaped() throws Exception {
		Session session = AppSteps.seedSession();
		Folder folder = AppSteps.folder(session.getRootFolder(), "Escapes " + System.nanoTime());
		AppSteps.text(folder, "50%_off.txt", "Sale");
		AppSteps.text(folder, "50ab_off.txt", "Sale");
		AppSteps.text(folder, "Kelly.txt", "Ned OBrien and Kelly");

		// Dropping ' and \ turns the terms into 50%_off; unescaped, % would match "ab" and _ would
		// match "_", so 50ab_off.txt would also be found, and only escaping leaves 50%_off.txt
		// alone.
		assertEquals(List.of("50%_off.txt"), names(search(session, folder, "50%_o'f\\f", false)));
		// The Java literal holds a single backslash; dropping it and the quote leaves OBrien,
		// which the full-text search finds in Kelly.txt's content.
		assertEquals(List.of("Kelly.txt"), names(search(session, folder, "O'B\\rien", true)));
	}

	@Test
	public void refusedSnippetIsRetriedWithoutIt() throws Exception {
		Session real = AppSteps.seedSession();
		Folder folder = AppSteps.folder(real.getRootFolder(), "Old server " + System.nanoTime());
		AppSteps.text(folder, "Plain.txt", "Nothing but plain words");
		List<String> filters = new ArrayList<>();
		// A server that does not know ds:contentSnippet refuses the query that asks for it.
		Session session = (Session) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> {
					if (method.getName().equals("queryObjects")) {
						String filter = ((OperationContext) args[3]).getFilterString();
						filters.add(filter);
						if (filter.contains("ds:contentSnippet")) {
							throw new CmisInvalidArgumentException("Unknown property ds:contentSnippet$STRING");
						}
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflective wrapper so SearchTask sees the original CMIS
						// exception, as it would from a real session.
						throw e.getCause();
					}
				});

		SearchResultsData data = search(session, folder, "plain", true);

		assertEquals(List.of("Plain.txt"), names(data));
		// The result came from the retry without the snippet, so the property is absent.
		assertNull(data.items.get(0).getPropertyValue("ds:contentSnippet$STRING"));
		// Exactly two queries: the refused one and the retry.
		assertEquals(2, filters.size());
	}

	@Test
	public void resultsStopAtThirtyAndTellThatThereAreMore() throws Exception {
		Session session = AppSteps.seedSession();
		Folder folder = AppSteps.folder(session.getRootFolder(), "Many " + System.nanoTime());
		// 31 notes are created in reverse order, from Note 30 down to Note 00, so Note 00 coming
		// first shows the results are not in creation order.
		for (int i = 30; i >= 0; i--) {
			AppSteps.text(folder, String.format("Note %02d.txt", i), "Note");
		}

		SearchResultsData data = search(session, folder, "Note", false);

		// 31 notes match, 30 are returned, and hasMoreItems reports the one left over.
		assertEquals(30, data.items.size());
		assertTrue(data.hasMoreItems);
		assertEquals("Note 00.txt", data.items.get(0).getName());
	}
}
