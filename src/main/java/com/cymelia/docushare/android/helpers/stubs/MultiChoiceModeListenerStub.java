package com.cymelia.docushare.android.helpers.stubs;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * A {@link AbsListView.MultiChoiceModeListener} that does nothing, so subclasses override only the
 * callbacks they need. The boolean callbacks report that nothing was handled.
 */
public class MultiChoiceModeListenerStub implements AbsListView.MultiChoiceModeListener {

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
	}
}
