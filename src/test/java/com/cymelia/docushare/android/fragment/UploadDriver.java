package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.service.UploadService;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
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
public final class UploadDriver {

	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	private UploadDriver() {
	}

	/** Launches the app (tutorial already seen) with an account on the stand-in, and opens it. */
	public static FilesFragment openAccount(String accountId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each test has a data directory of its own, and FileProvider keeps the roots of the first.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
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
	public static void click(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		int position = names(files).indexOf(name);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Opens a folder and waits until it is shown. */
	public static void openFolder(FilesFragment files, String name, String child) {
		click(files, name);
		waitFor(() -> names(files).contains(child));
	}

	/** The names shown by the list: documents, folders and pending uploads. */
	public static List<String> names(FilesFragment files) {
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

	/** The row the list shows for the name, as its adapter makes it. */
	public static View row(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		int position = names(files).indexOf(name);
		assertTrue("not shown: " + name, position >= 0);
		return list.getAdapter().getView(position, null, list);
	}

	/** The server object the list shows under the name, null while it is a pending upload or absent. */
	public static CmisObject shown(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ItemModel model = (ItemModel) list.getAdapter().getItem(i);
			if (model.item1 != null && model.item1.getName().equals(name)) {
				return model.item1;
			}
		}
		return null;
	}

	/** Upload menu, "other applications", and the picker answers with the files (several: as ClipData). */
	public static void pickForUpload(FilesFragment files, Uri... uris) {
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.upload);
		choose(activity, ChooseFileSourceFragment.class, 0);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		Intent answer = new Intent();
		if (uris.length == 1) {
			answer.setData(uris[0]);
		} else {
			ClipData clip = ClipData.newRawUri("", uris[0]);
			for (int i = 1; i < uris.length; i++) {
				clip.addItem(new ClipData.Item(uris[i]));
			}
			answer.setClipData(clip);
		}
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, answer);
		idle();
	}

	/** Picks one file, accepts the properties dialog as it comes and lets the service run. */
	public static UploadService uploadOne(FilesFragment files, Uri uri) {
		pickForUpload(files, uri);
		acceptProperties(files);
		return runStartedService(UploadService.class);
	}

	/** Accepts the upload properties dialog, once it shows, as it comes. */
	public static void acceptProperties(FilesFragment files) {
		waitFor(() -> find(files.getActivity(), UploadDocumentPropertiesDialogFragment.class) != null);
		find(files.getActivity(), UploadDocumentPropertiesDialogFragment.class).getView().findViewById(R.id.btn_positive)
				.performClick();
		idle();
	}

	/** The counter of the drawer's failed uploads row, null while the row is hidden. */
	public static String drawerCounter(FragmentActivity activity) {
		ListView drawer = activity.findViewById(R.id.drawer_menu);
		View failedRow = drawer.getAdapter().getView(9, null, drawer);
		return failedRow.getVisibility() == View.VISIBLE ? ((TextView) failedRow.findViewById(R.id.counter)).getText().toString() : null;
	}

	/** Picks the row of the chooser dialog that is showing. */
	public static void choose(FragmentActivity activity, Class<? extends Fragment> chooser, int row) {
		Fragment dialog = find(activity, chooser);
		ListView list = dialog.getView().findViewById(android.R.id.list);
		list.performItemClick(null, row, row);
		idle();
	}

	public static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** The first fragment of the class, in the activity or nested in its fragments. */
	public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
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

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and background tasks run until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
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
	public static CmisObject onServer(String path) throws Exception {
		return otherUser().getObjectByPath(path);
	}

	/** The text content of the document at the path, as the stand-in holds it now. */
	public static String content(String path) throws Exception {
		try (InputStream in = ((Document) onServer(path)).getContentStream().getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A session of its own on the stand-in, as another user of the server has. */
	public static Session otherUser() throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		parameters.put(SessionParameter.ATOMPUB_URL,
				"http://127.0.0.1:" + StandInServer.get().getPort() + "/docushare/ds_mobile_connector/atom");
		parameters.put(SessionParameter.USER, "DocuShare/demo_user");
		parameters.put(SessionParameter.PASSWORD, PASSWORD);
		return SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
	}

	/** Plays the system's part for a service the app started: the next start of that class is run. */
	public static <T extends Service> T runStartedService(Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (intent.getComponent().getClassName().equals(type.getName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		Intent intent = started[0];
		T service = Robolectric.buildService(type, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}
}
