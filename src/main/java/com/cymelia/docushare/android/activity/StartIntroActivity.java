package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

/**
 * Simple launch screen. If the intro has not been shown yet, it opens the account check,
 * otherwise it transfers to the start activity.
 * 
 */
public class StartIntroActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationPreferences prefs = new ApplicationPreferences(this);
		// Routes to the account check until the intro is marked as shown, then to StartActivity.
		Class<?> clazz = prefs.isIntroShown() ? StartActivity.class : CheckIfHasAccountActivity.class;
		startActivity(new Intent(this, clazz));
		// Finishes so this routing screen does not stay in the back stack.
		finish();
	}
}
