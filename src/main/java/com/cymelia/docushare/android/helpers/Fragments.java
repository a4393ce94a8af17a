package com.cymelia.docushare.android.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Preconditions;

/**
 * {@link Fragments} is an utility class for managing {@link Fragment}
 * lifecycle.
 */
public class Fragments {

	/**
	 * Static helpers only.
	 */
	private Fragments() {
	}

	/**
	 * Sets fragment's arguments. Checks whether fragment and provided bundle
	 * are not null. Returned value is fragment.
	 */
	public static <T extends Fragment> T setArguments(T f, Bundle args) {
		// Neither argument may be null. Arguments must be set before the fragment is added,
		// because the framework refuses them on an active fragment.
		Preconditions.checkNotNull(f).setArguments(Preconditions.checkNotNull(args));
		return f;
	}

	/**
	 * Sets fragment's arguments as well as shows this fragment.
	 * 
	 * 
	 * @see Fragments#setArguments(Fragment, android.os.Bundle)
	 * @see DialogFragment#show(android.support.v4.app.FragmentManager, String)
	 */
	public static void show(FragmentManager fm, DialogFragment f, String tag, Bundle args) {
		setArguments(f, args).show(fm, tag);
	}

	/**
	 * Shows fragment with empty arguments.
	 * 
	 * 
	 * @see Fragments#show(android.support.v4.app.FragmentManager, android.support.v4.app.DialogFragment, String, android.os.Bundle)
	 */
	public static void show(FragmentManager fm, DialogFragment f, String tag) {
		show(fm, f, tag, new Bundle());
	}

	/**
	 * Returns fragment attached to the activity.
	 * 
	 * @see FragmentManager#findFragmentByTag(String)
	 */

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T find(FragmentManager fm, String tag) {
		// Unchecked cast: a mismatched T fails with ClassCastException where the result is
		// assigned. Null when no fragment matches.
		return (T) fm.findFragmentByTag(tag);
	}

	/**
	 * Returns fragment attached to the activity.
	 * 
	 * @see FragmentManager#findFragmentById(int)
	 */

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T find(FragmentManager fm, int id) {
		return (T) fm.findFragmentById(id);
	}

	public static void remove(FragmentManager fm, Fragment f) {
		if (f != null) {
			// A null fragment is ignored, so removing by an absent tag does nothing. commit()
			// schedules the removal instead of running it at once.
			fm.beginTransaction().remove(f).commit();
		}
	}

	public static void remove(FragmentManager fm, String fragmentTag) {
		remove(fm, find(fm, fragmentTag));
	}
}
