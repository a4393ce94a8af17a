/*
 * Common base for the app's fragments: lifecycle logging, two reusable toasts, preferences, a
 * local broadcast manager, and helpers for the back stack and menu items. A date-format receiver
 * is registered in onCreate and unregistered in onDestroy. If the broadcast arrives while the
 * fragment is resumed, onDateFormatSettingChanged runs at once; otherwise a flag delays it to the
 * next onResume, so subclasses only override that hook. onSaveInstanceState calls persistState,
 * which subclasses can override.
 */
package com.cymelia.docushare.android.fragment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.helpers.Uris;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

public abstract class BaseFragment extends Fragment {
	private static final IntentFilter DATE_FORMAT_CHANGE_FILTER = new IntentFilter(
			ApplicationPreferences.ACTION_DATE_FORMAT_CHANGED);

	/**
	 * getClass gives the concrete subclass, so each fragment logs under its own name.
	 */
	private final String logTag = getClass().getSimpleName();
	private LocalBroadcastManager broadcastManager;
	private ApplicationPreferences prefs;
	private boolean handleDateFormatChange;
	/**
	 * One toast per duration, made once and reused by showToast with new text.
	 */
	protected Toast toastShort;
	protected Toast toastLong;

	private final BroadcastReceiver dateFormatChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(getClass().getSimpleName(), "onDateFormatChanged: useRelativeDates");
			// Only a flag is kept, so several broadcasts that come while paused lead to one call
			// on resume.
			if (isResumed()) {
				onDateFormatSettingChanged();
			} else {
				// deferred until onResume
				handleDateFormatChange = true;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		Log.d(logTag, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(logTag, "onCreate");
		super.onCreate(savedInstanceState);

		// Built with the application context, so the toasts hold no reference to the activity.
		toastShort = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
		toastLong = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_LONG);

		Context context = getActivity();
		prefs = new ApplicationPreferences(context.getApplicationContext());
		broadcastManager = LocalBroadcastManager.getInstance(context);
		// The receiver stays registered from onCreate to onDestroy, so it also gets broadcasts
		// while stopped, which is why the resumed check is needed.
		broadcastManager.registerReceiver(dateFormatChangeReceiver, DATE_FORMAT_CHANGE_FILTER);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (handleDateFormatChange) {
			// The flag is cleared before the hook runs, so the hook runs once per deferred change.
			handleDateFormatChange = false;
			onDateFormatSettingChanged();
		}
	}

	public void onDrawerClosed() {
		// stub
	}

	public void onDrawerOpened() {
		// stub
	}

	@Override
	public void onDestroy() {
		Log.d(logTag, "onDestroy");
		super.onDestroy();

		broadcastManager.unregisterReceiver(dateFormatChangeReceiver);
	}

	@Override
	public void onDetach() {
		Log.d(logTag, "onDetach");
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Log.d(logTag, "onSaveInstanceState");
		super.onSaveInstanceState(bundle);

		persistState();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		// Every activity result is passed to the pass-code check, so subclasses that override this
		// must call super.
		DocuShareApp.onActivityResultCheckPassCode(activity, requestCode, resultCode, data);
	}

	protected ApplicationPreferences getApplicationPreferences() {
		return prefs;
	}

	protected LocalBroadcastManager getLocalBroadcastManager() {
		return broadcastManager;
	}

	protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		broadcastManager.registerReceiver(receiver, filter);
	}

	protected void unregisterLocalReceiver(BroadcastReceiver receiver) {
		broadcastManager.unregisterReceiver(receiver);
	}

	protected boolean isBadFileUri(Uri exportUri, int resId) {
		Activity activity = getActivity();
		// A null Uri stops here before validation; on true, the toast has already been shown and
		// the caller only needs to stop.
		if (exportUri == null || !Uris.checkUriIsValid(activity, exportUri)) {
			showToast(resId);
			return true;
		}
		return false;
	}

	protected void showToast(CharSequence text) {
		toastShort.setText(text);
		toastShort.show();
	}

	protected void showToast(int res) {
		toastShort.setText(res);
		toastShort.show();
	}

	public boolean onBackPressed() {
		// Returns false when there is nothing on the back stack to pop.
		return getFragmentManager().popBackStackImmediate();
	}

	public boolean isDrawerClosed() {
		// Assumes the host activity is a MainActivity; any other host throws ClassCastException.
		return !((MainActivity) getActivity()).isDrawerOpened();
	}

	public Bundle persistState() {
		Log.d(getClass().getSimpleName(), "persistState");
		// By default returns the arguments bundle, which is null if no arguments were set.
		return getArguments();
	}

	public abstract String getBackStackTag();

	protected void onDateFormatSettingChanged() {
		// stub
	}

	protected void startFragmentInBackStack(BaseFragment fragment) {
		// Replaces main_content and records the entry under the fragment's back-stack tag, so it
		// can later be popped by that name.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.main_content, fragment)
				.addToBackStack(fragment.getBackStackTag()).commit();
	}

	protected void prepareMenuItem(Menu menu, int id) {
		prepareMenuItem(menu, id, isDrawerClosed());
	}

	protected void prepareMenuItem(Menu menu, int id, boolean value) {
		// The id must be in the menu, or findItem returns null and this throws.
		menu.findItem(id).setVisible(value);
	}

	protected boolean backToAccounts() {
		// Pops every entry down to and including the one tagged FilesFragment.TAG; it returns
		// false if no entry has that tag.
		return getFragmentManager().popBackStackImmediate(FilesFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

}
