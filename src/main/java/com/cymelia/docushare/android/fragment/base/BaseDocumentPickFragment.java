/*
 * Lists documents so the user can pick some and returns their URIs to the calling activity.
 * onCreate builds the adapter and the multi-select listener, then loads the filtered documents in
 * the background, newest order first by reverse natural ordering. onCreateView binds the list and
 * turns on multi-select only when the launching intent asks for it. A single tap or the
 * action-mode menu item leads to onDocumentPicked, which maps adapter positions to URIs, puts them
 * under KEY_URIS, sets RESULT_OK and finishes the activity.
 */
package com.cymelia.docushare.android.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.base.BaseDocumentPickActivity;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseListAdapter;
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.provider.BaseDocumentProvider;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseDocumentPickFragment<Document extends BaseDocument> extends BaseDocumentFragment<Document> {
	// ---------------
	// Fields -
	// ---------------
	public static final String KEY_URIS = "uris";

	private static final String TAG = BaseDocumentPickFragment.class.getSimpleName();

	protected ListView listView;
	protected ActionMode actionMode;

	protected BaseListAdapter<Document> adapter;
	protected AbsListView.MultiChoiceModeListener multiChoiceModeListener;

	// ---------------
	// Lifecycle -
	// ---------------
	public BaseDocumentPickFragment(BaseDocumentProvider.BaseDocumentHelper<Document> helper) {
		super(helper);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The retained instance keeps the adapter, the listener and the loaded data across
		// configuration changes, so the load in onCreate is not repeated.
		setRetainInstance(true);

		adapter = createListAdapter();

		multiChoiceModeListener = new MultiChoiceModeListenerStub() {
			// Holds the positions that are checked now; it is emptied when the action mode ends.
			Set<Integer> positions = Sets.newHashSet();

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Saved so that onReload can end the action mode when the item count changes.
				actionMode = mode;
				mode.getMenuInflater().inflate(R.menu.pick_context, menu);
				return true;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				if (checked)
					positions.add(position);
				else
					positions.remove(position);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Passes every checked position at once, not just the one last touched.
				onDocumentPicked(positions);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				positions.clear();
				actionMode = null;
			}

		};

		new DataTask<Void, Void, List<Document>>() {
			@Override
			protected List<Document> produceData(Void... params) throws Exception {
				// Sorting uses the documents' own natural order, reversed; the immutable copy
				// rejects null elements, so a null in the DAO's values makes the task fail.
				return Ordering.natural().reverse().immutableSortedCopy(documentDao.filteredValues());
			}

			@Override
			protected void onPostExecute(Result<List<Document>> result) {
				// On failure nothing is reloaded, and the list keeps its current items or its
				// empty view.
				if (result.success)
					onReload(result.data);
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.list, container, false);

		listView = (ListView) content.findViewById(android.R.id.list);
		TextView emptyView = (TextView) content.findViewById(android.R.id.empty);
		// The empty view shows whenever the adapter has no items, including before the background
		// load finishes.
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap outside action mode picks only that one row and returns at once.
				onDocumentPicked(Sets.newHashSet(position));
			}
		});

		// Multi-select is off unless the caller sets KEY_MULTIPLE to true.
		boolean multiple = getActivity().getIntent().getBooleanExtra(BaseDocumentPickActivity.KEY_MULTIPLE, false);
		if (multiple) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			listView.setMultiChoiceModeListener(multiChoiceModeListener);
		}

		return content;
	}

	// ---------------
	// Abstract Methods -
	// ---------------
	protected abstract BaseListAdapter<Document> createListAdapter();

	// ---------------
	// Impl -
	// ---------------
	private void onReload(List<Document> data) {
		// Example: 5 items before and 6 after means the action mode is finished, and the
		// listener's onDestroyActionMode clears the saved positions; an equal count leaves the
		// selection as it is.
		final int countBeforeReloading = adapter.getCount();
		adapter.reload(data);
		final int countAfterReloading = adapter.getCount();

		// checked positions are no longer valid once the item count changes
		if (countBeforeReloading != countAfterReloading && actionMode != null) {
			actionMode.finish();
			actionMode = null;
		}
	}

	@Override
	protected void onDateFormatSettingChanged() {
		// Redraws the rows so that dates show in the new format.
		adapter.notifyDataSetChanged();
	}

	protected void onDocumentPicked(Set<Integer> positions) {
		FragmentActivity activity = getActivity();
		Intent intent = activity.getIntent();

		// URIs follow the set's iteration order, which need not match list order or the order the
		// rows were checked.
		ArrayList<Uri> uris = Lists.newArrayListWithExpectedSize(positions.size());
		for (int position : positions) {
			Document document = adapter.getItem(position);
			Uri uri = getUri(document);
			uris.add(uri);
		}

		// The activity's own launching intent carries the result, so its original extras go back
		// together with the URIs.
		intent.putParcelableArrayListExtra(KEY_URIS, uris);
		activity.setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}

	@Override
	public String getBackStackTag() {
		// Used as the back-stack name when this fragment is pushed through
		// startFragmentInBackStack.
		return TAG;
	}
}
