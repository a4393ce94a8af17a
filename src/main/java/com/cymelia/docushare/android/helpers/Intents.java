package com.cymelia.docushare.android.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cymelia.docushare.android.R;

import java.util.ArrayList;

/**
 * Builds the intents that hand a document to other apps, and reads the results that other apps
 * send back. Every chooser grants read access to the content uris it carries; when no app can be
 * started, the given toast tells so.
 */
public class Intents {

	private static final String TAG = Intents.class.getSimpleName();

	/**
	 * Static helpers only.
	 */
	private Intents() {
	}

	/**
	 * Lets the user pick an app that opens (views) the uri.
	 */
	public static void createOpenInChooser(Activity activity, Uri uri, String mimeType, Toast toast) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		createOpenInChooser(activity, intent, toast);
	}

	/**
	 * Lets the user pick an app for the given intent.
	 */
	public static void createOpenInChooser(Activity activity, Intent intent, Toast toast) {
		try {
			activity.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
			toast.setText(R.string.no_corresponding_apps_found);
			toast.show();
		}
	}

	/**
	 * Lets the user pick an app that the uri is sent to.
	 */
	public static void createSendChooser(Activity activity, Uri uri, String mimeType, Toast toast) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		createOpenInChooser(activity, intent, toast);
	}

	/**
	 * Lets the user pick an app that all the uris are sent to. Their types may differ, so any type
	 * is announced.
	 */
	public static void createSendMultipleChooser(Activity activity, ArrayList<Uri> uris, Toast toast) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		createOpenInChooser(activity, intent, toast);
	}

	/**
	 * Extras sent by another app may hold classes this app cannot unparcel. Reading them then
	 * throws, so they are checked once here.
	 * 
	 * @return true if the intent has extras and they can be read.
	 */
	public static boolean areExtrasUsable(Intent intent) {
		try {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return false;
			}
			// size() unparcels the extras
			extras.size();
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, "Unusable extras", e);
			return false;
		}
	}

	/**
	 * @return the clip data of the intent, which pickers fill when several items were chosen; may
	 *         be null.
	 */
	public static ClipData getClipData(Intent intent) {
		return intent.getClipData();
	}
}
