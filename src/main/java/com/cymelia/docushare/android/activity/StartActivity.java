package com.cymelia.docushare.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;

/**
 * Simple launch screen. If it is the first time you start the application, it shows the tutorial,
 * otherwise it transfers to main activity.
 * 
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApplicationPreferences prefs = new ApplicationPreferences(this);
        // If the tutorial has been shown, go to the main screen. Otherwise show the tutorial
        // first.
        Class<?> clazz = prefs.isTutorialShown() ? MainActivity.class : TutorialActivity.class;
        startActivity(new Intent(this, clazz));
        // Finishes so this routing screen does not stay in the back stack.
        finish();
    }
}
