package com.cymelia.docushare.android.fragment.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of a new document upload row, kept in the row's tag. Filled by whoever inflates the
 * row; progressLabel and progressBar lie inside progressContainer.
 */
public class UploadItemViewHolder {
	public ImageView icon;
	public View retryCancelBtnsGap;
	public TextView name;
	public TextView failedUploadTag;
	public ViewGroup progressContainer;
	public TextView progressLabel;
	public ProgressBar progressBar;
	public ImageButton cancelButton;
	public ImageButton retryButton;
	public TextView description;
}
