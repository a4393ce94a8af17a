package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.integration.SessionHelper;
import com.cymelia.docushare.android.task.base.NetworkingDataTask;
import com.cymelia.docushare.android.task.param.LoginTaskParam;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;

/**
 * Checks that an account can log in, by opening a session the way LoginTask does. The session is
 * not kept, and nothing is stored; a failed login ends as a failed Result.
 */
public class LoginTestTask extends NetworkingDataTask<LoginTaskParam, Void, Boolean> {

	public LoginTestTask(Context context) {
		super(context);
	}

	@Override
	protected Boolean produceData(LoginTaskParam... args) throws Exception {
		Map<String, String> parameters = SessionHelper.getSessionParameters(args[0]);

		SessionFactory factory = SessionFactoryImpl.newInstance();

		List<Repository> repositories = factory.getRepositories(parameters);

		// Binds to the first repository, as LoginTask does; an empty list fails here.
		parameters.put(SessionParameter.REPOSITORY_ID, repositories.get(0).getId());

		factory.createSession(parameters);

		return true;
	}

}
