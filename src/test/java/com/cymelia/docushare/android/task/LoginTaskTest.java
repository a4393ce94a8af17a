/*
 * Tests login against StandInServer: a correct password yields a session whose root folder lists
 * Welcome, a wrong one fails, and getSessionParameters builds the CMIS user and AtomPub URL from
 * the account.
 */
package com.cymelia.docushare.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.cymelia.docushare.android.StandInServer;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.FolderTaskParam;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.ArrayList;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void logsInAndListsRootFolder() throws Exception {
		Result<LoginTaskData> login = new LoginTask(context)
				.execute(new LoginTaskParam(StandInServer.account("a1", "PASSWORD_PLACEHOLDER"), context)).get();
		// The error is put in the message so a failed login shows why.
		assertTrue(String.valueOf(login.error), login.success);

		Result<FolderTaskData> folder = new FolderTask(login.data.session, context)
				.execute(new FolderTaskParam("", new ArrayList<String>())).get();
		assertTrue(String.valueOf(folder.error), folder.success);
		ArrayList<String> names = new ArrayList<>();
		for (CmisObject child : folder.data.cmisObjects) {
			names.add(child.getName());
		}
		assertTrue(names.toString(), names.contains("Welcome"));
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		Result<LoginTaskData> login = new LoginTask(context)
				.execute(new LoginTaskParam(StandInServer.account("a2", "wrong"), context)).get();
		assertFalse(login.success);
	}

	@Test
	public void sessionParametersNameTheAccountsServer() throws Exception {
		Map<String, String> parameters = SessionHelper.getSessionParameters(
				new LoginTaskParam(StandInServer.account("a3", "secret"), context));
		// The CMIS user is the account's domain and user name joined by a slash.
		assertEquals("DocuShare/demo_user", parameters.get("org.apache.chemistry.opencmis.user"));
		// The AtomPub URL is built from the loopback address, the server's port and the fixed
		// connector path.
		assertEquals("http://127.0.0.1:" + StandInServer.get().getPort() + "/docushare/ds_mobile_connector/atom",
				parameters.get("org.apache.chemistry.opencmis.binding.atompub.url"));
	}
}
