/*
 * Defines a display mode of the file browser. inflateContainer builds the screen container and
 * wraps it in a ContainerViewHolder, createView inflates or reuses a row view for an item type,
 * and fillView binds an ItemModel into that view. The three setters register info and upload
 * callbacks and return the strategy, so calls can be chained.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

public interface ModeStrategy {
	/**
	 * Looks up the list and swipe-refresh views once, at construction; either field is null if the
	 * inflated root lacks that id.
	 */
	public static class ContainerViewHolder {
		public final View root;
		public final AbsListView absListView;
		public final SwipeRefreshLayout swipeRefreshLayout;
		public ContainerViewHolder(View root) {
			this.root = root;
			this.absListView = find(android.R.id.list);
			this.swipeRefreshLayout = find(R.id.swipe_refresh);
		}
		/**
		 * The cast is unchecked and resolved from the assignment target, so a view of the wrong
		 * type fails with ClassCastException inside the constructor.
		 */
		private <T extends View> T find(int id) {
			return (T) root.findViewById(id);
		}
	};
	ContainerViewHolder inflateContainer(LayoutInflater inflater);
	View createView(ItemModel.Type itemType, View convertView, LayoutInflater inflater, ViewGroup root);
	View fillView(View inflatedView, int position, ItemModel modelHolder, boolean showProgress,
				  DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction);
	ModeStrategy setOnInfoButtonClickListener(ViewModeAdapter.ItemClickListener onInfoButtonClickListener);
	ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback callback);
	ModeStrategy setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback callBack);
}
