/*
 * Loads the CMIS type definition whose id is the first argument from the task's session, wraps it
 * in ObjectTypeTaskData and converts any failure through ErrorHelper.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;

import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;

import org.apache.chemistry.opencmis.client.api.Session;

public class ObjectTypeTask extends BaseSessionTask<String, Void, ObjectTypeTaskData> {

	public ObjectTypeTask(Session session, Context context) {
		super(session, context);
	}

	@Override
	protected ObjectTypeTaskData produceData(String... args) throws Exception {
		try {
			// An empty args array also throws here, and that exception goes through the same
			// conversion.
			return new ObjectTypeTaskData(session.getTypeDefinition(args[0]));
		} catch (Exception e) {
			throw ErrorHelper.convertSimpleSessionActionError(e);
		}
	}

}
