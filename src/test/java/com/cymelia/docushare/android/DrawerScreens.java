package com.cymelia.docushare.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a returning user (tutorial seen) and opens a drawer item; finds the views a
 * user taps on the screens it shows.
 */
public final class DrawerScreens {

	private DrawerScreens() {
	}

	public static MainActivity open(int drawerPosition) {
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
		Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		click((ListView) activity.findViewById(R.id.drawer_menu), drawerPosition);
		return activity;
	}

	/** Taps the row at the position, as a user does. */
	public static void click(AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The position of the row that shows the text, or -1. */
	public static int row(AbsListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return i;
			}
		}
		return -1;
	}

	/** The first list under the view. */
	public static AbsListView list(View view) {
		if (view instanceof AbsListView) {
			return (AbsListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AbsListView list = list(((ViewGroup) view).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The dialog shown in the fragment manager of the fragment (or of its host when null). */
	public static DialogFragment dialog(Fragment fragment) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
			if (child instanceof DialogFragment) {
				return (DialogFragment) child;
			}
		}
		return null;
	}

	public static void tap(DialogFragment dialog, int buttonId) {
		View button = dialog.getDialog().findViewById(buttonId);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
