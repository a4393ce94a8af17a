/*
 * Imports a document given by a content Uri, its MIME type and a timestamp, and reports a
 * Result<ImportedDocument> to an ImportDocumentTaskFragmentListener. create packs the three values
 * into the arguments. onCreate rebuilds them into an ImportDocumentParam together with the
 * activity and runs an ImportDocumentTask on a static executor that all instances share. The
 * outcome goes through handleTaskResult, and notifyResult forwards it to the listener.
 */
package com.cymelia.docushare.android.fragment.task;

import android.net.Uri;
import android.os.Bundle;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.task.ImportDocumentTask;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImportDocumentTaskFragment
        extends BaseTaskFragment<ImportedDocument, ImportDocumentTaskFragment.ImportDocumentTaskFragmentListener> {

    /**
     * Taken from the listener interface's simple name, so the tag is
     * "ImportDocumentTaskFragmentListener"; any lookup by tag must use that string.
     */
    public static final String TAG = ImportDocumentTaskFragmentListener.class.getSimpleName();

    private static final String KEY_URI = "uri";
    private static final String KEY_MIMETYPE = "mimetype";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * Static, so every instance of this fragment in the process submits to the same executor. It
     * is built on first use by getExecutor.
     */
    private static Executor executor;
    private ImportDocumentTask task;

    private static Executor getExecutor() {
        if (executor == null) {
            // Zero core threads, at most one thread and an unbounded queue: imports run one at a
            // time in submission order, and extra ones wait in the queue instead of being
            // rejected. The thread ends after 60 idle seconds and a new one starts when work
            // arrives.
            executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return executor;
    }

    public static ImportDocumentTaskFragment create(Uri uri, String mimetype, long timestamp) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_URI, uri);
        args.putString(KEY_MIMETYPE, mimetype);
        // getLong in onCreate returns 0 if this key is absent.
        args.putLong(KEY_TIMESTAMP, timestamp);
        return Fragments.setArguments(new ImportDocumentTaskFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new ImportDocumentTask() {

            @Override
            protected void onPostExecute(Result<ImportedDocument> result) {
                handleTaskResult(result);
            }
        };

        Bundle args = getArguments();
        // executeOnExecutor sends the import to the executor from getExecutor. The task is built
        // without arguments, so the activity reaches it inside the param.
        onTaskCreated(task).executeOnExecutor(
                getExecutor(),
                new ImportDocumentParam(
                        (Uri) args.getParcelable(KEY_URI),
                        args.getString(KEY_MIMETYPE),
                        args.getLong(KEY_TIMESTAMP),
                        getActivity()));
    }

    @Override
    protected void notifyResult() {
        listener.onImportDocumentTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.import_document_task_progress_message;
    }

    public interface ImportDocumentTaskFragmentListener {
        void onImportDocumentTaskFinished(Result<ImportedDocument> result);
    }
}
