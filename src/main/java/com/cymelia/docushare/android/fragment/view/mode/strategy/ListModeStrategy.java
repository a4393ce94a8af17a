/*
 * Renders files in the list layout. The constructor hands the base strategy the list container,
 * item and upload-item layouts, plus the normal-size icon lookup. fillView lets the base fill a
 * row, then swaps in the folder icon when the row's item1 is a CMIS Folder.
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

public class ListModeStrategy extends BaseModeStrategy {
	public ListModeStrategy(Function<String, FileExtensionType> typeFunction) {
		super(R.layout.files_list, R.layout.files_list_item, R.layout.new_document_upload_list_item,
				new NormalIconFunction(), typeFunction);
	}

	@Override
	public View fillView(View view, final int position, ItemModel modelHolder, boolean enabled,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {
		View filledView = super.fillView(view, position, modelHolder, enabled, dateFormatFunction, fileSizeFunction);
		// This runs after the base fill, so the folder drawable replaces any icon set there. The
		// ImageView is read back from the view's tag keyed by R.id.icon, so the row must carry
		// that tag.
		if(modelHolder.item1 instanceof Folder) {
			((ImageView) filledView.getTag(R.id.icon)).setImageResource(R.drawable.item_selector_folder);
		}
		return filledView;
	}
}
