/*
 * Base click listener that drops clicks arriving within a safety delay of the last one it handled;
 * subclasses implement click.
 */
package com.cymelia.docushare.android.helpers;

import android.view.View;

public abstract class ClickListener implements View.OnClickListener {

	private final static int SAFETY_DELAY = 2 * 1000;
	private long lastClickProcessed = -1;

	@Override
	public void onClick(View view) {
		// -1 means nothing handled yet; afterwards a click passes only once more than
		// getSafetyDelay() ms (default 2000) have elapsed.
		if (-1 == lastClickProcessed || System.currentTimeMillis() - lastClickProcessed > getSafetyDelay()) {
			click(view);
			// Stamped after click returns, so the delay is counted from the end of the handler.
			lastClickProcessed = System.currentTimeMillis();
		}
	}

	protected void resetLastClickProcessed() {
		lastClickProcessed = -1;
	}

	protected abstract void click(View view);

	protected int getSafetyDelay() {
		return SAFETY_DELAY;
	}

}
