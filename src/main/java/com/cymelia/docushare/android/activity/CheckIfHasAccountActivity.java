package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

/**
 * Account check run once, before the intro is marked as shown. Without any stored account it opens
 * the main screen, whose first page lists the accounts and adds new ones; otherwise it transfers to
 * the start activity.
 */
public class CheckIfHasAccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationPreferences prefs = new ApplicationPreferences(this);
		prefs.setIntroShown(true);
		Class<?> clazz = new AccountDao(this).size() > 0 ? StartActivity.class : MainActivity.class;
		startActivity(new Intent(this, clazz));
		// Finishes so this routing screen does not stay in the back stack.
		finish();
	}
}
