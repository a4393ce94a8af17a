/*
 * Logs an account in to a CMIS server. The session parameters derived from the request are used
 * first to list the server's repositories, then, with the first repository's id added, to open a
 * session. The session is returned with the account id, and a print/email availability entry for
 * the account is created in a shared application-wide map.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.task.base.NetworkingDataTask;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;

public class LoginTask extends NetworkingDataTask<LoginTaskParam, Void, LoginTaskData> {

	public LoginTask(Context context) {
		super(context);
	}

	@Override
	protected LoginTaskData produceData(LoginTaskParam... args) throws Exception {
		LoginTaskParam param = args[0];

		Map<String, String> parameters = SessionHelper.getSessionParameters(param);

		SessionFactory factory = SessionFactoryImpl.newInstance();

		List<Repository> repositories = factory.getRepositories(parameters);

		// Only the first repository is used; an empty list makes get(0) throw, and the login
		// fails.
		parameters.put(SessionParameter.REPOSITORY_ID, repositories.get(0).getId());

		Session session = factory.createSession(parameters);

		@SuppressWarnings("deprecation")
		LoginTaskData result = new LoginTaskData(param.account.id, session);

		// An existing entry is kept, so logging in again does not reset the account's availability
		// state.
		if (DocuShareApp.dSPrintSendAvailabilityMap.get(param.account.id) == null){
			DSPrintEmailAvailabilityItem dSPrintEmailAvailabilityItem = new DSPrintEmailAvailabilityItem();
			DocuShareApp.dSPrintSendAvailabilityMap.put(param.account.id,dSPrintEmailAvailabilityItem);
		}

		return result;

	}

}
