/*
 * Robolectric tests that change a setting through the navigation drawer and then check what the
 * analytics SDK stored in its logs table and what it uploaded. Before each test, newProcess gives
 * a new SDK process and the server object that records uploads. startApp launches MainActivity,
 * and toggleRelativeDatesInSettings drives the settings dialog. runServices lets the SDK's
 * services run, and the rows, sentLogs and getRequests calls then read the stored and uploaded
 * events back.
 */
package com.cymelia.docushare.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.cymelia.docushare.analytics.AnalyticsServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.MainActivity;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.service.SdkHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's analytics events: its flows call sendEventForFlow, the SDK stores each event and
 * uploads it to the analytics back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackersFollowAnalyticsTest {

	private Application app;
	private AnalyticsServer server;

	/**
	 * Runs before each test, so each test reads the requests recorded on its own server object
	 * rather than on one shared across tests.
	 */
	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = SdkHost.newProcess(app);
	}

	@Test
	public void settingChangedFromTheDrawerIsStoredAndReachesTheAnalyticsServer() throws Exception {
		// enableTracking inits the SDK; the launcher then brings the app to the foreground, which
		// starts a session.
		MainActivity main = SdkHost.startApp(app).get();
		assertTrue(DorbeVex.isInitialized());
		toggleRelativeDatesInSettings(main);
		// Run after the UI steps, so that the events just stored are uploaded and their log_sent
		// column is set before the assertions read it.
		SdkHost.runServices(app);

		String opened = app.getString(R.string.ga_category_settings);
		String modified = app.getString(R.string.ga_action_setting_modified);
		// Each row holds the stored details, which carry JSON quoting (hence the added quote
		// marks), and the sent flag, where "1" means uploaded; a second stored event of the same
		// name would make the list longer and fail.
		assertEquals(List.of(List.of("\"" + app.getString(R.string.ga_action_select_in_navigation_drawer) + "\"", "1")), rows(opened));
		assertEquals(List.of(List.of("\"" + app.getString(R.string.ga_action_use_relative_dates) + "\"", "1")), rows(modified));
		// The sent log is parsed JSON, so its details field holds the bare string without the
		// quotes seen in the database column.
		assertEquals(app.getString(R.string.ga_action_use_relative_dates),
				SdkHost.sentLogs(modified).get(0).getString("details"));
		// Only the first request to the logs endpoint is checked; it must carry the app id and
		// this app's package name.
		JSONObject upload = new JSONObject(server.getRequests("/api/logs").get(0).body());
		assertEquals("FOLLOW_ANALYTICS_APP_ID_PLACEHOLDER", upload.getString("FAID"));
		assertEquals(app.getPackageName(), upload.getString("bundleId"));
	}

	@Test
	public void nothingIsStoredWithAnalyticsOptInOff() throws Exception {
		MainActivity main = SdkHost.startApp(app).get();
		// Authorization is withdrawn after the app has started but before the setting changes, so
		// the change itself must not be recorded.
		DorbeVex.setCollectLogsAuthorization(false);
		toggleRelativeDatesInSettings(main);
		SdkHost.runServices(app);
		assertEquals(List.of(), rows(app.getString(R.string.ga_action_setting_modified)));
	}

	private void toggleRelativeDatesInSettings(MainActivity main) {
		ListView drawer = main.findViewById(R.id.drawer_menu);
		// Position 4 of the drawer adapter opens the settings dialog; getView builds a row view
		// only so that performItemClick has a view to report.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		// Runs the posted fragment transaction; without it findFragmentByTag would return null and
		// the next line would throw.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingsDialogFragment");
		settings.getDialog().findViewById(R.id.relative_dates).performClick();
		settings.getDialog().findViewById(R.id.btn_positive).performClick();
		// Idles again so that the work posted by the positive button, including storing the event,
		// ends before the caller reads the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored events of that name, as [details, sent] rows. */
	private List<List<String>> rows(String name) {
		// The name is bound to the ? parameter, so resource strings containing quotes cannot break
		// the SQL.
		return SdkHost.query(app, "SELECT log_details, log_sent FROM logs WHERE log_name = ?", name);
	}
}
