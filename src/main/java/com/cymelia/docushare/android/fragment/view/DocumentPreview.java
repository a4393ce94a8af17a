package com.cymelia.docushare.android.fragment.view;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

/**
 * Screen checks that decide whether the document list stays beside the preview.
 */
public class DocumentPreview {

	private DocumentPreview() {
	}

	public static boolean isLayoutAtLeastLarge(Fragment fragment) {
		return fragment.getResources().getConfiguration()
				.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	public static boolean isOrientationLandscape(Fragment fragment) {
		return fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
