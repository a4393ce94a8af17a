/*
 * Static helpers for progress dialogs: one pushes byte counts into a dialog along with a
 * human-readable size label, and the others apply the app's button and horizontal-bar styling from
 * resources.
 */
package com.cymelia.docushare.android.helpers.progress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Button;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;

public class ProgressDialogHelper {

	/**
	 * The label is built from the unscaled byte values, so it shows true sizes even when the bar
	 * values are shrunk below; a max of -1 means the total is unknown and leaves the total out of
	 * the label.
	 */
	public static void updateProgress(Context context, long max, long value, ProgressDialog dialog) {

		final NormalFileSizeFunction fileSizeApplier = new NormalFileSizeFunction(context);
		String format = fileSizeApplier.apply(value);
		if (max != -1) {
			format = format + "/" + fileSizeApplier.apply(max);
		}
		
		// scale the values down so that they fit into int
		if (Math.max(max, value) > Integer.MAX_VALUE) {
			// Values above the int range are first divided by 1024, and anything still too large
			// is divided by a further 1048576; for example, 5,000,000,000 becomes 4,882,812 after
			// the first step.
			max /= 1024;
			value /= 1024;

			if (Math.max(max, value) > Integer.MAX_VALUE) {
				max /= 1048576;
				value /= 1048576;
			}
		}

		// A zero total gives a full bar (1 of 1) and an unknown total of -1 is shown as 1; when
		// value was large, scaling has already truncated -1 to 0, so it takes the zero branch.
		if (max <= 0) {
			if (max == 0) {
				max += 1;
				value += 1;
			}
			if (max == -1) {
				max = 1; 
			}
		}
		
		dialog.setMax((int) max);
		dialog.setProgress((int) value);
		dialog.setProgressNumberFormat(format);
	}

	public static void setCancelButtonStyle(Button button, Context context) {
		button.setBackgroundResource(R.drawable.dialog_btn_negative);
		button.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		button.setTextColor(context.getResources().getColor(R.color.white));
	}
	
	public static void setHorizontalProgressStyle(ProgressDialog dialog, Context context) {
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		Resources resources = context.getResources();
		dialog.setProgressDrawable(resources.getDrawable(R.drawable.docushare_theme_progress_horizontal_holo_light));
		dialog.setIndeterminateDrawable(resources.getDrawable(R.drawable.docushare_theme_progress_indeterminate_horizontal_holo_light));
	}
}
