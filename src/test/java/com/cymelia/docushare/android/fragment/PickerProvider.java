package com.cymelia.docushare.android.fragment;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays another app's document provider, the one a file picker answers with: each file has a
 * display name, a size, an optional MIME type and its bytes.
 */
public class PickerProvider extends ContentProvider {

	/** While set, opening a file waits for it, so a test can act while an upload is running. */
	public static volatile CountDownLatch gate;
	/** Released each time an open starts waiting at the gate. */
	public static final Semaphore waiting = new Semaphore(0);

	static final String AUTHORITY = "test.picker";

	private static final Map<String, String> TYPES = new HashMap<>();

	/** Registers the provider and offers a file through it; the type may be null. */
	public static Uri offer(String name, byte[] content, String type) throws IOException {
		Robolectric.setupContentProvider(PickerProvider.class, AUTHORITY);
		try (FileOutputStream out = new FileOutputStream(file(name))) {
			out.write(content);
		}
		TYPES.put(name, type);
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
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
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] row = new Object[columns.length];
		for (int i = 0; i < columns.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				row[i] = name;
			} else if (OpenableColumns.SIZE.equals(columns[i])) {
				row[i] = file(name).length();
			} else if ("mime_type".equals(columns[i])) {
				row[i] = TYPES.get(name);
			}
		}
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
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
