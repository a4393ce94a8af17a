/*
 * Turns a running byte count into percentage checkpoints. Each processAdvance adds to the count
 * and computes the percentage of endValue, then calls the listener only when that percentage has
 * moved by at least step since the last reported checkpoint.
 */
package com.cymelia.docushare.android.helpers.progress;

public class ProgressHelper {

	private long     currentValue;
	
	private long   endValue;
	
	private int    step;
	
	private int    lastCheckPoint;
	
	private Listener listener;
	
	public static interface Listener {

		void onProgressCheckPoint(int progressValue, long total);
		
	}
	
	public ProgressHelper(int step, long endValue, Listener listener) {
		if (step < 1 || step > 100) {
			throw new IllegalArgumentException("unexpected step (" + step + ")");
		}

		this.step       = step;
		this.listener   = listener;
		this.endValue   = endValue;
	}
	
	public void processAdvance(int advanceStep) {
		currentValue += advanceStep;
		final int currentProgress = (int)(100f * currentValue/endValue);
		
		if (lastCheckPoint == currentProgress) {
			return;
		}
		
		// With a step of 1, every change in whole percent is reported as it is.
		if (step == 1) {
			listener.onProgressCheckPoint(currentProgress, currentValue);
			lastCheckPoint = currentProgress;
			return;
		}
		
		if (currentProgress - lastCheckPoint < step) {
			return;
		}
		
		// With step 10, last checkpoint 0 and a jump to 27%, the loop visits 10, 20 and 30, then
		// reports 30: the first step boundary at or above the current percentage.
		int nextCheckPoint = lastCheckPoint;
		do {
			nextCheckPoint += step;
		} while (nextCheckPoint < currentProgress);
	
		listener.onProgressCheckPoint(nextCheckPoint, currentValue);
		lastCheckPoint = nextCheckPoint;
	}
		
}
