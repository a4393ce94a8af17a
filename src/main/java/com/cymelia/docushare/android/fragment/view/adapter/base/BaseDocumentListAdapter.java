/*
 * Shared base for adapters whose rows show documents. Each adapter builds its icon/extension
 * filler, date formatter and size formatter once. prepareDocumentView is meant to run once when a
 * row view is created: it caches the child views in tags and hides the description and info views.
 * fillDocumentView runs on each bind, reads those cached views and writes the extension info,
 * name, size and date. Size, date and description are null-checked, so layouts that lack them
 * still work.
 */
package com.cymelia.docushare.android.fragment.view.adapter.base;

import android.app.Activity;
import android.view.View;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.function.extension.ExtensionInfoFiller;
import com.cymelia.docushare.android.function.extension.NormalIconFunction;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.function.time.DateFormatFunction;
import com.cymelia.docushare.android.function.time.SettingsAwareDateFormatFunction;
import com.cymelia.docushare.android.model.bean.BaseDocument;

import java.util.Date;
import java.util.List;

public abstract class BaseDocumentListAdapter<Item> extends BaseListAdapter<Item> {

    protected final DateFormatFunction dateFormatFunction;
    protected final FileSizeFunction fileSizeFunction;
    protected final ExtensionInfoFiller extensionInfoFiller;

    /**
     * Starts with an empty mutable list so later add and reload calls can change it.
     */
    public BaseDocumentListAdapter(Activity activity) {
        this(activity, Lists.<Item>newArrayList());
    }

    public BaseDocumentListAdapter(Activity activity, List<Item> data) {
        super(activity, data);
        extensionInfoFiller = new ExtensionInfoFiller(new NormalIconFunction(),
                                                      DocuShareApp.get(activity).fileExtensionTypeFunction);
        this.dateFormatFunction = new SettingsAwareDateFormatFunction(activity);
        fileSizeFunction = new NormalFileSizeFunction(activity);
    }


    /**
     * Must run on a view before fillDocumentView, which looks its children up through the tags set
     * here.
     */
    protected View prepareDocumentView(View view) {
        FindView.holdViewInTags(view,
                                R.id.name,
                                R.id.info,
                                R.id.icon,
                                R.id.extension,
                                R.id.date,
                                R.id.content,
                                R.id.size,
                                R.id.description);

        FindView findView = FindView.inTag(view);
        // The description view is optional, so it is hidden only when the layout has one.
        if (findView.view(R.id.description) != null) {
            findView.view(R.id.description).setVisibility(View.GONE);
        }

        findView.gone(R.id.info);

        return view;
    }

    protected View fillDocumentView(View view, BaseDocument document) {
        FindView findView = FindView.inTag(view);

        // Icon and extension details come from the display name.
        extensionInfoFiller.fillView(view, document.displayName);

        findView.text(R.id.name).setText(document.displayName);
        if (findView.text(R.id.size) != null) {
            findView.text(R.id.size).setText(fileSizeFunction.apply(document.size));
        }
        if (findView.text(R.id.date) != null) {
            // The timestamp is taken as milliseconds since the epoch, which is what the Date
            // constructor expects.
            findView.text(R.id.date).setText(dateFormatFunction.apply(new Date(document.timestamp)));
        }

        return view;
    }
}
