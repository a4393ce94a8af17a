package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.ProcessSingletons;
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
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Runs the app as its user does for the upload jobs, from the launcher to the stand-in's folder
 * "Welcome", and plays the other parties: a file picker's provider, the system starting services,
 * another user of the server.
 */
public final class UploadDriver {

	private UploadDriver() {
	}

	/** Launches the app with an account on the stand-in, opens it and its folder "Welcome". */
	public static FilesFragment openWelcome(String accountId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ProcessSingletons.forget();
		for (File dir : new File[] {app.getFilesDir(), app.getCacheDir(), Environment.getDataDirectory()}) {
			ShadowStatFs.registerStats(dir, 100000, 50000, 50000);
		}
		new ApplicationPreferences(app).setTutorialShown(true);
		Account account = StandInServer.account(accountId, "PASSWORD_PLACEHOLDER");
		account.description = accountId;
		new AccountDao(app).put(account);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		idle();
		ListView accounts = activity.findViewById(android.R.id.list);
		for (int i = 0; i < accounts.getCount(); i++) {
			if (((Account) accounts.getItemAtPosition(i)).id.equals(accountId)) {
				accounts.getAdapter().getView(i, null, accounts).findViewById(R.id.name).performClick();
			}
		}
		idle();
		FilesFragment files = find(activity, FilesFragment.class);
		waitFor(() -> names(files).contains("Welcome"));
		click(files, "Welcome");
		waitFor(() -> names(files).contains("Readme.txt"));
		return files;
	}

	/** The names the list shows: documents, folders and pending uploads. */
	public static List<String> names(FilesFragment files) {
		List<String> names = new ArrayList<>();
		AbsListView list = files.getView() == null ? null : files.getView().findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			ItemModel model = (ItemModel) list.getItemAtPosition(i);
			names.add(model.item1 != null ? model.item1.getName() : model.item2.documentName);
		}
		return names;
	}

	/** The server object the list shows under the name, null while it is a pending upload or absent. */
	public static CmisObject shown(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			ItemModel model = (ItemModel) list.getItemAtPosition(i);
			if (model.item1 != null && model.item1.getName().equals(name)) {
				return model.item1;
			}
		}
		return null;
	}

	/** The row the list shows for the name, as its adapter makes it. */
	public static View row(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		return list.getAdapter().getView(names(files).indexOf(name), null, list);
	}

	public static void click(FilesFragment files, String name) {
		AbsListView list = files.getView().findViewById(android.R.id.list);
		int position = names(files).indexOf(name);
		list.performItemClick(null, position, position);
		idle();
	}

	/** Upload menu, "other applications", and the picker answers with the files (several: as ClipData). */
	public static void pickForUpload(FilesFragment files, Uri... uris) {
		FragmentActivity activity = files.getActivity();
		menu(activity, R.id.upload);
		choose(activity, ChooseFileSourceFragment.class, 0);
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
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
		idle();
	}

	/** Accepts the upload properties dialog, once it shows, as it comes. */
	public static void acceptProperties(FilesFragment files) {
		waitFor(() -> find(files.getActivity(), UploadDocumentPropertiesDialogFragment.class) != null);
		find(files.getActivity(), UploadDocumentPropertiesDialogFragment.class).getView().findViewById(R.id.btn_positive)
				.performClick();
		idle();
	}

	public static UploadService uploadOne(FilesFragment files, Uri uri) {
		pickForUpload(files, uri);
		acceptProperties(files);
		return runStartedService(UploadService.class);
	}

	/** Picks the row of the chooser dialog that is showing. */
	public static void choose(FragmentActivity activity, Class<? extends Fragment> chooser, int row) {
		ListView list = find(activity, chooser).getView().findViewById(android.R.id.list);
		list.performItemClick(null, row, row);
		idle();
	}

	public static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	/** The counter of the drawer's failed uploads row, null while the row is hidden. */
	public static String drawerCounter(FragmentActivity activity) {
		ListView drawer = activity.findViewById(R.id.drawer_menu);
		View failedRow = drawer.getAdapter().getView(9, null, drawer);
		return failedRow.getVisibility() == View.VISIBLE ? ((TextView) failedRow.findViewById(R.id.counter)).getText().toString() : null;
	}

	/** The first fragment of the class, in the activity or nested in its fragments. */
	public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
		return find(activity.getSupportFragmentManager(), type);
	}

	private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
		for (Fragment fragment : fm.getFragments()) {
			T found = type.isInstance(fragment) ? type.cast(fragment) : find(fragment.getChildFragmentManager(), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and background tasks run until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Plays the system's part for a service the app started: its next start is run. */
	public static <T extends Service> T runStartedService(Class<T> type) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			while ((started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (started[0].getComponent().getClassName().equals(type.getName())) {
					return true;
				}
			}
			return false;
		});
		T service = Robolectric.buildService(type, started[0]).create().get();
		service.onStartCommand(started[0], 0, 1);
		return service;
	}

	/** The object at the path, as another user of the stand-in finds it now. */
	public static CmisObject onServer(String path) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(SessionParameter.BINDING_TYPE, "atompub");
		parameters.put(SessionParameter.ATOMPUB_URL,
				"http://127.0.0.1:" + StandInServer.get().getPort() + "/docushare/ds_mobile_connector/atom");
		parameters.put(SessionParameter.USER, "DocuShare/demo_user");
		parameters.put(SessionParameter.PASSWORD, "PASSWORD_PLACEHOLDER");
		return SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession().getObjectByPath(path);
	}

	public static String content(String path) throws Exception {
		try (InputStream in = ((Document) onServer(path)).getContentStream().getStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Plays another app's document provider, the one a file picker answers with: each file has a
	 * display name, a size, an optional MIME type and its bytes.
	 */
	public static class Picker extends ContentProvider {

		private static final Map<String, String> TYPES = new HashMap<>();
		/** While set, opening a file waits for it, so that a test can act while an upload runs. */
		public static volatile CountDownLatch gate;
		/** Released each time an open starts waiting at the gate. */
		public static final Semaphore waiting = new Semaphore(0);

		/** Offers a file through the provider; the type may be null. */
		public static Uri offer(String name, byte[] content, String type) throws Exception {
			Robolectric.setupContentProvider(Picker.class, "test.picker");
			Files.write(file(name).toPath(), content);
			TYPES.put(name, type);
			return Uri.parse("content://test.picker/" + name);
		}

		private static File file(String name) {
			File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picker");
			dir.mkdirs();
			return new File(dir, name);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			String name = uri.getLastPathSegment();
			String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? name
						: columns[i].equals(OpenableColumns.SIZE) ? (Object) file(name).length()
						: columns[i].equals("mime_type") ? TYPES.get(name) : null;
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return TYPES.get(uri.getLastPathSegment());
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (gate != null) {
				waiting.release();
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new FileNotFoundException(e.toString());
				}
			}
			return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
