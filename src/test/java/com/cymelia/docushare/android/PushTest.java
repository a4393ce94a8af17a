package com.cymelia.docushare.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Push: a message delivered to the messaging service is logged, and a token refresh keeps the new
 * token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void messageIsLoggedAsItsServiceSays() {
		Bundle data = new Bundle();
		data.putString("from", "123456789012");
		data.putString("Test", "hello");
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
			lines.add(item.msg);
		}
		assertEquals(List.of("From: 123456789012", "Key (Test): hello", "Message data payload: {Test=hello}"), lines);
	}

	@Test
	public void tokenRefreshKeepsTheNewToken() {
		Application app = RuntimeEnvironment.getApplication();
		// Android creates the manifest's providers as the app starts; Robolectric leaves that to the test.
		Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
		// The token that Play services' registration leaves in Firebase's store.
		app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
				.putString("|T|123456789012|*", "{\"token\":\"token-2\",\"appVersion\":\"12\",\"timestamp\":"
						+ System.currentTimeMillis() + "}")
				.commit();

		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
		assertEquals("token-2", MyFirebaseInstanceIDService.getToken());
	}
}
