package com.cymelia.docushare.android.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseActivity;

/**
 * Shows the application name and its version. The single text view is built in code.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView versionView = new TextView(this);
		versionView.setGravity(Gravity.CENTER);
		versionView.setText(getString(R.string.app_name) + " " + getAppVersion());
		versionView.setTypeface(getDocuShareApp().typefaceRobotoLight);
		setContentView(versionView);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private String getAppVersion() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException(e);
		}
		return info.versionName;
	}
}
