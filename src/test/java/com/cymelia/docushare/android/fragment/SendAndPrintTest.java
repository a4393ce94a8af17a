/*
 * Exercises sending and printing of a previewed document from the app's start, against document
 * servers run in the test process. Each test stores an account, launches through StartActivity and
 * opens Readme.txt in the Welcome folder with openReadme. It then uses the options menu: send with
 * its type chooser (e-mail through the server, or a share intent to other apps), or print.
 * Outcomes are read from the server's outbox and print queue, from toasts and dialogs, and from
 * the app's per-account feature availability map. A second server with e-mail and print turned off
 * is started once and shared through a static field.
 */
package com.cymelia.docushare.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability;
import com.cymelia.docushare.server.DocuShareServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Send (through the server or to another app) and print of a previewed document, from the app's
 * start against the document server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendAndPrintTest {

	/**
	 * Created lazily by switchedOff() and kept for the rest of the run, so every test that needs
	 * it shares one such server.
	 */
	private static DocuShareServer switchedOff;

	@Test
	public void emailThroughServerReachesOutbox() throws Exception {
		MainActivity activity = openReadme(StandInServer.account("mail", "PASSWORD_PLACEHOLDER"));
		String readmeId = DocuShareApp.get(activity).loginTaskData.session.getObjectByPath("/Welcome/Readme.txt").getId();
		DocuShareServer server = StandInServer.get();
		// The server is shared across tests, so the outbox size before sending is the baseline,
		// and the new mail is expected at that index.
		int sent = server.getOutbox().size();
		Dialog email = chooseSendType(activity, 0);
		TextView send = email.findViewById(R.id.btn_positive);
		assertFalse("send is off while the address is blank", send.isEnabled());
		((TextView) email.findViewById(R.id.email_to)).setText("  ");
		// Whitespace alone still keeps send off.
		assertFalse(send.isEnabled());
		((TextView) email.findViewById(R.id.email_to)).setText("boss@example.com");
		((TextView) email.findViewById(R.id.email_subject)).setText("Minutes");
		((TextView) email.findViewById(R.id.email_message)).setText("See the file.");
		((Spinner) email.findViewById(R.id.email_send_as)).setSelection(2);
		// Row 2 of the send-as spinner is the choice that appears as "zip" in the expected mail.
		assertTrue(send.isEnabled());
		send.performClick();

		UiWait.until("e-mail in the outbox", () -> server.getOutbox().size() > sent);
		// The expected mail carries the recipient, subject, message, the send-as value and the
		// single document id.
		assertEquals(new DocuShareServer.Mail("boss@example.com", "Minutes", "See the file.", "zip",
				Collections.singletonList(readmeId)), server.getOutbox().get(sent));
		UiWait.until("success toast", () -> "The email has been sent.".equals(ShadowToast.getTextOfLatestToast()));
		// The availability map is keyed by account id. E-mail is marked enabled after a successful
		// send, while print stays unchecked because it was never tried on this account.
		assertEquals(DSPrintEmailFeatureAvailability.ENABLED,
				DocuShareApp.dSPrintSendAvailabilityMap.get("mail").getEmailState());
		assertEquals(DSPrintEmailFeatureAvailability.UNCHECKED,
				DocuShareApp.dSPrintSendAvailabilityMap.get("mail").getPrintState());
	}

	@Test
	public void printThroughServerReachesPrintQueue() throws Exception {
		MainActivity activity = openReadme(StandInServer.account("print", "PASSWORD_PLACEHOLDER"));
		String readmeId = DocuShareApp.get(activity).loginTaskData.session.getObjectByPath("/Welcome/Readme.txt").getId();
		DocuShareServer server = StandInServer.get();
		// The baseline works as in the e-mail test. Each queue entry is the list of document ids
		// of one print job.
		int printed = server.getPrintQueue().size();
		Shadows.shadowOf(activity).clickMenuItem(R.id.print);

		UiWait.until("print job", () -> server.getPrintQueue().size() > printed);
		assertEquals(Collections.singletonList(readmeId), server.getPrintQueue().get(printed));
		UiWait.until("success toast",
				() -> "The documents have been sent to the printer.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendToOtherAppCarriesContentUriAndType() throws Exception {
		MainActivity activity = openReadme(StandInServer.account("share", "PASSWORD_PLACEHOLDER"));
		// Row 1 sends to another app. It starts an activity rather than showing a form, so the
		// returned dialog is not used.
		chooseSendType(activity, 1);

		Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream uri points into the app's own documents provider, not at a file path.
		assertEquals("content://com.cymelia.docushare.android2.files.documents", uri.getScheme() + "://" + uri.getAuthority());
		// the receiving app finds the document behind the uri
		assertEquals("text/plain", activity.getContentResolver().getType(uri));
		// Queried as a receiving app would do it, the provider names the document Readme.txt in
		// its first row.
		try (Cursor document = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(document.moveToFirst());
			assertEquals("Readme.txt", document.getString(document.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		}
	}

	@Test
	public void emailAndPrintSwitchedOffOnServerAreRefused() throws Exception {
		Account account = StandInServer.account("off", "PASSWORD_PLACEHOLDER");
		// Only the port changes, so the account reaches the second server, where e-mail and print
		// are off.
		account.port = String.valueOf(switchedOff().getPort());
		MainActivity activity = openReadme(account);

		Dialog email = chooseSendType(activity, 0);
		((TextView) email.findViewById(R.id.email_to)).setText("boss@example.com");
		email.findViewById(R.id.btn_positive).performClick();
		// The refusal shows up as an error dialog once the send task fails.
		assertEquals("Email is not available on this server.", errorShown());
		// OK is the only way out: no retry
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		// remembered: the next try is refused at once, without the e-mail form
		Dialog refused = chooseSendType(activity, 0);
		// A missing email_to view means the form was skipped and the refusal message was shown
		// straight away.
		assertNull(refused.findViewById(R.id.email_to));
		assertEquals("Email is not available on this server.",
				((TextView) refused.findViewById(R.id.message)).getText().toString());
		refused.findViewById(R.id.btn_positive).performClick();

		Shadows.shadowOf(activity).clickMenuItem(R.id.print);
		assertEquals("Printing is not available on this server.", errorShown());
		// Neither queue received anything on the refusing server.
		assertTrue(switchedOff().getOutbox().isEmpty());
		assertTrue(switchedOff().getPrintQueue().isEmpty());
	}

	/** A second stand-in with e-mail and print switched off. */
	private static synchronized DocuShareServer switchedOff() throws Exception {
		// Checked under the class lock, so concurrent callers start at most one such server.
		if (switchedOff == null) {
			// Called before the properties are set, so any server it starts does not see them.
			StandInServer.get();
			System.setProperty("docushare.email.enabled", "false");
			System.setProperty("docushare.print.enabled", "false");
			try {
				// Port 0 is passed here. The test reads the port actually used back through
				// getPort.
				switchedOff = DocuShareServer.start(0);
			} finally {
				// Cleared in finally so the switches do not reach servers started later, even when
				// start fails.
				System.clearProperty("docushare.email.enabled");
				System.clearProperty("docushare.print.enabled");
			}
		}
		return switchedOff;
	}

	/** Waits for the error dialog that a failed task shows, and returns its message. */
	private static String errorShown() throws Exception {
		// Any showing dialog with a message view counts, so this returns the latest such dialog's
		// text, whichever task raised it.
		UiWait.until("error dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/** Menu send, then the given row of the send-type chooser; returns the dialog that follows. */
	private static Dialog chooseSendType(MainActivity activity, int row) throws Exception {
		Shadows.shadowOf(activity).clickMenuItem(R.id.send);
		// Waiting for a dialog that holds a list is how the chooser is told apart from other
		// dialogs.
		UiWait.until("send type chooser", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView list = chooser.findViewById(android.R.id.list);
		// The position and the id are both the row index.
		list.performItemClick(list.getChildAt(row), row, row);
		// Idling lets the click's follow-up, such as a new dialog, appear before the latest dialog
		// is returned. When no new dialog shows, the chooser itself may come back.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Starts the app, opens the account, its Welcome folder and the preview of Readme.txt. */
	private static MainActivity openReadme(Account account) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The account must be stored before StartActivity runs, so that the main screen lists it.
		new AccountDao(app).put(account);
		// Marked as shown so the tutorial does not take over the first screen.
		new ApplicationPreferences(app).setTutorialShown(true);
		// Registers disk stats for the data directory: 1000 blocks in total, 500 free and 500
		// available.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
		// StartActivity hands over to MainActivity through a started intent. That intent is taken
		// and used to build the main screen.
		Intent main = Shadows.shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get())
				.getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		View decor = activity.getWindow().getDecorView();
		// Accounts are found by their description text.
		UiWait.until("account row", () -> find(decor, account.description) != null);
		find(decor, account.description).performClick();
		clickItem(activity, "Welcome");
		clickItem(activity, "Readme.txt");
		// The menu is invalidated on each poll so its send item reflects the state after the
		// preview loads.
		UiWait.until("preview", () -> {
			activity.invalidateOptionsMenu();
			return Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.send).isVisible();
		});
		return activity;
	}

	/** Clicks the shown list item that carries the text. */
	private static void clickItem(MainActivity activity, String text) throws Exception {
		UiWait.until(text, () -> find(activity.getWindow().getDecorView(), text) != null);
		View row = find(activity.getWindow().getDecorView(), text);
		// Climbs from the text view to the direct child of the list, which is the row itself. The
		// text must lie inside some AbsListView.
		while (!(row.getParent() instanceof AbsListView)) {
			row = (View) row.getParent();
		}
		AbsListView list = (AbsListView) row.getParent();
		int position = list.getPositionForView(row);
		// Clicks through the list with the row's position and adapter id, as a user's tap would
		// report them.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static View find(View view, String text) {
		// Only shown TextViews whose text matches exactly count. The search is depth-first and
		// returns the first hit.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		// The instanceof check in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
