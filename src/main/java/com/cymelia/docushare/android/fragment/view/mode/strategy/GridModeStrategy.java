/*
 * Fills grid-mode rows: the base class fills each item first, then CMIS items get grid-specific
 * touches, an info icon, a folder badge with a larger top margin on the info button for folders,
 * and a selector background for files. Upload rows collapse the retry button and its gap with GONE
 * instead of hiding them with INVISIBLE, so the row reflows around the buttons that are shown.
 */
package com.cymelia.docushare.android.fragment.view.mode.strategy;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.function.extension.BigIconFunction;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.service.UploadService;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;

/**
 * inflate and fill with data files_grid_item.xml
 */
public class GridModeStrategy extends BaseModeStrategy {

    public GridModeStrategy(Function<String, FileExtensionType> extensionTypeStrategy) {
        // Grid layouts for container, CMIS row and upload row, with the large-icon function.
        super(R.layout.files_grid, R.layout.files_grid_item, R.layout.new_document_upload_grid_item,
                new BigIconFunction(),extensionTypeStrategy);
    }

    @Override
    public View fillView(View v, int position, ItemModel item, boolean restricted,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {

        // Base fill runs first so the tags exist and the content background is already reset to 0
        // before files get their selector below.
        View parentsView = super.fillView(v, position, item, restricted, dateFormatFunction,fileSizeFunction);

        if (item.type == ItemModel.Type.CMIS_OBJECT) {
            CmisObject cmisObject = item.item1;
            boolean isFolder = cmisObject instanceof Folder;

            ((ImageView) parentsView.getTag(R.id.info)).setImageResource(R.drawable.ic_mf_info_icon);

            ImageView infoButton = ((ImageView) parentsView.getTag(R.id.info));
            // The cast requires the info button's parent in the grid item layout to be a
            // FrameLayout; any other parent throws ClassCastException.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) infoButton.getLayoutParams();
            if (isFolder) {
                layoutParams.topMargin = parentsView.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.info_icon_folder_top_margin);

                // folder_icon is not tagged by createView, so it is found by id on each fill.
                parentsView.findViewById(R.id.folder_icon).setVisibility(View.VISIBLE);
            } else {
                ((View)(parentsView.getTag(R.id.content)))
                        .setBackgroundResource(R.drawable.item_selector_file);


                parentsView.findViewById(R.id.folder_icon).setVisibility(View.GONE);
                // Reset for files because this view may have been filled as a folder before, with
                // the larger margin.
                layoutParams.topMargin = 0;
            }
            // Setting the params back applies the changed margin to the layout.
            infoButton.setLayoutParams(layoutParams);
        }


        return parentsView;
    }

    @Override
    protected void handleCancelRetryUploadButtons(final ItemModel item, UploadService.ProgressState.Status status, ImageButton cancelButton,
                                                  ImageButton retryButton, View retryCancelBtnsGap) {
        switch (status) {
            case PENDING:
            case PREPARING:
            case UPLOADING:
            case FINISHING:
                cancelButton.setEnabled(true);

                // The gap view is shown only together with the retry button, so while uploading
                // neither takes space.
                retryCancelBtnsGap.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                retryButton.setEnabled(false);
                break;
            case FAILED:
                setListenerOnRetryButton(item, retryButton);

                cancelButton.setEnabled(true);

                retryCancelBtnsGap.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setEnabled(true);
                break;
            case DONE:
                cancelButton.setEnabled(false);

                retryButton.setEnabled(false);
                retryCancelBtnsGap.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                break;
        }
    }
}
