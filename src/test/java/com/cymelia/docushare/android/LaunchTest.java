package com.cymelia.docushare.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunShowsTutorialAndSkipLeadsToAccounts() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
		tutorial.findViewById(R.id.skip_btn).performClick();
		Intent main = Shadows.shadowOf(tutorial).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}
}
