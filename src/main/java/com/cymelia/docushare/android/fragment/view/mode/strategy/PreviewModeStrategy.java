/*
 * Renders files in the preview layout. It works like the list strategy but uses the preview
 * container, item and upload-item layouts, and it also marks each row's state through its
 * background.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

import org.apache.chemistry.opencmis.client.api.Folder;

public class PreviewModeStrategy extends BaseModeStrategy {
	public PreviewModeStrategy(Function<String, FileExtensionType> typeFunction) {
		super(R.layout.files_preview, R.layout.files_preview_item, R.layout.new_document_upload_preview_item,
				new NormalIconFunction(), typeFunction);
	}

	@Override
	public View fillView(View view, final int position, ItemModel modelHolder, boolean enabled,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {
		View filledView  = super.fillView(view, position, modelHolder, enabled, dateFormatFunction, fileSizeFunction);
		// Both branches set a background, so a recycled view never keeps the selected look from an
		// earlier position; a true enabled picks the selected drawable.
		filledView.setBackgroundResource(enabled ? R.drawable.item_selector_selected : R.drawable.item_selector_normal);

		// This comes after the base fill, so the folder drawable overrides the icon chosen there;
		// the icon view is taken from the tag keyed by R.id.icon.
		if(modelHolder.item1 instanceof Folder) {
			((ImageView) filledView.getTag(R.id.icon)).setImageResource(R.drawable.item_selector_folder);
		}
		return filledView;
	}
}
