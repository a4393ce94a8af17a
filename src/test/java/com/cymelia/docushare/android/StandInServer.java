package com.cymelia.docushare.android;

import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.server.DocuShareServer;

/**
 * The document server stand-in (stubs/docushare-server), started once on a free local port, and
 * accounts that point at it.
 */
public final class StandInServer {

	private static DocuShareServer server;

	private StandInServer() {
	}

	public static synchronized DocuShareServer get() throws Exception {
		if (server == null) {
			server = DocuShareServer.start(0);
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
