/*
 * Loads one CMIS object by its id in the background and reports the Result to a
 * GetObjectPropertiesListener. Callers use add to build the fragment with the id in its arguments,
 * attach the listener and commit it under TAG. onCreate then starts a GetPropertiesTask on the
 * base class session and sends its outcome through handleTaskResult, while notifyResult passes the
 * stored result to the listener. find and remove look the fragment up by the same TAG.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.GetPropertiesTask;
import com.cymelia.docushare.android.task.model.Result;

import org.apache.chemistry.opencmis.client.api.CmisObject;

public class GetObjectPropertiesTaskFragment
        extends BaseTaskFragment<CmisObject, GetObjectPropertiesTaskFragment.GetObjectPropertiesListener> {

    public static final String TAG = "GetObjectPropertiesTaskFragment";

    /**
     * Prefixed with the class's simple name, which keeps this key apart from keys other classes
     * put in an arguments Bundle.
     */
    private static final String KEY_OBJECT_ID = GetObjectPropertiesTaskFragment.class.getSimpleName() + ".object_id";

    private GetPropertiesTask task;

    public static GetObjectPropertiesTaskFragment create(String objectId) {
        Bundle args = new Bundle();
        args.putString(KEY_OBJECT_ID, objectId);
        return Fragments.setArguments(new GetObjectPropertiesTaskFragment(), args);
    }

    public static void add(String objectId, FragmentManager fragmentManager, GetObjectPropertiesListener listener) {
        // addFragment registers the fragment under tag(), which returns TAG, so find can locate it
        // later.
        TaskFragments.addFragment(fragmentManager, listener, create(objectId));
    }

    public static void remove(FragmentManager fragmentManager) {
        // find returns null when no fragment with TAG is present, and removeFragment then does
        // nothing.
        TaskFragments.removeFragment(fragmentManager, find(fragmentManager));
    }

    public static GetObjectPropertiesTaskFragment find(FragmentManager fragmentManager) {
        return TaskFragments.findByTag(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        task = new GetPropertiesTask(getSession(), getActivity()) {

            @Override
            protected void onPostExecute(Result<CmisObject> result) {
                handleTaskResult(result);
            }
        };
        // The id read here is the one create stored. The task is first handed to onTaskCreated,
        // and execute is called on what that returns.
        onTaskCreated(task).execute(args.getString(KEY_OBJECT_ID));
    }

    @Override
    protected void notifyResult() {
        listener.onGetPropertiesTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.view_object_properties_progress_message;
    }

    public interface GetObjectPropertiesListener {
        void onGetPropertiesTaskFinished(Result<CmisObject> result);
    }
}
