package com.cymelia.docushare.android.helpers;

import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * Apache httpclient does not close connections automatically. Every stream
 * returned by the IO helper has a field holding a stream that is a
 * ConnectionReleaseTrigger, which needs to be aborted in order to close the
 * connection to the server. Without a call to this method apache httpclient
 * waits for the server to close the connection.
 */
public class CmisIOHelper {

	private static final String TAG = CmisIOHelper.class.getSimpleName();

	/**
	 * Walks the stream's class and then its superclasses, looking for fields declared as
	 * InputStream. If a field's value is null or not a ConnectionReleaseTrigger, or its abort or
	 * close fails, the error is logged and the search goes on. Returns false when no field works.
	 */
	public static boolean closeInputStreamViaReflection(final InputStream stream) {
		Class<?> subtype = stream.getClass();
		do {
			Field[] fields = subtype.getDeclaredFields();
			for (Field field : fields) {
				if (field.getType() == InputStream.class) {
					try {
						field.setAccessible(true);
						ConnectionReleaseTrigger trigger = (ConnectionReleaseTrigger) field.get(stream);
						trigger.abortConnection();
						Log.i(TAG, "connection aborted");
						stream.close();
						Log.i(TAG, "stream closed");
						return true;
					} catch (Exception e) {
						Log.e(TAG, "failed to get ConnectionReleaseTrigger", e);
					}
				}
			}
			subtype = subtype.getSuperclass();
		} while (null != subtype);
		return false;
	}
}
