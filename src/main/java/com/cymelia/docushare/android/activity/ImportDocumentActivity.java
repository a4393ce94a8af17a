/*
 * Imports a document shared into the app from the stream URI and MIME type on the launching
 * intent, and reports the result. The work runs in an ImportDocumentTaskFragment that is added
 * only on first creation. The activity is the fragment's listener only between onResume and
 * onPause. On success it reports an analytics event, shows a toast, opens MainActivity on its
 * imported-documents entry and finishes. On a DocuShareException it shows an error dialog, and
 * dismissing that dialog finishes the activity.
 */
package com.cymelia.docushare.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.task.ImportDocumentTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.task.model.Result;

public class ImportDocumentActivity extends FragmentActivity implements ImportDocumentTaskFragment.ImportDocumentTaskFragmentListener, SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener {

    private static final String TAG = ImportDocumentActivity.class.getSimpleName();

    /**
     * One toast is created in onCreate and reused, so each new message replaces the text rather
     * than stacking toasts.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, toast.getXOffset(), toast.getYOffset());

        // The task is started only on a fresh launch; after a recreation the existing fragment is
        // found again by tag, so the import is not started a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Along with the stream URI and the MIME type, the current time in milliseconds is
            // handed to the task.
            ImportDocumentTaskFragment fragment = ImportDocumentTaskFragment.create((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.getType(), System.currentTimeMillis());
            TaskFragments.addFragment(getSupportFragmentManager(), null, fragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // connect to the task fragments
        TaskFragments.setListener(this, findImportDocumentTaskFragment());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // disconnect from the task fragments
        TaskFragments.setListener(null, findImportDocumentTaskFragment());
    }

    @Override
    public void onImportDocumentTaskFinished(Result<ImportedDocument> result) {
        // The task fragment is removed first, whatever the outcome, so a later onResume finds no
        // task to reconnect to.
        TaskFragments.removeFragment(getSupportFragmentManager(), findImportDocumentTaskFragment());

        Log.d(TAG, "onImportDocumentTaskFinished " + result);

        if (result.success) {
            TrackersFollowAnalytics.sendEvent(this, R.string.ga_category_imported, R.string.ga_action_imported_successfully, result.data.mimetype);
            toast.setText(getString(R.string.imported_successfully, result.data.displayName));
            toast.show();

            Intent intent = new Intent(this, MainActivity.class);
            // With SINGLE_TOP, a MainActivity already on top gets this intent through onNewIntent,
            // which switches its drawer to the position passed below.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(MainActivity.KEY_DRAWER_MENU_POSITION, 2); // select "Imported" item in the drawer menu
            startActivity(intent);

            finish();
        } else {
            if (result.error instanceof DocuShareException) {
                // The request code -1 is never read, because onSimpleErrorDialogDismissed finishes
                // the activity whatever the code.
                SimpleErrorDialogFragment.show(this, -1, R.string.import_to_docushare, ((DocuShareException) result.error).errorType);
            } else {
                // Any error other than a DocuShareException is rethrown as a RuntimeException,
                // which crashes the activity.
                throw new RuntimeException("ImportDocumentActivity.onImportDocumentTaskFinished: unexpected error " + result.error);
            }
        }
    }

    @Override
    public void onSimpleErrorDialogDismissed(int requestCode, Bundle arguments) {
        Log.d(TAG, "onSimpleErrorDialogDismissed");

        finish();
    }

    /**
     * Looks the task fragment up by ImportDocumentTaskFragment.TAG, the same lookup used to
     * connect, disconnect and remove it.
     */
    private ImportDocumentTaskFragment findImportDocumentTaskFragment() {
        return TaskFragments.findByTag(getSupportFragmentManager(), ImportDocumentTaskFragment.TAG);
    }
}
