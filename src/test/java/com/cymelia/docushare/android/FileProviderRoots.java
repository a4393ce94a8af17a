package com.cymelia.docushare.android;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the roots it resolved per authority for the life of the process; each
 * Robolectric test has its own data dir, so a test drops the roots of the tests before it.
 */
public final class FileProviderRoots {

	private FileProviderRoots() {
	}

	public static void forget() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		synchronized (cache.get(null)) {
			((Map<?, ?>) cache.get(null)).clear();
		}
	}
}
