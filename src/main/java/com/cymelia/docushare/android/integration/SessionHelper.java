/*
 * Builds the OpenCMIS session parameter map for an account. A cached set of shared entries is
 * copied and extended with the account's credentials and service URL. The shared entries are basic
 * auth, the AtomPub binding, this app's HTTP invoker and authentication provider classes, a
 * user-agent string and a 30-second read timeout. The user-agent entry uses the custom key that
 * DocuShareAuthenticationProvider reads when its session is set.
 */
package com.cymelia.docushare.android.integration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class SessionHelper {

	private static Map<String, String> baseSessionParameters = null;
	
	private static String appVersion = null;
	
	private SessionHelper() {
	}

	/**
	 * Returns immutable map of common parameters required
	 */
	private static Map<String, String> getBaseSessionParameters(Context context) {
		// The map is built on the first call and kept for the life of the process, so the app
		// version and OS release captured then are reused and later context arguments are ignored.
		if (baseSessionParameters == null) {
			final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

			builder.put("org.apache.chemistry.opencmis.binding.auth.http.basic", String.valueOf(true));
			builder.put("org.apache.chemistry.opencmis.binding.spi.type",       BindingType.ATOMPUB.value());
			builder.put("org.apache.chemistry.opencmis.binding.httpinvoker.classname", DocuShareHttpInvoker.class.getCanonicalName());
			builder.put("org.apache.chemistry.opencmis.binding.auth.classname", DocuShareAuthenticationProvider.class.getCanonicalName());
			builder.put(
				"com.cymelia.docushare.android.user_agent",
				"Xerox_DocuShare 1.5 rv:"
					+ getAppVersion(context) 
					+ " (Android OS " 
					+ Build.VERSION.RELEASE
					+ "; %LOCALE%) Cogniance"
			);

			// OpenCMIS reads this value as milliseconds.
			builder.put("org.apache.chemistry.opencmis.binding.readtimeout", "30000");

			baseSessionParameters = builder.build();
		}
		return baseSessionParameters;
	}

	public static Map<String, String> getSessionParameters(LoginTaskParam loginTaskParam) {
		final Account account = loginTaskParam.account;

		// The cached map is immutable, so it is copied into a HashMap before the account-specific
		// entries are added.
		final Map<String, String> sessionParameters = Maps.newHashMap(getBaseSessionParameters(loginTaskParam.context));
		// The CMIS user name is the domain and username joined by a slash; for example, domain
		// corp and user ann give corp/ann.
		sessionParameters.put("org.apache.chemistry.opencmis.user",     account.domain + "/" + account.username);
		sessionParameters.put("org.apache.chemistry.opencmis.password", account.password);
		// The service document path is appended directly to the base URL with no separator added,
		// so the path has to carry its own leading slash.
		sessionParameters.put("org.apache.chemistry.opencmis.binding.atompub.url", getAccountBaseUrl(account) + account.serviceDocument);

		return sessionParameters;
	}

	public static String getAccountBaseUrl(final Account account) {
		// Setting https to true with port 8443 yields the https scheme, then the server address,
		// then :8443; a null or empty port leaves the port out.
		return (account.https ? "https" : "http") + "://" +
				account.serverAddress +
				(Strings.isNullOrEmpty(account.port) ? "" : ":" + account.port);
	}

	private static String getAppVersion(Context context) {
		if (appVersion == null) {
			PackageManager pm   = context.getPackageManager();
			String packageName  = context.getPackageName();
			PackageInfo info;
		
			// The lookup is for the app's own package, so a missing package is unexpected and is
			// rethrown unchecked.
			try {
				info = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
			
			appVersion = info.versionName;
		}
		
		return appVersion;
	}
}
