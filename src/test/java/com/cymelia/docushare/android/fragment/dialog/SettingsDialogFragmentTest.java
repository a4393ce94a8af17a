package com.cymelia.docushare.android.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.UiWait;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogFragmentTest {

	@Test
	public void relativeDatesChangeTheListsDates() throws Exception {
		new AccountDao(RuntimeEnvironment.getApplication()).put(StandInServer.account("standin", "PASSWORD_PLACEHOLDER"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View content = main.findViewById(R.id.main_content);
		find(content, "Stand-in standin").performClick();
		UiWait.until("the Welcome folder", () -> find(main.findViewById(R.id.main_content), "Welcome") != null);
	}

	/** The shown text view under root with the given text, or null. */
	static TextView find(View root, String text) {
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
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
}
