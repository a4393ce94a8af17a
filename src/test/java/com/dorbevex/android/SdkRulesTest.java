/*
 * Checks the rules behind the SDK's logging through the same cycle as the other tests. newProcess
 * resets the SDK and the server, startApp initialises it, the SDK is driven through events,
 * lifecycle changes or a server outage, and runServices runs the resulting services. The outcome
 * is then read from the logs the server received and from the SDK's database.
 */
package com.dorbevex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.cymelia.docushare.android.activity.MainActivity;
import com.dorbevex.android.internal.service.SdkHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The rules the SDK's logging rests on: which events are kept, the session around background time,
 * and the upload's retry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkHost.JobWork.class)
public class SdkRulesTest {

	private Application app;

	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SdkHost.newProcess(app);
	}

	@Test
	public void blankNamesAndOversizedEventsAreNotStored() throws Exception {
		SdkHost.startApp(app);
		DorbeVex.logEvent("  ");
		// The details here are 60001 characters long. The query below names all three events, and
		// only "kept" is expected to come back.
		DorbeVex.logEvent("too_big", "x".repeat(60001));
		DorbeVex.logEvent("kept", "x");
		SdkHost.runServices(app);
		assertEquals(List.of(List.of("kept")),
				SdkHost.query(app, "SELECT log_name FROM logs WHERE log_name IN (?, ?, ?)", "  ", "too_big", "kept"));
	}

	@Test
	public void sessionOutlivesShortBackgroundTimeAndEndsAfterTheMaximum() throws Exception {
		ActivityController<MainActivity> main = SdkHost.startApp(app);
		// Set after startApp, so it applies to the background periods that follow, not to init.
		DorbeVex.setMaximumBackgroundTimeWithinSession(30000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		long background = System.currentTimeMillis();
		main.pause().stop();
		// The end-of-session alarm should fire 30000 ms after going to the background, within 5000
		// ms. For example, background at 1000 gives a trigger near 31000.
		assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - background - 30000) < 5000);
		main.restart().resume();
		// Coming back before the limit is expected to cancel the alarm and keep the same session.
		assertNull(alarms.peekNextScheduledAlarm());

		main.pause().stop();
		// Sending the alarm's PendingIntent directly stands in for the wait, and idling delivers
		// it. The session is then expected to close, so resuming starts a second one.
		alarms.peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		main.restart().resume();
		SdkHost.runServices(app);

		List<JSONObject> starts = SdkHost.sentLogs("FALogNameStartSession");
		assertEquals(2, starts.size());
		long first = starts.get(0).getLong("sessionId");
		assertNotEquals(first, starts.get(1).getLong("sessionId"));
		assertEquals(2, SdkHost.sentLogs("FALogNameEnterBackground").size());
		assertEquals(first, SdkHost.sentLogs("FALogNameEndSession").get(0).getLong("sessionId"));
		assertEquals(List.of(List.of("1")),
				SdkHost.query(app, "SELECT closed FROM sessions WHERE session_local_id = ?", String.valueOf(first)));
	}

	@Test
	public void uploadIsRetriedUntilTheServerIsBack() throws Exception {
		SdkHost.startApp(app);
		Thread restart = SdkHost.serverDownFor(2000);
		DorbeVex.logEvent("while_down");
		// The first attempt is refused; the next one, 5 s later, reaches the server again.
		SdkHost.runServices(app);
		// sentLogs reads the restarted server, which only knows requests made after the restart,
		// so the join has to finish before reading. That is why exactly one upload is expected.
		restart.join();
		assertEquals(1, SdkHost.sentLogs("while_down").size());
		assertEquals(List.of(List.of("1")), SdkHost.query(app, "SELECT log_sent FROM logs WHERE log_name = ?", "while_down"));
	}
}
