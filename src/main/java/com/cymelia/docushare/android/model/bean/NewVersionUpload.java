/*
 * Serializable record of one queued upload of a new version of an existing document. It holds the
 * source URI, the account, the current and new document names, the current document id, comments,
 * MIME type, copy flag and progress. The error type of a failed attempt is kept as an enum
 * ordinal.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Preconditions;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.service.UploadNewVersionService;

import java.io.Serializable;

public class NewVersionUpload implements Serializable {

    private static final long serialVersionUID = -3401839240985866951L;

    public static final String KEY_ID = "id";

    public int id;
    public String uri;
    public String currentDocumentName;
    public String currentDocumentId;
    public String newVersionDocumentName;
    public String newVersionComments;
    public String accountId;
    public String mimeType;
    public boolean fileCopied;
    public int errorTypeOrdinal; // ErrorType ordinal, -1 if none
    public UploadNewVersionService.ProgressState progressState;

    public NewVersionUpload(int id, String uri, String accountId, String currentDocumentName,
            String currentDocumentId, String newVersionDocumentName,
            String newVersionComments) {

        super();

        this.id = Preconditions.checkNotNull(id);
        this.uri = uri;
        this.currentDocumentName = currentDocumentName;
        // A null current document id throws NullPointerException at construction.
        this.currentDocumentId = Preconditions.checkNotNull(currentDocumentId);
        this.newVersionDocumentName = newVersionDocumentName;
        this.newVersionComments = newVersionComments;
        this.accountId = accountId;

        resetProgressState();
    }

    public void resetProgressState() {
        this.progressState = new UploadNewVersionService.ProgressState(100, 0, true,
                UploadNewVersionService.ProgressState.Status.PENDING, null);
        // A reset also clears any recorded error.
        this.errorTypeOrdinal = -1;
    }

    public ErrorType getErrorType() {

        if (errorTypeOrdinal != -1) {
            // Stored ordinals depend on ErrorType's declaration order, so reordering the enum
            // changes what saved values mean; a value outside the range throws
            // ArrayIndexOutOfBoundsException.
            return ErrorType.values()[errorTypeOrdinal];
        }
        return null;
    }

    public String getUploadFileName() {
        // The upload file is named by the decimal id alone.
        return String.valueOf(id);
    }
}
