package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as its user does for the upload jobs: from the launcher to an account's folder on
 * the document server stand-in, through menus and choosers, and waits for background work.
 */
final class UploadDriver {

	static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	private UploadDriver() {
	}

	/** Launches the app (tutorial already seen) with an account on the stand-in, and opens it. */
	static FilesFragment openAccount(String accountId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (File dir : new File[] {app.getFilesDir(), app.getCacheDir(), Environment.getDataDirectory()}) {
			ShadowStatFs.registerStats(dir, 100000, 50000, 50000);
		}
		new ApplicationPreferences(app).setTutorialShown(true);
		Account account = StandInServer.account(accountId, PASSWORD);
		account.description = accountId;
		new AccountDao(app).put(account);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = shadowOf(start).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		idle();
		ListView accounts = activity.findViewById(android.R.id.list);
		for (int i = 0; i < accounts.getAdapter().getCount(); i++) {
			if (((Account) accounts.getAdapter().getItem(i)).id.equals(accountId)) {
				accounts.getAdapter().getView(i, null, accounts).findViewById(R.id.name).performClick();
			}
		}
		idle();
		final FilesFragment files = find(activity, FilesFragment.class);
		waitFor(() -> names(files).contains("Welcome"));
		return files;
	}

	/** Clicks the named item of the list the fragment shows. */
	static void click(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		int position = names(files).indexOf(name);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Opens a folder and waits until it is shown. */
	static void openFolder(FilesFragment files, String name, String child) {
		click(files, name);
		waitFor(() -> names(files).contains(child));
	}

	/** The names shown by the list: documents, folders and pending uploads. */
	static List<String> names(FilesFragment files) {
		List<String> names = new ArrayList<>();
		if (files.getView() == null) {
			return names;
		}
		AbsListView list = files.getView().findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			ItemModel model = (ItemModel) list.getAdapter().getItem(i);
			names.add(model.item1 != null ? model.item1.getName() : model.item2.documentName);
		}
		return names;
	}

	/** The server object the list shows under the name, null while it is a pending upload or absent. */
	static CmisObject shown(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ItemModel model = (ItemModel) list.getAdapter().getItem(i);
			if (model.item1 != null && model.item1.getName().equals(name)) {
				return model.item1;
			}
		}
		return null;
	}

	/** Picks the row of the chooser dialog that is showing. */
	static void choose(FragmentActivity activity, Class<? extends Fragment> chooser, int row) {
		Fragment dialog = find(activity, chooser);
		ListView list = dialog.getView().findViewById(android.R.id.list);
		list.performItemClick(null, row, row);
		idle();
	}

	static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** The first fragment of the class, in the activity or nested in its fragments. */
	static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
		return find(activity.getSupportFragmentManager(), type);
	}

	private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
		for (Fragment fragment : fm.getFragments()) {
			if (fragment == null) {
				continue;
			}
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
			T child = find(fragment.getChildFragmentManager(), type);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and background tasks run until the condition holds (at most 20 s). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The object at the path, as the stand-in holds it now. */
	static CmisObject onServer(String path) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		parameters.put(SessionParameter.ATOMPUB_URL,
				"http://127.0.0.1:" + StandInServer.get().getPort() + "/docushare/ds_mobile_connector/atom");
		parameters.put(SessionParameter.USER, "DocuShare/demo_user");
		parameters.put(SessionParameter.PASSWORD, PASSWORD);
		Session session = SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
		return session.getObjectByPath(path);
	}

	/** Plays the system's part for a service the app started: the next start of that class is run. */
	static <T extends Service> T runStartedService(Class<T> type) {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertTrue("not started: " + type, intent != null);
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		T service = Robolectric.buildService(type, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}
}
