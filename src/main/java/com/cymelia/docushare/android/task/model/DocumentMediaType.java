package com.cymelia.docushare.android.task.model;

import com.cymelia.docushare.android.R;

/**
 * Kind of content being uploaded: a chosen document, or media captured in the app.
 */
public enum DocumentMediaType {
    
    DOCUMENT,
    PHOTO,
    VIDEO,
    AUDIO;
    
    
    public int getDialogTitleResId() {
        return R.string.pre_upload_document_properties_dialog_title;
    }
    
    
    /**
     * True for the media captured in the app (photo, video, audio); false for DOCUMENT and null.
     */
    public static boolean isMediaType(DocumentMediaType mediaType) {
        return mediaType == PHOTO || mediaType == VIDEO || mediaType == AUDIO;
    }
}
