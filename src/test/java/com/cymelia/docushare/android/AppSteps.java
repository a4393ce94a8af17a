/*
 * Test helpers that seed folders and text documents on a CMIS server through an OpenCMIS session,
 * and drive the app under Robolectric as a user would. openAccount stores an account, builds
 * StartActivity, follows the intent it started into MainActivity and taps the account's row. Later
 * steps find lists and rows by searching the view tree depth-first for a TextView with exactly the
 * given text. Clicks and waits run the main looper through idle, so work the app posts settles
 * before the next check.
 */
package com.cymelia.docushare.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user does in the app, and seeding the stand-in through the OpenCMIS client. */
public final class AppSteps {

	private AppSteps() {
	}

	/** An OpenCMIS session on the stand-in, for seeding. */
	public static Session seedSession() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Runs the app's own LoginTask and blocks on get() for its result, so seeding logs in the
		// same way the app does, as user "seed" from StandInServer.account.
		return new com.cymelia.docushare.android.task.LoginTask(context)
				.execute(new LoginTaskParam(StandInServer.account("seed", "PASSWORD_PLACEHOLDER"), context)).get().data.session;
	}

	public static Folder folder(Folder parent, String name) {
		Map<String, Object> properties = new HashMap<>();
		// The type id picks the base CMIS folder type; createFolder makes it under the parent and
		// returns it.
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		properties.put(PropertyIds.NAME, name);
		return parent.createFolder(properties);
	}

	public static Document text(Folder parent, String name, String text) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, name);
		// The document is created as a major version, with its body from content below.
		return parent.createDocument(properties, content(name, text), VersioningState.MAJOR);
	}

	public static ContentStreamImpl content(String name, String text) {
		// The stream length is the byte count, not the character count: "é" is one char but two
		// UTF-8 bytes, so a length of 2.
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return new ContentStreamImpl(name, BigInteger.valueOf(bytes.length), "text/plain", new ByteArrayInputStream(bytes));
	}

	/** Starts the app with the tutorial seen and opens a new account on the stand-in. */
	public static MainActivity openAccount(String id) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With the tutorial marked seen, StartActivity's next started activity is the main screen,
		// which is built below.
		new ApplicationPreferences(context).setTutorialShown(true);
		Account account = StandInServer.account(id, "PASSWORD_PLACEHOLDER");
		// The account is stored before MainActivity is set up so the accounts list shows its row.
		new AccountDao(context).put(account);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Robolectric does not launch a started activity itself; the intent StartActivity started
		// is taken from its shadow and used to build MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		// Lets the list fill from work posted during setup before the row is looked up.
		idle();
		View row = findRow(list(main), account.description);
		row.findViewById(R.id.name).performClick();
		return main;
	}

	public static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The list on the current screen. */
	public static AbsListView list(MainActivity main) {
		// The depth-first search returns the first AbsListView under main_content in child order,
		// or null.
		return find(main.findViewById(R.id.main_content), AbsListView.class);
	}

	/** Waits for a row with the text in the current screen's list and clicks it. */
	public static void clickRow(MainActivity main, String text) throws InterruptedException {
		// waitFor treats null as not ready, so the supplier returns the list only once findRow
		// sees the row; the loop below then finds its position.
		AbsListView list = waitFor(() -> findRow(list(main), text) != null ? list(main) : null);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are asked of the adapter with a null convertView rather than taken from the
			// on-screen children, so rows that are not laid out can match too.
			if (hasText(list.getAdapter().getView(i, null, list), text)) {
				// The position is also passed as the row id; idle then runs what the click posted.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
	}

	/** The row of the list that shows the text, or null. */
	public static View findRow(AbsListView list, String text) {
		// A null or hidden list counts as having no row, so a screen that is still loading lets
		// waitFor keep polling.
		for (int i = 0; list != null && list.isShown() && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (hasText(row, text)) {
				return row;
			}
		}
		return null;
	}

	/** Whether the view or one below it shows exactly the text. */
	public static boolean hasText(View view, String text) {
		if (view instanceof TextView) {
			// A TextView ends the search with an exact, case-sensitive match of its whole text;
			// otherwise a ViewGroup's children are searched depth-first.
			return text.equals(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasText(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	public static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children, so a view already of the type is
		// returned as is.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static void idle() {
		// Runs every task queued on the main looper that is due now, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the supplier gives a value that is not null or false. */
	public static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		// Twenty seconds of wall-clock time with 50 ms sleeps between polls, so about 400 polls at
		// most.
		long end = System.currentTimeMillis() + 20000;
		for (;; Thread.sleep(50)) {
			idle();
			T value = condition.get();
			// Boolean.FALSE lets a Supplier<Boolean> say not yet; any other non-null value,
			// Boolean.TRUE included, is returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The deadline is checked only after a failed poll, so a condition met on the last
			// poll still succeeds.
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
