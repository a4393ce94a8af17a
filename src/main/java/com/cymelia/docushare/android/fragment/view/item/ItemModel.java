package com.cymelia.docushare.android.fragment.view.item;

import com.cymelia.docushare.android.model.bean.NewDocumentUpload;

import org.apache.chemistry.opencmis.client.api.CmisObject;

/**
 * container class to transfer any CMIS object or file to upload in any order to the list item view model.
 */
public class ItemModel extends BaseViewItem<ItemModel.Type, CmisObject, NewDocumentUpload> {

    /**
     * passed object type
     */
    public enum Type {
        CMIS_OBJECT,
        UPLOAD_NEW_DOCUMENT
    }

    /**
     * Wraps a server object: item1 is set and item2 stays null.
     */
    public ItemModel(CmisObject item) {
        super(Type.CMIS_OBJECT, item, null);
    }

    public ItemModel(NewDocumentUpload item) {
        super(Type.UPLOAD_NEW_DOCUMENT, null, item);
    }

    @Override
    protected Object getItem1Id(CmisObject item) {
        // equals compares CMIS object ids for this variant.
        return item.getId();
    }

    @Override
    protected Object getItem2Id(NewDocumentUpload item) {
        return item.id;
    }

}
