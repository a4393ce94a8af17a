/*
 * Wraps either a running download or a finished downloaded document for one offline list, with
 * equality and hashing by the wrapped item's id from the base class and a sort order for the list.
 */
package com.cymelia.docushare.android.fragment.view.item;

import com.google.common.base.Objects;
import com.google.common.primitives.Ints;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;

public class OfflineItemModel extends BaseViewItem<OfflineItemModel.Type, Download, DownloadedDocument>
        implements Comparable<OfflineItemModel> {

    /**
     * Declaration order matters: compareTo reverses it, so DOWNLOADED items sort before
     * DOWNLOAD_IN_PROGRESS ones.
     */
    public enum Type {
        DOWNLOAD_IN_PROGRESS,
        DOWNLOADED
    }


    public OfflineItemModel(Download item) {
        super(Type.DOWNLOAD_IN_PROGRESS, item, null);
    }

    public OfflineItemModel(DownloadedDocument item) {
        super(Type.DOWNLOADED, null, item);
    }


    @Override
    public int compareTo(OfflineItemModel another) {
        if (this == another) {
            return 0;
        }

        if (Objects.equal(this.type, another.type)) {
            if (this.type == Type.DOWNLOAD_IN_PROGRESS) {
                // Two running downloads order by their int id, e.g. id 3 before id 7.
                return Ints.compare(this.item1.id, another.item1.id);
            }
            return this.item2.compareTo(another.item2);
        }
        // different types are ordered by reversed type order
        return another.type.compareTo(this.type);
    }

    @Override
    protected Object getItem1Id(Download item) {
        return item.id;
    }

    @Override
    protected Object getItem2Id(DownloadedDocument item) {
        return item.id;
    }
}
