package com.cymelia.docushare.android;

import android.support.v4.content.FileProvider;

import com.cymelia.docushare.android.helpers.FileCache;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider's resolved roots and the FileCache singleton live as long as the process; each
 * Robolectric test has its own data dirs, so a test drops those of the tests before it.
 */
public final class ProcessSingletons {

	private ProcessSingletons() {
	}

	public static void forget() throws Exception {
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		synchronized (roots.get(null)) {
			((Map<?, ?>) roots.get(null)).clear();
		}
		Field cache = FileCache.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
	}
}
