package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.fragment.task.BaseTaskFragment;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Seeds the document server stand-in through OpenCMIS, and drives the files screen of an account on it. */
final class FilesScreen {

	final MainActivity activity;
	final String accountName;

	private FilesScreen(MainActivity activity, String accountName) {
		this.activity = activity;
		this.accountName = accountName;
	}

	/** A session of the test's own, to seed the server and read it back. */
	static Session cmis() throws Exception {
		Session session = SessionFactoryImpl.newInstance().createSession(new HashMap<>(Map.of(SessionParameter.BINDING_TYPE,
				"atompub", SessionParameter.ATOMPUB_URL, "http://127.0.0.1:" + StandInServer.get().getPort()
						+ "/docushare/ds_mobile_connector/atom", SessionParameter.USER, "DocuShare/demo_user",
				SessionParameter.PASSWORD, "PASSWORD_PLACEHOLDER", SessionParameter.REPOSITORY_ID, "docushare")));
		// The default context is shared by every session in the process: the test's gets its own.
		OperationContext uncached = session.createOperationContext();
		uncached.setCacheEnabled(false);
		session.setDefaultContext(uncached);
		return session;
	}

	static Folder folder(Folder parent, String name) {
		return parent.createFolder(Map.of(PropertyIds.OBJECT_TYPE_ID, "cmis:folder", PropertyIds.NAME, name));
	}

	static Document document(Folder parent, String name, String mimeType, byte[] content, Map<String, ?> extra) {
		Map<String, Object> properties = new HashMap<>(extra);
		properties.putIfAbsent(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		return parent.createDocument(properties, new ContentStreamImpl(name, BigInteger.valueOf(content.length), mimeType,
				new ByteArrayInputStream(content)), VersioningState.MAJOR);
	}

	static Document text(Folder parent, String name, String text) {
		return document(parent, name, "text/plain", text.getBytes(StandardCharsets.UTF_8), Map.of());
	}

	/** Starts the app at its launcher, opens the account and then the folder at its top. */
	static FilesScreen open(String accountId, String folder) throws Exception {
		Account account = StandInServer.account(accountId, "PASSWORD_PLACEHOLDER");
		new AccountDao(RuntimeEnvironment.getApplication()).put(account);
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
		Intent main = Shadows.shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		FilesScreen screen = new FilesScreen(Robolectric.buildActivity(MainActivity.class, main).setup().get(),
				account.description);
		UiWait.until("account row", () -> find(screen.activity.findViewById(android.R.id.list), account.description) != null);
		find(screen.activity.findViewById(android.R.id.list), account.description).performClick();
		screen.waitFolder(account.description);
		screen.click(folder);
		screen.waitFolder(folder);
		return screen;
	}

	FilesFragment fragment() {
		return (FilesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** Waits for the running tasks to end. */
	void settle() {
		UiWait.until("tasks to end", () -> activity.getSupportFragmentManager().getFragments().stream()
				.noneMatch(f -> f instanceof BaseTaskFragment));
	}

	/** Waits until the breadcrumb ends at the folder and no task runs. */
	void waitFolder(String name) {
		UiWait.until("folder " + name, () -> fragment() != null && fragment().getView() != null
				&& breadcrumb().get(breadcrumb().size() - 1).equals(name));
		settle();
	}

	ViewGroup navigation() {
		return activity.getActionBar().getCustomView().findViewById(R.id.navigation);
	}

	List<String> breadcrumb() {
		return IntStream.range(0, (navigation().getChildCount() + 1) / 2)
				.mapToObj(i -> ((TextView) navigation().getChildAt(2 * i)).getText().toString()).toList();
	}

	AbsListView list() {
		return fragment().getView().findViewById(R.id.abs_list_container).findViewById(android.R.id.list);
	}

	/** The rows as the list draws them. */
	List<View> rows() {
		return IntStream.range(0, list().getAdapter().getCount()).mapToObj(i -> list().getAdapter().getView(i, null, list()))
				.toList();
	}

	List<String> names() {
		return rows().stream().map(row -> ((TextView) row.findViewById(R.id.name)).getText().toString()).toList();
	}

	View row(String name) {
		return rows().get(names().indexOf(name));
	}

	void click(String name) {
		int position = names().indexOf(name);
		list().performItemClick(row(name), position, list().getAdapter().getItemId(position));
	}

	/** The view under root whose text is exactly the given one. */
	static View find(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for the open document and returns the page that its preview shows. */
	String preview() {
		settle();
		WebView webView = fragment().getView().findViewById(R.id.web_view);
		assertEquals(View.VISIBLE, webView.getVisibility());
		return Shadows.shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** The dialog of that class shown over the files screen, once no task runs. */
	<T extends DialogFragment> T dialog(Class<T> type) {
		settle();
		return Stream.concat(fragment().getChildFragmentManager().getFragments().stream(),
				activity.getSupportFragmentManager().getFragments().stream()).filter(type::isInstance).map(type::cast)
				.findFirst().get();
	}

	/** The form row of a dialog whose label reads the given text. */
	static View property(DialogFragment dialog, String label) {
		return (View) find(dialog.getDialog().findViewById(R.id.root), label).getParent();
	}
}
