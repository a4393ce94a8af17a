package com.cymelia.docushare.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: a token refresh keeps the new token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void tokenRefreshKeepsTheNewToken() {
		Application app = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
				.setApplicationId("1:123456789012:android:0123456789abcdef")
				.setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
				.setProjectId("docushare-test")
				.setGcmSenderId("123456789012")
				.build());
		// The token that Play services' registration leaves in Firebase's store.
		app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
				.putString("|T|123456789012|*", "{\"token\":\"token-2\",\"appVersion\":\"12\",\"timestamp\":"
						+ System.currentTimeMillis() + "}")
				.commit();

		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
		assertEquals("token-2", MyFirebaseInstanceIDService.getToken());
	}
}
