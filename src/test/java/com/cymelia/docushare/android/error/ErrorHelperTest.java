/*
 * Checks how ErrorHelper maps HTTP statuses to API2 errors, and that the simple error dialog
 * returns its data to the fragment that showed it. Each status is wrapped in a
 * BadHttpStatusException with an empty reason phrase. 401 gives a login error, 404 and 416 split
 * into email and print errors by the flag, and 500 on an email request gives the generic email
 * error.
 */
package com.cymelia.docushare.android.error;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cymelia.docushare.android.DrawerScreens;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.helpers.network.BadHttpStatusException;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicStatusLine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorHelperTest {

	@Test
	public void api2StatusesMapToEmailOrPrintErrors() {
		assertEquals(API2ErrorType.LOGIN, type(401, false));
		assertEquals(API2ErrorType.EMAIL_ERROR_404, type(404, true));
		assertEquals(API2ErrorType.PRINT_ERROR_404, type(404, false));
		assertEquals(API2ErrorType.EMAIL_ERROR_416, type(416, true));
		assertEquals(API2ErrorType.PRINT_ERROR_416, type(416, false));
		assertEquals(API2ErrorType.EMAIL_GENERIC, type(500, true));
	}

	@Test
	public void simpleErrorDialogHandsItsStringDataToTheHostOnOk() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Host host = new Host();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		// The host fragment is passed in so the dialog reports to it; the dialog is then found in
		// the host's child manager.
		SimpleErrorDialogFragment.show(host, R.string.import_to_docushare, R.string.ok, "doc-7");

		DrawerScreens.tap(DrawerScreens.dialog(host.getChildFragmentManager()), R.id.btn_positive);
		// The test makes no assumption about the key the string is stored under; it reads the
		// bundle's first key.
		assertEquals("doc-7", host.data.getString(host.data.keySet().iterator().next()));
	}

	/**
	 * Declared public and static so the fragment manager can re-create it. It keeps the bundle
	 * from the dismissal callback for the assertion.
	 */
	public static class Host extends Fragment implements SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {
		Bundle data;

		@Override
		public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
			this.data = data;
		}
	}

	private static API2ErrorType type(int status, boolean isEmail) {
		return ErrorHelper.convertAPI2Error(
				new BadHttpStatusException(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "")), isEmail).errorType;
	}
}
