/*
 * Creates a CMIS folder under a given parent in a background task, while the base class shows a
 * progress dialog, and passes the task's result to a CreateCollectionTaskFragmentListener. The
 * static helpers build the argument bundle and attach the fragment. onCreate turns the properties
 * bundle into a map and starts the task once. The base class then holds the result until a
 * listener is set and the fragment is resumed.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.CreateCollectionTask;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.CreateCollectionTaskParam;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * See {@link CreateCollectionTask}
 */
public class CreateCollectionTaskFragment extends BaseTaskFragment<CreateCollectionTaskData, CreateCollectionTaskFragment.CreateCollectionTaskFragmentListener> {
	private static final String KEY_PARENT_FOLDER_ID = "parent_folder_id";
	private static final String KEY_PROPERTIES = "properties";
	private static final String TAG = "CreateCollectionTaskFragment";
	private CreateCollectionTask task;

	public static CreateCollectionTaskFragment create(String parentFolderId, Bundle properties) {
		Bundle args = new Bundle();
		// These literal keys have the same values as KEY_PARENT_FOLDER_ID and KEY_PROPERTIES, so
		// onCreate finds them whichever form it reads.
		args.putString("parent_folder_id", parentFolderId);
		args.putBundle("properties", properties);
		return Fragments.setArguments(new CreateCollectionTaskFragment(), args);
	}

	public static void add(String parentFolderId, Bundle properties, FragmentManager fm, CreateCollectionTaskFragmentListener listener) {
		// Writes the CMIS object type into the caller's own bundle before it is stored, so the new
		// object is created as a folder whatever type the caller had put there.
		properties.putString("cmis:objectTypeId", BaseTypeId.CMIS_FOLDER.value());
		TaskFragments.addFragment(fm, listener, create(parentFolderId, properties));
	}

	public static CreateCollectionTaskFragment find(FragmentManager fm) {
		return TaskFragments.findByTag(fm, TAG);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// set up parameters
		final Bundle propertiesBuddle = args.getBundle("properties");
		// Each value is read back with getSerializable, so every value in the bundle must be
		// Serializable; for example a bundle holding "cmis:name" = "Reports" and
		// "cmis:objectTypeId" = "cmis:folder" becomes a map with those same two entries.
		final Map<String, Object> propertiesMap = new HashMap<String, Object>();
		for (String key : propertiesBuddle.keySet()) {
			propertiesMap.put(key, propertiesBuddle.getSerializable(key));
		}

		// The override sends the finished result to handleTaskResult, and onTaskCreated records
		// the task so cancelTask can stop it.
		task = (CreateCollectionTask) onTaskCreated(new CreateCollectionTask(getSession(), getActivity()) {
			protected void onPostExecute(final Result<CreateCollectionTaskData> result) {
				handleTaskResult(result);
			};
		});

		task.execute(new CreateCollectionTaskParam(args.getString(KEY_PARENT_FOLDER_ID), propertiesMap));
	}

	@Override
	protected void notifyResult() {
		listener.onCreateCollectionTaskFinished(result);
	}

	@Override
	public String tag() {
		return TAG;
	}

	@Override
	protected int getProgressDialogMessageResId() {
		return R.string.creating_collection;
	}
	
	/**
	 * Listener for this {@link Fragment}
	 */
	public interface CreateCollectionTaskFragmentListener {
		void onCreateCollectionTaskFinished(Result<CreateCollectionTaskData> result);
	}
}
