package com.dorbevex.android.internal.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymelia.docushare.analytics.AnalyticsServer;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.HTTPRequest;
import com.dorbevex.android.internal.storage.Database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the analytics SDK under Robolectric. The SDK keeps its state in
 * statics, which outlive a test's application, so each test starts it as a new process would; and
 * the SDK services that the app starts are run here one after another, as their worker thread
 * runs them.
 */
public final class SdkHost {

	private static AnalyticsServer server;

	private SdkHost() {
	}

	/** The analytics back end stand-in (stubs/analytics-server), started once on a free port. */
	public static synchronized AnalyticsServer server() throws Exception {
		if (server == null) {
			server = AnalyticsServer.start(0);
		}
		return server;
	}

	/**
	 * Forgets the SDK state that an earlier application left and points the SDK's domain and
	 * protocol preferences at the stand-in, so that the next init starts afresh.
	 */
	public static AnalyticsServer newProcess(Application app) throws Exception {
		if (Hub.getForegroundStateMonitor() != null) {
			app.unregisterActivityLifecycleCallbacks(Hub.getForegroundStateMonitor());
		}
		set(DorbeVex.class, null, "initDone", false);
		set(Hub.class, Hub.INSTANCE, "init", false);
		set(Configuration.class, Configuration.INSTANCE, "init", false);
		set(Configuration.class, Configuration.INSTANCE, "countryCode", null);
		((List<?>) get(Configuration.class, Configuration.INSTANCE, "listeners")).clear();
		set(Configuration.class, null, "currentCampaign", null);
		set(Configuration.class, null, "pauseCampaignDisplay", false);
		Configuration.setMaximumBackgroundTimeWithinSession(120);
		set(Database.class, null, "instance", null);
		set(LogManager.class, null, "logManagerObject", null);
		set(CampaignTriggerManager.class, null, "instance", null);
		set(HTTPRequest.class, null, "downloadsDirectory", null);
		((List<?>) get(CampaignService.class, null, "waiting")).clear();
		shadowOf(app).clearStartedServices();
		app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).edit()
				.putString("com.dorbevex.prefs.key_protocol", "http")
				.putString("com.dorbevex.prefs.key_domain", "127.0.0.1:" + server().getPort())
				.commit();
		return server();
	}

	/** Runs the SDK services started so far, and those that they start, in order. */
	public static void runServices(Application app) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(StorageService.Foreground.class.getName())) {
				ServiceController<StorageService.Foreground> service = create(StorageService.Foreground.class, intent);
				service.get().onHandleIntent(intent);
				service.destroy();
			} else if (name.equals(RequestService.Foreground.class.getName())) {
				ServiceController<RequestService.Foreground> service = create(RequestService.Foreground.class, intent);
				service.get().onHandleIntent(intent);
				service.destroy();
			} else if (name.equals(CampaignService.Foreground.class.getName())) {
				ServiceController<CampaignService.Foreground> service = create(CampaignService.Foreground.class, intent);
				service.get().onHandleIntent(intent);
				service.destroy();
			}
		}
	}

	/** The rows of a query on the SDK's database, each row's columns as strings. */
	public static List<String[]> query(Context context, String sql, String... args) {
		List<String[]> rows = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("faagent").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				String[] row = new String[cursor.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = cursor.getString(i);
				}
				rows.add(row);
			}
		} finally {
			db.close();
		}
		return rows;
	}

	private static <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
		return Robolectric.buildService(type, intent).create();
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Object get(Class<?> type, Object target, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
