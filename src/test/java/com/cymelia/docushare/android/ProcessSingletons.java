package com.cymelia.docushare.android;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.cymelia.docushare.android.helpers.FileCache;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider's resolved roots, the FileCache singleton and the local broadcast manager (with the
 * receivers of earlier tests' screens) live as long as the process; each Robolectric test has an
 * application and data dirs of its own, so a test drops those of the tests before it.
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
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}
}
