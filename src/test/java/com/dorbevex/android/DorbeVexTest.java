/*
 * Runs SDK calls under Robolectric and checks each result in two places: the requests that the
 * local analytics server recorded, and the rows of the SDK's SQLite database. Every test follows
 * the same order. newProcess resets the SDK's statics and starts a fresh server, and startApp runs
 * the SDK's init and the launcher. The call under test is then made, and runServices runs every
 * started or enqueued SDK service synchronously, so uploads and database writes are finished
 * before any assertion reads them.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cymelia.docushare.analytics.AnalyticsServer;
import com.cymelia.docushare.android.activity.MainActivity;
import com.dorbevex.android.internal.DataWallet;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.FaWebViewActivity;
import com.dorbevex.android.internal.activities.RichCampaignActivity;
import com.dorbevex.android.internal.service.SdkHost;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK's public calls that the app does not make itself, each run once as a caller would,
 * against the analytics back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkHost.JobWork.class)
public class DorbeVexTest {

	private Application app;
	/**
	 * A new instance for each test, so getRequests never returns requests from an earlier test.
	 */
	private AnalyticsServer server;

	/**
	 * Has to run before startApp, or the next init would find the previous test's init flags,
	 * database helper and server port.
	 */
	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = SdkHost.newProcess(app);
	}

	@Test
	public void userIdentifierIsSetOnTheSessionAndUnsetStartsAnother() throws Exception {
		// Before startApp the SDK has not been initialised, and this call is expected to throw
		// instead of returning a manager.
		assertThrows(DorbeVexException.class, DorbeVex::getBadgeManager);
		SdkHost.startApp(app);
		DorbeVex.logEvent("before_login");
		// The log written before this call is expected to carry the identifier as well, which
		// shows the identifier is attached to the open session and no new session is started.
		DorbeVex.setCurrentIdentifier("user-1");
		DorbeVex.logEvent("after_login");
		SdkHost.runServices(app);
		assertEquals("user-1", DorbeVex.getCurrentIdentifier());
		JSONObject before = SdkHost.sentLogs("before_login").get(0);
		JSONObject after = SdkHost.sentLogs("after_login").get(0);
		assertEquals("user-1", before.getString("userId"));
		assertEquals("user-1", after.getString("userId"));
		assertEquals(before.getLong("sessionId"), after.getLong("sessionId"));

		// Unsetting is expected to start another session. The last start-session log is used
		// because the start from startApp is also in the list.
		DorbeVex.unsetCurrentIdentifier();
		SdkHost.runServices(app);
		assertNull(DorbeVex.getCurrentIdentifier());
		List<JSONObject> starts = SdkHost.sentLogs("FALogNameStartSession");
		assertNotEquals(after.getLong("sessionId"), starts.get(starts.size() - 1).getLong("sessionId"));
	}

	@Test
	public void locationIsLoggedOnceAuthorised() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SdkHost.startApp(app);
		assertFalse(DorbeVex.canCollectLocationLogs());

		DorbeVex.setCollectLocationLogsAuthorization(true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		shadowOf(locationManager).simulateLocation(location);
		// Idling the main looper delivers any location callback queued on it before runServices
		// uploads the logs.
		shadowOf(Looper.getMainLooper()).idle();
		SdkHost.runServices(app);
		assertEquals("48.85,2.35", SdkHost.sentLogs("FALogNameLocation").get(0).getString("details"));
	}

	@Test
	public void dataWalletKeepsTheDefaultPolicyThenTheServersNewerOne() throws Exception {
		// Set before startApp so that the policy fetch made during init already receives version
		// 2.0.
		server.setPolicy("{\"version\":\"2.0\",\"purposes\":[\"analytics\"]}");
		SdkHost.startApp(app);
		// TrackersFollowAnalytics names no policy file, so the default policy is version zero.
		assertEquals(List.of(List.of("0", "1"), List.of("2.0", "0")),
				SdkHost.query(app, "SELECT version, isRead FROM data_wallet ORDER BY rowid"));
		// Init asks with the default version "0". The server holds "2.0", which differs, so it
		// answers 200 and a second, unread row is stored.
		assertEquals("0", server.getRequests("/api/data_wallet/policy").get(0).query().get("if_modified_since_version"));
		assertEquals("2.0", DataWallet.retrieveLatestLocalPolicy().getVersion());

		// This fetch sends "2.0", which matches the server's version, so the reply is 304 and the
		// row count stays at 2.
		DataWallet.retrieveRemotePolicy();
		SdkHost.runServices(app);
		List<AnalyticsServer.Request> asked = server.getRequests("/api/data_wallet/policy");
		assertEquals("2.0", asked.get(asked.size() - 1).query().get("if_modified_since_version"));
		assertEquals(2, SdkHost.query(app, "SELECT version FROM data_wallet").size());
	}

	@Test
	public void gdprAccessRequestReachesTheServerWithItsToken() throws Exception {
		SdkHost.startApp(app);
		GDPR.requestData(GDPR.TYPE.ACCESS_DATA);
		SdkHost.runServices(app);

		AnalyticsServer.Request request = server.getRequests("/api/gdpr/access").get(0);
		JSONObject body = new JSONObject(request.body());
		// The token is expected to be the SHA-256 of deviceId, "::" and requestDate, in lowercase
		// hex. %064x keeps leading zeros, so a hash whose first byte is 0x00 still gives 64
		// digits.
		String signed = body.getString("deviceId") + "::" + body.getString("requestDate");
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%064x", new BigInteger(1, hash)), request.query().get("token"));
	}

	@Test
	public void campaignFromTheServerIsShownWhenItsEventIsLoggedAndAsBanner() throws Exception {
		server.putFile("/templates/welcome.zip", zip("index.html", "<h1>Welcome</h1>"));
		// The zip_url uses this server's port, and a threshold of 1 means the single "opened"
		// event below triggers the campaign.
		server.setCampaigns("[{\"identifier\":\"welcome\",\"name\":\"Welcome\",\"zip_url\":\""
				+ server.url("/templates/welcome.zip") + "\",\"trigger\":{\"events\":[{\"name\":\"opened\",\"threshold\":1}]}}]");
		MainActivity main = SdkHost.startApp(app).get();
		DorbeVex.logEvent("opened");
		SdkHost.runServices(app);

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(RichCampaignActivity.class.getName(), shown.getComponent().getClassName());
		String page = shown.getStringExtra(DorbeVex.EXTRA_FA_URL);
		// The page is expected to be the zip's index.html under a folder named after the campaign
		// identifier.
		assertTrue(page.endsWith("/welcome/index.html"));
		assertEquals(page, loadedUrl(Robolectric.buildActivity(RichCampaignActivity.class, shown).setup().get()));
		// Showing the campaign is expected to mark its row as viewed.
		assertEquals(1, SdkHost.query(app, "SELECT 1 FROM campaigns WHERE identifier = ? AND viewed = 1", "welcome").size());

		DorbeVex.showBanner(main);
		View banner = null;
		// The banner can be attached after showBanner returns. The loop idles the main looper
		// every 50 ms for up to 10 s; if no tagged view appears in that time, banner stays null
		// and the cast below fails the test.
		for (long end = System.currentTimeMillis() + 10000; banner == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			banner = main.findViewById(android.R.id.content).findViewWithTag(DorbeVex.TAG_IN_APP);
		}
		assertEquals(page, shadowOf((WebView) ((ViewGroup) banner).getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void pushShowsItsMessageAsDialogWhoseButtonOpensTheWebView() throws Exception {
		SdkHost.startApp(app);
		DorbeVex.onPushReceived(app, "{\"campaignId\":\"push-1\",\"title\":\"News\",\"message\":\"Read this\","
				+ "\"url\":\"http://127.0.0.1/news\"}");
		SdkHost.runServices(app);
		// The details column holds the campaign id as a JSON string, quotes included.
		assertEquals(List.of(List.of("\"push-1\"")), SdkHost.query(app, "SELECT log_details FROM logs WHERE log_name = ?",
				"FALogNameDidReceiveTheCampaign"));

		Intent dialog = shadowOf(app).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Read this", shadowOf(alert).getMessage().toString());
		// Idling afterwards runs the click's queued work, so the web view activity has been
		// started before it is read.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(FaWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/news", loadedUrl(Robolectric.buildActivity(FaWebViewActivity.class, web).setup().get()));
	}

	/**
	 * Expects the WebView to be the first child of the content view; any other view there makes
	 * the cast fail.
	 */
	private static String loadedUrl(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources writes the zip's central directory, so
		// toByteArray must come after the block to return a complete archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}
}
