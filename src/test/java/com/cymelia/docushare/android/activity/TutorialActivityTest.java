/*
 * Tests the tutorial pager and its row of dots. Clicking a dot turns to its page, and turning a
 * page checks its dot. Moving to page 7 finishes the tutorial, starts the main screen with its
 * drawer open and records the tutorial as shown. When the tutorial is reopened from drawer row 8,
 * Skip finishes it without starting anything.
 */
package com.cymelia.docushare.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	@Test
	public void dotsTurnThePagesAndTheLastPageLeadsToTheAccounts() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		assertEquals("Welcome", pageTitle(tutorial, 0));
		assertTrue(((RadioButton) tutorial.findViewById(R.id.dot0)).isChecked());

		tutorial.findViewById(R.id.dot3).performClick();
		ViewPager pager = tutorial.findViewById(R.id.pager);
		// Clicking a dot turns the pager to the dot's own page.
		assertEquals(3, pager.getCurrentItem());
		assertEquals("Download", pageTitle(tutorial, 3));
		// A swipe moves the dot with the page.
		pager.setCurrentItem(5);
		assertTrue(((RadioButton) tutorial.findViewById(R.id.dot5)).isChecked());
		assertEquals("Share", pageTitle(tutorial, 5));

		// Moving to page 7 is enough to finish the tutorial and start the main screen exactly
		// once.
		pager.setCurrentItem(7);
		assertTrue(tutorial.isFinishing());
		Intent main = Shadows.shadowOf(tutorial).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra(MainActivity.KEY_OPEN_DRAWER_MENU, false));
		assertNull(Shadows.shadowOf(tutorial).getNextStartedActivity());
		assertTrue(new ApplicationPreferences(tutorial).isTutorialShown());
	}

	@Test
	public void drawerOpensItAgainAndSkipOnlyClosesIt() {
		new ApplicationPreferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shadows.shadowOf((ListView) main.findViewById(R.id.drawer_menu)).performItemClick(8);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		assertEquals("Welcome", pageTitle(tutorial, 0));
		tutorial.findViewById(R.id.skip_btn).performClick();
		assertTrue(tutorial.isFinishing());
		// Skip finishes without starting the main screen, unlike reaching page 7.
		assertNull(Shadows.shadowOf(tutorial).getNextStartedActivity());
	}

	private static String pageTitle(TutorialActivity tutorial, int page) {
		// The tag has the form android:switcher:<pager id>:<position> that FragmentPagerAdapter
		// gives its page fragments. A page that has not been created has no fragment, so the
		// lookup yields null and the call fails.
		return ((TextView) tutorial.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.title))
				.getText().toString();
	}
}
