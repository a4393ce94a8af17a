/*
 * Tracks which folder is listed and its path to the root, and loads it through a
 * FolderTaskFragment on top of RetryBackOnErrorDataState. Arguments arrive through put and
 * onCreate. compute starts a task or reattaches to a running one, and onFolderTaskFinished adopts
 * the folder id and path the task reports. onCreate also records the folder that was shown before
 * a change, so onBack can replay the earlier result without a new load when that result is for the
 * same folder.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.FolderTaskFragment;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class FolderDataState extends
		RetryBackOnErrorDataState<FolderTaskData> implements
		FolderTaskFragment.FolderTaskFragmentListener {

	/**
	 * Folder id onCreate falls back to when neither the Bundle nor the current field has one.
	 */
	public static final String VALUE_ROOT_DIRECTORY = "";

	private static final String TAG = "FolderDataState";
	public static final String KEY_FOLDER_ID = FolderDataState.class
			.getSimpleName() + ".folder_id";
	public static final String KEY_GO_UP = FolderDataState.class
			.getSimpleName() + ".go_up";
	public static final String KEY_REFRESH = FolderDataState.class
			.getSimpleName() + ".refresh";
	public static final String KEY_PATH_TO_ROOT = FolderDataState.class
			.getSimpleName() + ".path_to_root";

	public static Bundle put(Bundle target, String folderId,
			ArrayList<String> pathToRoot, boolean goUp, boolean refresh) {
		target.putString(KEY_FOLDER_ID, folderId);
		target.putBoolean(KEY_GO_UP, goUp);
		target.putBoolean(KEY_REFRESH, refresh);
		target.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
		return target;
	}

	private String folderId;
	private ArrayList<String> pathToRoot;
	private boolean goUp;
	private boolean refresh;
	/**
	 * Set only in onCreate, when the folder changes or goUp or refresh is requested; onBack clears
	 * it after use.
	 */
	private String previousFolderId;

	public FolderDataState(Fragment fragment) {
		super(fragment, TAG, R.string.error_title_reading_collection);
	}

	@Override
	public void onFolderTaskFinished(Result<FolderTaskData> taskResult) {
		if (taskResult.success) {
			// The folder id and path are taken from the task result, so isReady, which compares
			// against result.data.folder, holds for this result.
			folderId = taskResult.data.folder.getId();
			pathToRoot = taskResult.data.pathToRoot;
			goUp = false;
			refresh = false;
		}
		onTaskFinished(taskResult, findFolderTaskFragment());
	}

	@Override
	public boolean onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clean(findFolderTaskFragment());

		// This local shadows the field and captures the folder id before it is overwritten below.
		String previousFolderId = folderId;
		// Picks the first non-null value among the Bundle value, the current field and
		// VALUE_ROOT_DIRECTORY; the last is never null, so find always succeeds.
		folderId = Iterables.find(Lists.newArrayList(savedInstanceState.getString(KEY_FOLDER_ID), folderId, VALUE_ROOT_DIRECTORY),
				Predicates.notNull());
		// The path is chosen in the same order, from the Bundle and then the current field, with a
		// new empty list passed as the default.
		pathToRoot = firstNotNullOrDefault(savedInstanceState.getStringArrayList(KEY_PATH_TO_ROOT),
				pathToRoot, Lists.<String> newArrayList());
		goUp = savedInstanceState.getBoolean(KEY_GO_UP);
		refresh = savedInstanceState.getBoolean(KEY_REFRESH);

		// If the field held "A" and the Bundle brings "B", previousFolderId becomes "A"; the same
		// id with neither flag set keeps the earlier value.
		if (!Objects.equal(folderId, previousFolderId) || refresh || goUp) {
			this.previousFolderId = previousFolderId;
		}

		return true;
	}

	@Override
	public Bundle onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		return put(outState, folderId, pathToRoot, goUp, refresh);
	}

	@Override
	public void onResume(Bundle savedInstanceState) {
		super.onResume(savedInstanceState);
		setListener(this, findFolderTaskFragment());
	}

	@Override
	public void onPause(Bundle savedInstanceState) {
		super.onPause(savedInstanceState);
		setListener(findFolderTaskFragment());
	}

	@Override
	public boolean isReady() {
		// super.isReady is checked first, and && stops there when it fails, before result.data is
		// read.
		return super.isReady()
				&& result.data.folder.getId().equals(folderId) && !goUp && !refresh;
	}

	@Override
	protected boolean onBack() {
		// Only a successful earlier result for exactly the remembered folder is replayed.
		if (previousFolderId != null && previousResult != null
				&& previousResult.success
				&& Objects.equal(previousResult.data.folder.getId(), previousFolderId)) {
			result = null;
			previousFolderId = null;
			// Replaying through onFolderTaskFinished restores the folder id and path and clears
			// goUp and refresh, just as a finished task would.
			onFolderTaskFinished(previousResult);
			return true;
		}
		return false;
	}

	@Override
	public void compute() {
		// Because && stops early, nothing is added when onPreCompute returns false or when
		// setListener returns a non-null value.
		if (onPreCompute()
				&& setListener(this, findFolderTaskFragment()) == null) {
			addFragment(this,
					FolderTaskFragment.create(folderId, pathToRoot, goUp));
		}
	}

	private FolderTaskFragment findFolderTaskFragment() {
		return (FolderTaskFragment) findFragmentByTag(FolderTaskFragment.TAG);
	}

}
