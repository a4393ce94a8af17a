package com.dorbevex.android.internal.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import com.cymelia.docushare.analytics.AnalyticsServer;
import com.cymelia.docushare.android.activity.MainActivity;
import com.cymelia.docushare.android.activity.StartActivity;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.HTTPRequest;
import com.dorbevex.android.internal.storage.Database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Plays Android's part for the analytics SDK under Robolectric. The SDK keeps its state in
 * statics, which outlive a test's application, so each test starts it as a new process would; and
 * the SDK services that the app starts, or enqueues as work while in the background (kept by the
 * shadow {@link JobWork}), are run here one after another, as their worker thread runs them.
 */
public final class SdkHost {

	/** Keeps the work that JobIntentServices enqueue, which Robolectric's JobScheduler drops. */
	@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
	public static class JobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
		static final List<Intent> ENQUEUED = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		public int enqueue(JobInfo job, JobWorkItem work) {
			ENQUEUED.add(work.getIntent());
			return super.enqueue(job, work);
		}
	}

	private static volatile AnalyticsServer server;

	private SdkHost() {
	}

	/**
	 * Forgets the SDK state that an earlier application left, starts the analytics back end
	 * stand-in (stubs/analytics-server) afresh on a free port and points the SDK's domain and
	 * protocol preferences at it, so that the next init starts as a new process would.
	 */
	public static AnalyticsServer newProcess(Application app) throws Exception {
		if (Hub.getForegroundStateMonitor() != null) {
			app.unregisterActivityLifecycleCallbacks(Hub.getForegroundStateMonitor());
		}
		set(DorbeVex.class, null, "initDone", false);
		set(Hub.class, Hub.INSTANCE, "init", false);
		set(Configuration.class, Configuration.INSTANCE, "init", false);
		((List<?>) get(Configuration.class, Configuration.INSTANCE, "listeners")).clear();
		set(Configuration.class, null, "currentCampaign", null);
		set(Configuration.class, null, "pauseCampaignDisplay", false);
		Configuration.setMaximumBackgroundTimeWithinSession(120);
		Object database = get(Database.class, null, "instance");
		if (database != null) {
			((SQLiteOpenHelper) get(Database.class, database, "helper")).close();
		}
		set(Database.class, null, "instance", null);
		set(LogManager.class, null, "logManagerObject", null);
		set(CampaignTriggerManager.class, null, "instance", null);
		set(HTTPRequest.class, null, "downloadsDirectory", null);
		((List<?>) get(CampaignService.class, null, "waiting")).clear();
		shadowOf(app).clearStartedServices();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
		JobWork.ENQUEUED.clear();
		if (server != null) {
			server.stop();
		}
		server = AnalyticsServer.start(0);
		app.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE).edit()
				.putString("com.dorbevex.prefs.key_protocol", "http")
				.putString("com.dorbevex.prefs.key_domain", "127.0.0.1:" + server.getPort())
				.commit();
		return server;
	}

	/**
	 * Stops the stand-in and starts it again on its port after the delay, on another thread.
	 */
	public static Thread serverDownFor(long millis) throws Exception {
		int port = server.getPort();
		server.stop();
		Thread restart = new Thread(() -> {
			try {
				Thread.sleep(millis);
				server = AnalyticsServer.start(port);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		restart.start();
		return restart;
	}

	/** Runs the SDK services started or enqueued so far, and those that they start, in order. */
	public static void runServices(Application app) throws ReflectiveOperationException {
		boolean ran = true;
		while (ran) {
			ran = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				run(intent);
				ran = true;
			}
			while (!JobWork.ENQUEUED.isEmpty()) {
				run(JobWork.ENQUEUED.remove(0));
				ran = true;
			}
		}
	}

	/** Handles the intent on the SDK service it names, as the service's worker thread would. */
	private static void run(Intent intent) throws ReflectiveOperationException {
		String name = intent.getComponent().getClassName();
		if (!name.startsWith("com.dorbevex.")) {
			return;
		}
		Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
		ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
		Method handle = service.get() instanceof JobIntentService
				? JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class)
				: IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service.get(), intent);
		service.destroy();
	}

	/**
	 * The app's start as its process runs it: the SDK's init (TrackersFollowAnalytics, as
	 * DocuShareApp.onCreate calls it), then the launcher, which opens the main screen and finishes,
	 * so the app is in the foreground; the SDK's work is run.
	 */
	public static ActivityController<MainActivity> startApp(Application app) throws ReflectiveOperationException {
		TrackersFollowAnalytics.enableTracking(app);
		new ApplicationPreferences(app).setTutorialShown(true);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(start.get()).getNextStartedActivity()).setup();
		start.pause().stop().destroy();
		runServices(app);
		return main;
	}

	/** The logs of that name which the stand-in received, oldest first. */
	public static List<JSONObject> sentLogs(String name) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		for (AnalyticsServer.Request request : server.getRequests("/api/logs")) {
			JSONArray logs = new JSONObject(request.body()).getJSONArray("logs");
			for (int i = 0; i < logs.length(); i++) {
				if (name.equals(logs.getJSONObject(i).getString("name"))) {
					found.add(logs.getJSONObject(i));
				}
			}
		}
		return found;
	}

	/** The rows of a query on the SDK's database, each row's columns as strings. */
	public static List<List<String>> query(Context context, String sql, String... args) {
		List<List<String>> rows = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("faagent").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor cursor = db.rawQuery(sql, args)) {
			while (cursor.moveToNext()) {
				List<String> row = new ArrayList<>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.add(cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			db.close();
		}
		return rows;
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
