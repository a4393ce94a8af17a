/*
 * Keeps one current view-mode strategy and forwards every ModeStrategy call to it, so the mode can
 * be switched at runtime without replacing the object the adapter holds. setViewMode builds a
 * fresh grid, list or preview strategy from the shared extension-type function. The wrapper
 * remembers each callback and listener it has been given so it can hand them to every newly built
 * strategy. Setters both store the value and push it to the current strategy, which keeps the
 * stored copy and the live one in step.
 */
package com.cymelia.docushare.android.fragment.view.mode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.strategy.GridModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ListModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ModeStrategy;
import com.cymelia.docushare.android.fragment.view.mode.strategy.PreviewModeStrategy;
import com.cymelia.docushare.android.function.extension.FileExtensionType;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;

/**
 * to have possibility to change strategy in runtime
 */
public class ViewModeStrategyWrapper implements ModeStrategy {

    private final Function<String,FileExtensionType> extensionTypeStrategy;
    /**
     * Replaced on each setViewMode call; all delegation goes through whatever instance is current.
     */
    private ModeStrategy modeStrategy;
    private ViewMode viewMode;
    /**
     * Not set by the constructor, so it stays null until setOnInfoButtonClickListener is called;
     * setViewMode still passes the null along.
     */
    private ViewModeAdapter.ItemClickListener itemClickListener;
    private ViewModeAdapter.CancelUploadCallback cancelUploadCallback;
    private ViewModeAdapter.RetryUploadCallback retryUploadCallback;

    public ViewModeStrategyWrapper(ViewMode viewMode, Function<String, FileExtensionType> extensionTypeStrategy,
                                   ViewModeAdapter.CancelUploadCallback cancelUploadCallback,
                                   ViewModeAdapter.RetryUploadCallback retryUploadCallback) {
        this.cancelUploadCallback = cancelUploadCallback;
        this.retryUploadCallback = retryUploadCallback;
        this.extensionTypeStrategy = Preconditions.checkNotNull(extensionTypeStrategy);
        // Runs after the callback fields are assigned so the first strategy is created with them
        // already set.
        setViewMode(viewMode);
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public ViewModeStrategyWrapper setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        switch (Preconditions.checkNotNull(viewMode)) {
            case GRID:
                this.modeStrategy = new GridModeStrategy(extensionTypeStrategy);
                break;
            case LIST:
                this.modeStrategy = new ListModeStrategy(extensionTypeStrategy);
                break;
            case PREVIEW:
                this.modeStrategy = new PreviewModeStrategy(extensionTypeStrategy);
                break;
            default:
                throw new IllegalArgumentException("Unknown view mode:" + viewMode.name());
        }
        // A new strategy starts with no callbacks, so the stored ones are reapplied here; without
        // this, switching mode would drop cancel, retry and info handling.
        modeStrategy
                .setCancelUploadCallBack(cancelUploadCallback)
                .setRetryUploadCallback(retryUploadCallback)
                .setOnInfoButtonClickListener(itemClickListener)
        ;
        return this;
    }


    @Override
    public View createView(ItemModel.Type convertViewType, View convertView, LayoutInflater inflater, ViewGroup parent) {
        return modeStrategy.createView(convertViewType, convertView, inflater, parent);
    }

    @Override
    public View fillView(View v, int position, ItemModel item, boolean restricted,
                         DateFormatFunction dateFormatFunction, FileSizeFunction fileSizeFunction) {
        return modeStrategy.fillView(v, position, item, restricted, dateFormatFunction, fileSizeFunction);
    }

    @Override
    public ContainerViewHolder inflateContainer(LayoutInflater inflater) {
        return modeStrategy.inflateContainer(inflater);
    }

    @Override
    public ViewModeStrategyWrapper setCancelUploadCallBack(ViewModeAdapter.CancelUploadCallback callback) {
        // The assignment inside the argument stores the callback first, so a later setViewMode
        // carries it over to the next strategy.
        modeStrategy.setCancelUploadCallBack(this.cancelUploadCallback = callback);
        return this;
    }

    @Override
    public ModeStrategy setRetryUploadCallback(ViewModeAdapter.RetryUploadCallback callback) {
        // Returns the wrapper rather than the strategy so chained calls keep targeting the
        // wrapper.
        modeStrategy.setRetryUploadCallback(this.retryUploadCallback = callback);
        return this;
    }

    @Override
    public ViewModeStrategyWrapper setOnInfoButtonClickListener(ViewModeAdapter.ItemClickListener listener) {
        modeStrategy.setOnInfoButtonClickListener(this.itemClickListener = listener);
        return this;
    }
}
