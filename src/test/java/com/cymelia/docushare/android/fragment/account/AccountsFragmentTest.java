/*
 * Robolectric tests of the accounts screen reached through StartActivity and MainActivity.
 * Accounts are written with AccountDao before start, or entered in the new-account form, and each
 * test uses its own account id or description. Views are found by their exact text with a
 * depth-first search and clicked; work that logs in runs on other threads, so waitUntil pumps the
 * main looper until a condition holds, while idle only drains what is queued. Accounts made with
 * "wrong" as password are expected to fail the login; those made with PASSWORD are expected to
 * pass.
 */
package com.cymelia.docushare.android.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The accounts screen as the app opens it: listing, opening, adding, editing and deleting accounts
 * of the document server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsFragmentTest {

	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	/**
	 * Shared by the dao helpers and the string lookups below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void opensAStoredAccountIntoItsRootFolder() throws Exception {
		// Stored before start so the accounts list shows it at once.
		Account account = store(StandInServer.account("open", PASSWORD));
		MainActivity main = start();

		find(main.findViewById(R.id.main_content), account.description).performClick();
		// Login runs off the main thread; the root folder's "Welcome" entry shows that it
		// finished.
		waitUntil(() -> find(main.findViewById(R.id.main_content), "Welcome") != null);
		// The app's login data records which account was opened, here the id "open".
		assertEquals("open", DocuShareApp.get(main).loginTaskData.accountId);
	}

	@Test
	public void refusedLoginOffersRetryAndBackReturnsToTheAccounts() throws Exception {
		Account account = store(StandInServer.account("refused", "wrong"));
		MainActivity main = start();

		find(main.findViewById(R.id.main_content), account.description).performClick();
		// Waits for a dialog whose view tree carries the login error title.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.error_title_login)) != null);
		Dialog error = ShadowDialog.getLatestDialog();
		// The positive button is labelled retry; the negative one is back.
		assertEquals(app.getString(R.string.retry), ((TextView) error.findViewById(R.id.btn_positive)).getText().toString());
		error.findViewById(R.id.btn_negative).performClick();
		idle();
		// After back, the main content is the accounts list again.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AccountsFragment);
	}

	@Test
	public void addsAnAccountOnlyAfterItsLoginTestPasses() throws Exception {
		MainActivity main = start();
		View form = openNewAccountForm(main);
		View save = form.findViewById(R.id.btn_positive);
		// Save stays disabled while the form is empty and turns on once fill has entered the
		// fields.
		assertFalse(save.isEnabled());

		fill(form, "Added", PASSWORD);
		assertTrue(save.isEnabled());
		save.performClick();
		// The form closes only after its login test passes, so its tag disappearing marks the
		// save.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EditAccountFragment") == null);
		assertNotNull(find(main.findViewById(R.id.main_content), "Added"));
		// The address typed by fill is what gets stored.
		assertEquals("127.0.0.1", storedAccount("Added").serverAddress);
	}

	@Test
	public void failedLoginTestShowsAnAlertAndStoresNothing() throws Exception {
		MainActivity main = start();
		View form = openNewAccountForm(main);
		fill(form, "Refused", "wrong");

		form.findViewById(R.id.btn_positive).performClick();
		DialogFragment edit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EditAccountFragment");
		// The failed login test is reported by an alert added as a child fragment of the edit
		// dialog.
		waitUntil(() -> !edit.getChildFragmentManager().getFragments().isEmpty());
		DialogFragment alert = (DialogFragment) edit.getChildFragmentManager().getFragments().get(0);
		assertNotNull(find(alert.getDialog().getWindow().getDecorView(), app.getString(R.string.save_account_fail)));
		// No account with the description "Refused" may have been stored.
		assertNull(storedAccount("Refused"));
	}

	@Test
	public void httpsFillsAndClearsTheDefaultPort() throws Exception {
		View form = openNewAccountForm(start());
		TextView port = form.findViewById(R.id.port);

		// Checking https fills 443 into the port; unchecking clears it to empty.
		form.findViewById(R.id.https).performClick();
		assertEquals("443", port.getText().toString());
		form.findViewById(R.id.https).performClick();
		assertEquals("", port.getText().toString());
	}

	@Test
	public void editsViewsAndDeletesAnAccount() throws Exception {
		Account account = store(StandInServer.account("edited", PASSWORD));
		MainActivity main = start();

		// The text view's parent is the row, which also holds the info button.
		View row = (View) find(main.findViewById(R.id.main_content), account.description).getParent();
		row.findViewById(R.id.info).performClick();
		idle();
		View view = dialogView(main, "ViewAccountFragment");
		assertEquals("demo_user", ((TextView) view.findViewById(R.id.username)).getText().toString());
		// The view dialog's negative button leads to the edit form for the same account.
		view.findViewById(R.id.btn_negative).performClick();
		idle();
		View form = dialogView(main, "EditAccountFragment");
		((TextView) form.findViewById(R.id.description)).setText("Renamed");
		form.findViewById(R.id.btn_positive).performClick();
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EditAccountFragment") == null);
		// The account is looked up by its id "edited", which keeps while the description changes.
		assertEquals("Renamed", new AccountDao(app).get("edited").description);

		row = (View) find(main.findViewById(R.id.main_content), "Renamed").getParent();
		row.findViewById(R.id.info).performClick();
		idle();
		// The view dialog's positive button only asks for confirmation, so the account must still
		// exist.
		dialogView(main, "ViewAccountFragment").findViewById(R.id.btn_positive).performClick();
		idle();
		assertNotNull(new AccountDao(app).get("edited"));
		// The latest dialog is that confirmation; its positive button deletes.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		idle();
		assertNull(new AccountDao(app).get("edited"));
		assertNull(find(main.findViewById(R.id.main_content), "Renamed"));
	}

	/**
	 * Returns the same account so the caller can read its description for the row lookup.
	 */
	private Account store(Account account) {
		new AccountDao(app).put(account);
		return account;
	}

	/**
	 * Linear scan returning the first account with that exact description, or null when none
	 * matches.
	 */
	private Account storedAccount(String description) {
		for (Account account : new AccountDao(app).asList()) {
			if (description.equals(account.description)) {
				return account;
			}
		}
		return null;
	}

	/** Starts the app past the tutorial, as on a later launch. */
	private MainActivity start() {
		// With the tutorial marked shown, StartActivity is expected to start MainActivity, whose
		// intent is taken and built into the activity returned.
		new ApplicationPreferences(app).setTutorialShown(true);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = Shadows.shadowOf(start).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	private View openNewAccountForm(MainActivity main) {
		// The floating button opens an empty EditAccountFragment dialog.
		main.findViewById(R.id.AccountFloatingActionButton).performClick();
		idle();
		return dialogView(main, "EditAccountFragment");
	}

	/** Fills the new-account form with the stand-in's address and user. */
	private void fill(View form, String description, String password) throws Exception {
		((TextView) form.findViewById(R.id.description)).setText(description);
		((TextView) form.findViewById(R.id.server_address)).setText("127.0.0.1");
		((TextView) form.findViewById(R.id.port)).setText(String.valueOf(StandInServer.get().getPort()));
		((TextView) form.findViewById(R.id.username)).setText("demo_user");
		((TextView) form.findViewById(R.id.password)).setText(password);
	}

	/**
	 * Dialogs are found by the tag they were shown with; their root view holds the buttons and
	 * fields.
	 */
	private static View dialogView(MainActivity main, String tag) {
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** The text view under root that shows the text, or null. */
	private static TextView find(View root, String text) {
		// Depth-first over children in order; the first view whose whole text equals the text
		// wins, hidden views included.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void idle() {
		// Runs only the tasks already queued on the main looper; nothing waits for other threads.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while tasks work on their own threads. */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Checks the condition, then every 50 ms for up to 20000 ms, failing with "timed out";
		// idling between checks lets results posted back from background threads be handled.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
		}
	}
}
