package com.cymelia.docushare.android.fragment.view.adapter;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of a download row in progress, kept in the row's tag. Filled by whoever inflates the
 * row; progressLabel and progressBar lie inside progressContainer.
 */
public class DownloadItemViewHolder {
	public ImageView icon;
	public TextView name;
	public TextView failedDownloadTag;
	public ViewGroup progressContainer;
	public TextView progressLabel;
	public ProgressBar progressBar;
	public ImageButton cancelButton;
	public ImageButton retryButton;
	public TextView description;
}
