package com.cymelia.docushare.android.helpers;

import android.view.View;

/**
 * A {@link CheckedTextViewClickListener} without the safety delay: every click toggles the view
 * and calls back, so the checked state never lags behind quick taps.
 */
public abstract class UnsafeCheckedTextViewClickListener extends CheckedTextViewClickListener {

	@Override
	public void onClick(View view) {
		click(view);
	}
}
