/*
 * Saves edited properties of one CMIS object through an EditPropertiesTask on the current session,
 * showing a progress dialog meanwhile. The updated CmisObject result goes to an
 * EditPropertiesTaskFragmentListener. The static helpers add, find, remove and re-attach the
 * listener, all by locating the fragment through TAG in a FragmentManager, which lets a recreated
 * screen reconnect to a running edit.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.EditPropertiesTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.EditPropertiesTaskParam;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * See {@link EditPropertiesTask}
 */
public class EditPropertiesTaskFragment extends BaseTaskFragment<CmisObject, EditPropertiesTaskFragment.EditPropertiesTaskFragmentListener> {
	private static final String KEY_OBJECT_ID = "object_id";
	private static final String KEY_PROPERTIES = "properties";
	private static final String TAG = "EditPropertiesTaskFragment";
	private EditPropertiesTask task;

	/**
	 * The properties arrive already encoded as bytes and are passed unchanged to the task
	 * parameter.
	 */
	public static EditPropertiesTaskFragment create(String objectId, byte[] properties) {
		Bundle args = new Bundle();
		args.putString(KEY_OBJECT_ID, objectId);
		args.putByteArray(KEY_PROPERTIES, properties);
		return Fragments.setArguments(new EditPropertiesTaskFragment(), args);
	}

	public static void add(String objectId, byte[] properties, FragmentManager fm, EditPropertiesTaskFragmentListener listener) {
		TaskFragments.addFragment(fm, listener, create(objectId, properties));
	}
	
	public static void remove(FragmentManager fm) {
		TaskFragments.removeFragment(fm, find(fm));
	}

	public static EditPropertiesTaskFragment find(FragmentManager fm) {
		return TaskFragments.findByTag(fm, TAG);
	}

	/**
	 * Lets a recreated screen attach itself to the fragment still running the edit, so a result
	 * held by the base class can then be delivered.
	 */
	public static void setListener(FragmentManager fm, EditPropertiesTaskFragmentListener listener) {
		TaskFragments.setListener(listener, find(fm));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();

		// The parameter is built from the arguments before the task exists, and both are created
		// only once because the base class retains this instance.
		final EditPropertiesTaskParam param = new EditPropertiesTaskParam(args.getString(KEY_OBJECT_ID), args.getByteArray(KEY_PROPERTIES));

		// The override sends the result to handleTaskResult, and onTaskCreated records the task so
		// cancelTask can stop it.
		task = (EditPropertiesTask) onTaskCreated(new EditPropertiesTask(getSession(), getActivity()) {
			protected void onPostExecute(final Result<CmisObject> result) {
				handleTaskResult(result);
			};
		});

		task.execute(param);
	}

	@Override
	protected void notifyResult() {
		listener.onEditPropertiesTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.edit_object_properties_progress_message;
	}

	/**
	 * Listener for this {@link Fragment}
	 */
	public interface EditPropertiesTaskFragmentListener {
		void onEditPropertiesTaskFinished(final Result<CmisObject> result);
	}
}
