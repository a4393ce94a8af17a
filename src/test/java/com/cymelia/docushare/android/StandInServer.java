package com.cymelia.docushare.android;

import android.app.Application;

import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.server.DocuShareServer;

import org.robolectric.RuntimeEnvironment;

/**
 * The document server stand-in (stubs/docushare-server), started afresh on a free local port for
 * each test (each test has an application of its own), and accounts that point at it.
 */
public final class StandInServer {

	private static DocuShareServer server;
	private static Application application;

	private StandInServer() {
	}

	public static synchronized DocuShareServer get() throws Exception {
		if (application != RuntimeEnvironment.getApplication()) {
			if (server != null) {
				server.stop();
			}
			server = DocuShareServer.start(0);
			application = RuntimeEnvironment.getApplication();
		}
		return server;
	}

	/** An account of the stand-in's user demo_user with the given password. */
	public static Account account(String id, String password) throws Exception {
		Account account = new Account();
		account.id = id;
		account.description = "Stand-in " + id;
		account.serverAddress = "127.0.0.1";
		account.port = String.valueOf(get().getPort());
		account.serviceDocument = "/docushare/ds_mobile_connector/atom";
		account.domain = "DocuShare";
		account.username = "demo_user";
		account.password = password;
		account.accountColor = "#218ACE";
		return account;
	}
}
