package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Seeds the document server stand-in through OpenCMIS and drives the app from its launcher to the
 * files screen of an account that points at the stand-in.
 */
public final class FilesScreen {

	final MainActivity activity;
	final String accountName;

	private FilesScreen(MainActivity activity, String accountName) {
		this.activity = activity;
		this.accountName = accountName;
	}

	/** A session of the test's own, to seed the server and read it back. */
	public static Session cmis() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		parameters.put(SessionParameter.ATOMPUB_URL,
				"http://127.0.0.1:" + StandInServer.get().getPort() + "/docushare/ds_mobile_connector/atom");
		parameters.put(SessionParameter.USER, "DocuShare/demo_user");
		parameters.put(SessionParameter.PASSWORD, "PASSWORD_PLACEHOLDER");
		parameters.put(SessionParameter.REPOSITORY_ID, "docushare");
		Session session = SessionFactoryImpl.newInstance().createSession(parameters);
		session.getDefaultContext().setCacheEnabled(false);
		return session;
	}

	public static Folder folder(Folder parent, String name) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		properties.put(PropertyIds.NAME, name);
		return parent.createFolder(properties);
	}

	static Document document(Folder parent, String name, String mimeType, byte[] content, Map<String, Object> extra) {
		Map<String, Object> properties = new HashMap<>(extra);
		properties.putIfAbsent(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		return parent.createDocument(properties, new ContentStreamImpl(name, BigInteger.valueOf(content.length), mimeType,
				new ByteArrayInputStream(content)), VersioningState.MAJOR);
	}

	public static Document text(Folder parent, String name, String text) {
		return document(parent, name, "text/plain", text.getBytes(StandardCharsets.UTF_8), new HashMap<String, Object>());
	}

	/** Starts the app at its launcher, opens the account and waits for its top folder. */
	static FilesScreen open(String accountId) throws Exception {
		Account account = StandInServer.account(accountId, "PASSWORD_PLACEHOLDER");
		new AccountDao(RuntimeEnvironment.getApplication()).put(account);
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = Shadows.shadowOf(start).getNextStartedActivity();
		FilesScreen screen = new FilesScreen(Robolectric.buildActivity(MainActivity.class, main).setup().get(),
				account.description);
		AbsListView accounts = screen.activity.findViewById(android.R.id.list);
		UiWait.until("account row", () -> screen.find(accounts, account.description) != null);
		screen.find(accounts, account.description).performClick();
		screen.waitFolder(account.description);
		return screen;
	}

	FilesFragment fragment() {
		return (FilesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	boolean busy() {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BaseTaskFragment) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the running tasks to end. */
	void settle() {
		UiWait.until("tasks to end", () -> !busy());
	}

	/** Waits until the breadcrumb ends at the folder and no task runs. */
	void waitFolder(String name) {
		UiWait.until("folder " + name, () -> fragment() != null && fragment().getView() != null && !busy()
				&& breadcrumb().get(breadcrumb().size() - 1).equals(name));
	}

	List<String> breadcrumb() {
		ViewGroup navigation = activity.getActionBar().getCustomView().findViewById(R.id.navigation);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < navigation.getChildCount(); i += 2) {
			names.add(((TextView) navigation.getChildAt(i)).getText().toString());
		}
		return names;
	}

	void clickBreadcrumb(String name) {
		ViewGroup navigation = activity.getActionBar().getCustomView().findViewById(R.id.navigation);
		find(navigation, name).performClick();
	}

	AbsListView list() {
		return fragment().getView().findViewById(R.id.abs_list_container).findViewById(android.R.id.list);
	}

	/** The rows as the list draws them. */
	List<View> rows() {
		AbsListView list = list();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (View row : rows()) {
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	View row(String name) {
		return rows().get(names().indexOf(name));
	}

	void click(String name) {
		int position = names().indexOf(name);
		list().performItemClick(row(name), position, list().getAdapter().getItemId(position));
	}

	/** The view under root whose text is exactly the given one. */
	View find(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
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
		List<Fragment> fragments = new ArrayList<>(fragment().getChildFragmentManager().getFragments());
		fragments.addAll(activity.getSupportFragmentManager().getFragments());
		for (Fragment fragment : fragments) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The form row of a dialog whose label reads the given text. */
	static TableRow property(DialogFragment dialog, String label) {
		TableLayout table = dialog.getDialog().findViewById(R.id.root);
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView text = table.getChildAt(i).findViewById(R.id.label);
			if (text != null && label.contentEquals(text.getText())) {
				return (TableRow) table.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + label);
	}
}
