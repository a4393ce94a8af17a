/*
 * Asks the user to confirm deleting either one document or several, then reports the ids to its
 * listener. Each factory stores only its own key in the arguments Bundle before handing the new
 * fragment to the inherited show method. onConfirmed later reads both keys, so whichever one was
 * stored decides which listener overload runs.
 */
package com.cymelia.docushare.android.fragment.dialog.alert;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;

public class DeleteDocumentConfirmationDialog extends BaseConfirmationDialogFragment<DeleteDocumentConfirmationDialog.DeleteDocumentConfirmationDialogListener> {

    /**
     * Both keys carry the class's simple name as a prefix, keeping them distinct from other
     * entries the same arguments Bundle may hold.
     */
    private static final String KEY_DOCUMENT_ID = DeleteDocumentConfirmationDialog.class.getSimpleName() + ".document_id";
    private static final String KEY_DOCUMENT_IDS = DeleteDocumentConfirmationDialog.class.getSimpleName() + ".document_ids";

    /**
     * Single-document form: the caller supplies the dialog text as a string resource id.
     */
    public static void showDialog(FragmentManager fm, String documentId, int documentTitleResId) {
        Bundle args = new Bundle();
        args.putString(KEY_DOCUMENT_ID, documentId);

        show(fm,
             new DeleteDocumentConfirmationDialog(),
             R.string.delete_document_confirmation_title,
             documentTitleResId,
             R.string.cancel,
             R.string.delete_document_confirmation_positive_button_label,
             args);
    }

    /**
     * Multi-document form takes a ready-made String instead of a resource id, and stores the whole
     * id array.
     */
    public static void showDialog(FragmentManager fm, String[] documentIds, String title) {
        Bundle args = new Bundle();
        args.putStringArray(KEY_DOCUMENT_IDS, documentIds);

        show(fm,
             new DeleteDocumentConfirmationDialog(),
             R.string.delete_documents_confirmation_title,
             title,
             R.string.cancel,
             R.string.delete_document_confirmation_positive_button_label,
             args);
    }

    @Override
    protected void checkListenerClass(DeleteDocumentConfirmationDialogListener instance) {
    }

    @Override
    protected void onConfirmed(DeleteDocumentConfirmationDialogListener listener) {
        // notify listener
        String docId = getArguments().getString(KEY_DOCUMENT_ID);

        // A null documentId passed to the single form leaves this key empty, so confirming then
        // notifies nothing.
        if (docId != null) {
            listener.onDeleteDocumentConfirmed(docId);
        }

        String[] docIds = getArguments().getStringArray(KEY_DOCUMENT_IDS);

        // Both checks run independently; the factories here set only one key each, so exactly one
        // overload fires for a non-null id.
        if (docIds != null) {
            listener.onDeleteDocumentConfirmed(docIds);
        }
    }

    /**
     * Listener interface.
     */
    public interface DeleteDocumentConfirmationDialogListener {
        void onDeleteDocumentConfirmed(String documentId);

        void onDeleteDocumentConfirmed(String[] documentIds);
    }

}
