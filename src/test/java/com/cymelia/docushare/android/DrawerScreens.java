package com.cymelia.docushare.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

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

	/** Opens the stand-in server's account from the accounts screen, as a user does. */
	public static MainActivity openStandInAccount(Application app) throws Exception {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		new AccountDao(app).put(StandInServer.account("standin", "PASSWORD_PLACEHOLDER"));
		MainActivity main = open(0);
		AbsListView accounts = list(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());
		accounts.getAdapter().getView(row(accounts, "Stand-in standin"), null, accounts).findViewById(R.id.name)
				.performClick();
		return main;
	}

	/** Waits for the files screen to list the name, then taps it. */
	public static void openRow(final MainActivity main, final String name) throws Exception {
		WaitUntil.holds(name, () -> {
			Fragment files = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
			return files instanceof FilesFragment && files.getView() != null && row(list(files.getView()), name) >= 0;
		});
		AbsListView files = list(main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView());
		click(files, row(files, name));
	}

	/** Waits until the options menu offers the item. */
	public static void waitForMenuItem(final MainActivity main, final int itemId) throws Exception {
		WaitUntil.holds("menu item", () -> shadowOf(main).getOptionsMenu() != null
				&& shadowOf(main).getOptionsMenu().findItem(itemId).isVisible());
	}

	/** The last intent that started the service. */
	public static Intent startedService(Application app, Class<?> service) {
		Intent found = null;
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				found = intent;
			}
		}
		return found;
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

	/** The dialog shown through the fragment manager. */
	public static DialogFragment dialog(FragmentManager fragments) {
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment child : fragments.getFragments()) {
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
