/*
 * Debounced click listener for CheckedTextViews that flips the check state and then reports it.
 */
package com.cymelia.docushare.android.helpers;

import android.view.View;
import android.widget.CheckedTextView;

public abstract class CheckedTextViewClickListener extends ClickListener {

	@Override
	protected void click(View pView) {
		final CheckedTextView checkedTextView = (CheckedTextView) pView;
		// Toggling happens before the callback, so pIsChecked is the new state; any other view
		// type fails at the cast.
		checkedTextView.toggle();
		clickTextView(checkedTextView, checkedTextView.isChecked());
	}

	protected abstract void clickTextView( CheckedTextView pCheckedTextView, boolean pIsChecked);
}
