package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.internal.utils.InstallationChecker;

/**
 * Started by InstallationChecker.displayValidator. It has no view of its own: it only hosts the
 * integration check dialog, whose buttons crash on purpose or restart the app.
 */
public class FaSDKValidatorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallationChecker.displaySDKConfigurationCheckingInDialog(this);
    }
}
