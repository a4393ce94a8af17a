/*
 * Test helpers that start the app past the tutorial, pick a drawer entry and work its screens:
 * finding list rows by exact text, waiting on UiWait conditions, tapping dialog buttons, running a
 * service the app started and reading a content uri. Views are found by a depth-first predicate
 * search. Each click is followed by idling the main looper, so the work it posts runs before the
 * caller checks the result.
 */
package com.cymelia.docushare.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.fragment.FilesFragment;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.io.ByteStreams;

import java.io.InputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app as a returning user (tutorial seen), opens a drawer item and taps what a user
 * taps on the screens it shows.
 */
public final class DrawerScreens {

	private DrawerScreens() {
	}

	public static MainActivity open(int drawerPosition) {
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
		// StartActivity only starts the next activity; its shadow hands back that intent, which
		// builds MainActivity with the same extras.
		Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		click((AbsListView) activity.findViewById(R.id.drawer_menu), drawerPosition);
		return activity;
	}

	/** Opens the stand-in server's account from the accounts screen. */
	public static MainActivity openStandInAccount(Application app) throws Exception {
		// Gives the data directory 100000 blocks with half of them free and available, so code
		// reading free space there gets figures.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		new AccountDao(app).put(StandInServer.account("standin", "PASSWORD_PLACEHOLDER"));
		MainActivity main = open(0);
		AbsListView accounts = contentList(main);
		// Clicks the name view in the matching row, the same tap AppSteps.openAccount uses to open
		// an account.
		accounts.getAdapter().getView(row(accounts, "Stand-in standin"), null, accounts).findViewById(R.id.name).performClick();
		return main;
	}

	/** Waits for the files screen to list the name, then taps it. */
	public static void openRow(final MainActivity main, final String name) throws Exception {
		// Each check guards the next: the files fragment must be in main_content, its view must
		// hold a list, then the name must be in it, because contentList gives null before the
		// fragment has a view.
		UiWait.until(name, () -> main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof FilesFragment
				&& contentList(main) != null && row(contentList(main), name) >= 0);
		click(contentList(main), row(contentList(main), name));
	}

	public static void waitForMenuItem(final MainActivity main, final int itemId) throws Exception {
		// getOptionsMenu is null until the menu is created, so it is checked before findItem.
		UiWait.until("menu item", () -> shadowOf(main).getOptionsMenu() != null
				&& shadowOf(main).getOptionsMenu().findItem(itemId).isVisible());
	}

	/** Runs the service with the last intent the app started it with. */
	public static void runStartedService(Application app, Class<? extends Service> service) {
		Intent found = null;
		// Drains every started-service intent queued on the application's shadow, keeping the last
		// one whose component is the service; intents for other services are consumed and dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			found = intent.getComponent().getClassName().equals(service.getName()) ? intent : found;
		}
		// Robolectric does not run started services itself, so the service is created and given
		// the intent here, with flags 0 and start id 1.
		Robolectric.buildService(service, found).create().startCommand(0, 1);
	}

	/** The list of the screen the drawer shows. */
	public static AbsListView contentList(MainActivity main) {
		// getView is null before the fragment's view is created, which gives null here instead of
		// a search.
		View content = main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
		return content == null ? null : list(content);
	}

	public static AbsListView list(View view) {
		// The predicate matches only an AbsListView, so the result is one or null.
		return (AbsListView) find(view, v -> v instanceof AbsListView);
	}

	public static void click(AbsListView list, int position) {
		// The position is also passed as the row id; idle runs what the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The position of the row that shows the text, or -1. */
	public static int row(AbsListView list, final String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A row matches when any TextView in it has exactly the text; each row is built by the
			// adapter with no convertView.
			if (find(list.getAdapter().getView(i, null, list),
					v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())) != null) {
				return i;
			}
		}
		return -1;
	}

	private static View find(View view, Predicate<View> wanted) {
		// Pre-order depth-first: the view before its children, children in index order, and the
		// first match wins.
		if (wanted.apply(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The dialog shown through the fragment manager. */
	public static DialogFragment dialog(FragmentManager fragments) {
		// Idling first lets a dialog whose show is still pending be attached before the scan.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment child : fragments.getFragments()) {
			if (child instanceof DialogFragment) {
				return (DialogFragment) child;
			}
		}
		return null;
	}

	public static void tap(DialogFragment dialog, int buttonId) {
		// The button is looked up in the dialog's own view tree; idle then runs what the click
		// posted.
		dialog.getDialog().findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What another app reads through the uri. */
	public static String read(Uri uri) throws Exception {
		// Goes through the ContentResolver, so the app's provider serves the uri as it would for
		// another app; the bytes are decoded as UTF-8.
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
		}
	}
}
