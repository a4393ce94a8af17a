/*
 * Sets up the application once per process and runs the pass-code lock for all activities.
 * onCreate clears the stored last error, installs a crash handler that saves stack traces, seeds
 * accounts on first launch, builds a case-insensitive extension-to-type lookup and loads two
 * fonts. Activities report their pause and resume through the static hooks: a pause starts a
 * one-second timer that sets showLock, and a resume either opens the pass-code screen or clears
 * the flag and cancels the timer. The pass-code result then clears showLock or sends the user to
 * the home screen.
 */
package com.cymelia.docushare.android;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSortedMap;
import com.cymelia.docushare.android.activity.PassCodeLockActivity;
import com.cymelia.docushare.android.activity.base.ActivityHolder;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DocuShareApp
	extends MultiDexApplication {

    private static final String TAG = DocuShareApp.class.getSimpleName();

    /**
     * Starts true, so the first resume after process start asks for the pass code when the lock is
     * enabled. It is cleared by a correct entry or a disabled lock, and set again by the pause
     * timer.
     */
    private boolean showLock = true;
    /**
     * Holds the pending task from the last pause, or null when none is pending.
     */
    private Timer timer;

    /**
     * Accounts seeded when the beta resource flag is false: five entries in this order, in a list
     * callers cannot change.
     */
    private static final List<Account> getDefaultAccounts() {

        return ImmutableList.of(
                createCognianceAccount(),

                createXeroxAccount(),
                createDSAccount(),
                createXeroxDocuShareAccount(),
                createDsXeroxAccount());
    }

    /**
     * The single account seeded instead when the beta flag is true.
     */
    private static final List<Account> getBetaAccounts() {

        return ImmutableList.of(
                createDefaultProductionAccount()
        );
    }

    private static final Account createDefaultProductionAccount() {

        Account account = new Account();
        account.id = "";
        account.description = "Demo Server";
        account.domain = "DocuShare";
        account.username = "demo_user";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "mobile.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();
        return account;
    }

    private static final Account createXeroxDocuShareAccount() {

        Account account = new Account();
        account.id = "";
        account.description = "Demo Server";
        account.domain = "DocuShare";
        account.username = "beta_tester";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "test.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();

        return account;
    }
    /**
     * Uses plain HTTP on port 80, unlike the HTTPS accounts on port 443. The port is kept as a
     * string.
     */
    private static final Account createCognianceAccount() {

        Account account = new Account();
        account.id = UUID.randomUUID().toString();
		account.description = "Vendor test account";
        account.domain = "DocuShare";
        account.username = "dev_user";
        account.password = "PASSWORD_PLACEHOLDER";
		account.https = false;

        account.port = "80";
        account.serverAddress = "dev.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();

        return account;
    }

    private static final Account createDSAccount() {

        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "ds";
        account.domain = "DocuShare";
        account.username = "ds";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = false;

        account.port = "80";
        account.serverAddress = "dev.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();

        return account;
    }


    private static final Account createXeroxAccount() {

        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "Test server account";
        account.domain = "DocuShare";
        account.username = "dev_user";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "test.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();

        return account;
    }

    private static final Account createDsXeroxAccount() {

        Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.description = "Tester account";
        account.domain = "DocuShare";
        account.username = "tester";
        account.password = "PASSWORD_PLACEHOLDER";
        account.https = true;
        account.port = "443";
        account.serverAddress = "test.server.example";
        account.serviceDocument = "/docushare/ds_mobile_connector/atom";
        account.accountColor = Account.getRandomAccountColor();

        return account;
    }


    /**
     * The cast fails with ClassCastException unless this class is the activity's application.
     */
    public static DocuShareApp get(final Activity activity) {

		return (DocuShareApp) (activity.getApplication());
	}

	public static DocuShareApp get(final Service service) {

		return (DocuShareApp) (service.getApplication());
	}

    /**
     * A rotation-caused resume clears showLock first, so rotating never brings up the lock.
     * Otherwise, a pause and resume within one second cancels the timer before it fires, so the
     * lock stays off. For example, with a pause at 0 s and a resume at 0.5 s, showLock stays
     * false. With a resume at 2 s, the timer has already set it true and the pass-code screen
     * opens.
     */
    public static void onActivityResumed(final ActivityHolder activityHolder, final boolean screenRotated) {

        Log.d(TAG, "onActivityResumed"
							+ " class:" + activityHolder.getClass().getSimpleName()
							+ " skipLock:" + screenRotated);

        DocuShareApp docuShareApp = get(activityHolder.getActivity());

        if (screenRotated && docuShareApp.showLock && docuShareApp.applicationPreferences.getPassCodeLockEnabled()
                && docuShareApp.showLock && screenRotated) {
            docuShareApp.showLock = false;
        }

        if (docuShareApp.showLock && docuShareApp.applicationPreferences.getPassCodeLockEnabled()) {
            PassCodeLockActivity.startEnterPassCode(activityHolder);
        } else {
            // This branch is also taken when the lock is disabled, so the flag never stays set
            // while the lock is off.
            docuShareApp.showLock = false;
            docuShareApp.destroyTimer();
        }
    }

	public static void onActivityResumed(final ActivityHolder activityHolder) {
		onActivityResumed(activityHolder, false);
	}

	/**
	 * Cancels any earlier timer before scheduling a new one, so at most one reset is pending.
	 */
	public static void onActivityPaused(final ActivityHolder activityHolder) {

		Log.d(TAG, "onActivityPaused"
				+ " class:" + activityHolder.getClass().getSimpleName());

		final DocuShareApp docuShareApp = get(activityHolder.getActivity());
		docuShareApp.destroyTimer();
		// Require the pass code again once the app has stayed paused for a second
		docuShareApp.timer = new Timer();
		docuShareApp.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the main thread.
				docuShareApp.showLock = true;
			}
		}, 1000);
	}

	/**
	 * requestCode is only logged. An invalid code sends the user home and leaves showLock true, so
	 * the next resume asks again. RESULT_OK unlocks, and any other result changes nothing.
	 */
	public static void onActivityResultCheckPassCode(final Activity activity, final int requestCode,
			final int resultCode, final Intent data) {

		Log.d(TAG, "onActivityResultCheckPassCode"
				+ " activity:" + activity.getClass().getSimpleName()
				+ " requestCode:" + requestCode
				+ " resultCode:" + resultCode);

		if (PassCodeLockActivity.isPassCodeInvalid(resultCode)) {
			activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
		} else if (resultCode == Activity.RESULT_OK) {
			get(activity).showLock = false;
		}
	}

	/**
	 * Nulling the field after cancel marks that no reset is pending.
	 */
	private void destroyTimer() {

		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public LoginTaskData loginTaskData;
    public static Map<String, DSPrintEmailAvailabilityItem> dSPrintSendAvailabilityMap = new HashMap<>();

	public Tracker tracker;
	/**
	 * Built in onCreate and used to look up a type from a file extension.
	 */
	public Function<String, FileExtensionType> fileExtensionTypeFunction;
	public Typeface typefaceRobotoLight;
	public Typeface typefaceRobotoThin;

	private ApplicationPreferences applicationPreferences;

	@Override
	public void onCreate() {
		super.onCreate();

		TrackersFollowAnalytics.enableTracking(this);

		this.applicationPreferences = new ApplicationPreferences(getApplicationContext());
		// The saved trace is removed on each start, so it survives only from a crash until the
		// next application start.
		if (null != this.applicationPreferences.getLastErrorString()) {
			this.applicationPreferences.clearLastErrorString();
		}

		// The previous handler is saved so the new one can pass the crash on to it after storing
		// the stack trace.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				applicationPreferences.setLastErrorString(Throwables.getStackTraceAsString(ex));
				defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});

		// The flag is cleared only after every account is put, so a crash part-way leaves it set
		// and seeding runs again on the next start.
		if (this.applicationPreferences.isDefaultAccountsSetupRequired()) {
			TrackersFollowAnalytics.sendEventGeneral(this, R.string.ga_action_first_launch);

			final AccountDao accountDao = new AccountDao(getApplicationContext());
			for (Account account : getResources().getBoolean(R.bool.beta) ? getBetaAccounts() : getDefaultAccounts()) {
				accountDao.put(account);
			}

			this.applicationPreferences.setDefaultAccountsSetupRequired(false);
		}

		// Case-insensitive ordering makes "PDF" and "pdf" the same key. Guava's build throws on
		// duplicate keys, so an extension listed twice, in any case or under two types, stops
		// onCreate.
		final ImmutableSortedMap.Builder<String, FileExtensionType> builder = new ImmutableSortedMap.Builder<>(
				String.CASE_INSENSITIVE_ORDER);
		for (FileExtensionType fileExtensionType : FileExtensionType.values()) {
			for (String extension : fileExtensionType.getExtensions(this)) {
				builder.put(extension, fileExtensionType);
			}
		}
		// Any extension missing from the map yields UNKNOWN instead of null. For example, "Pdf"
		// finds the "pdf" entry, and an unlisted one returns UNKNOWN.
		this.fileExtensionTypeFunction = Functions.forMap(builder.build(), FileExtensionType.UNKNOWN);

		// Both fonts are loaded once here and shared through these fields. createFromAsset throws
		// if an asset file is missing.
		this.typefaceRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		this.typefaceRobotoThin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
	}

	/**
	 * MultiDex is installed here, before onCreate, so classes in secondary dex files can load
	 * during startup.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(getBaseContext());
	}

}
