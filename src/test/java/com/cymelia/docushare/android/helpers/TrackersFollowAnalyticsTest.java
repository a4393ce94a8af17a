package com.cymelia.docushare.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cymelia.docushare.analytics.AnalyticsServer;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.StartActivity;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.service.SdkHost;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackersFollowAnalyticsTest {

	@Test
	public void eventForFlowIsStoredAndReachesTheAnalyticsServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AnalyticsServer server = SdkHost.newProcess(app);
		TrackersFollowAnalytics.enableTracking(app);
		assertTrue(DorbeVex.isInitialized());
		// The launcher activity brings the app to the foreground, which starts a session.
		Robolectric.buildActivity(StartActivity.class).setup();

		TrackersFollowAnalytics.sendEventForFlow(app, R.string.ga_action_setting_modified, "relative_dates");
		SdkHost.runServices(app);

		String name = app.getString(R.string.ga_action_setting_modified);
		List<String[]> stored = SdkHost.query(app, "SELECT log_details, log_sent FROM logs WHERE log_name = ?", name);
		assertEquals(1, stored.size());
		assertEquals("\"relative_dates\"", stored.get(0)[0]);
		assertEquals("1", stored.get(0)[1]);

		JSONObject sent = null;
		for (AnalyticsServer.Request request : server.getRequests("/api/logs")) {
			JSONObject body = new JSONObject(request.body());
			JSONArray logs = body.getJSONArray("logs");
			for (int i = 0; i < logs.length(); i++) {
				if (name.equals(logs.getJSONObject(i).getString("name"))) {
					sent = body;
					assertEquals("relative_dates", logs.getJSONObject(i).getString("details"));
				}
			}
		}
		assertEquals("FOLLOW_ANALYTICS_APP_ID_PLACEHOLDER", sent.getString("FAID"));
		assertEquals(app.getPackageName(), sent.getString("bundleId"));
	}
}
