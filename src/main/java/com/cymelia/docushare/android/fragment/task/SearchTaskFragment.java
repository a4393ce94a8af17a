/*
 * Runs a search inside a folder and reports a Result<SearchResultsData> to a
 * SearchTaskFragmentListener. add builds the fragment from the folder id, query and full-text
 * flag, attaches the listener and commits it under TAG. onCreate turns the arguments into a
 * SearchTaskParam and runs a SearchTask on the base class session. find, remove and setListener
 * all locate the fragment by TAG, so the listener of a running search can be swapped.
 */
package com.cymelia.docushare.android.fragment.task;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.task.SearchTask;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.param.SearchTaskParam;

public class SearchTaskFragment
        extends BaseTaskFragment<SearchResultsData, SearchTaskFragment.SearchTaskFragmentListener> {

    /**
     * Private, unlike the other fragments' tags; outside code reaches this fragment only through
     * find, remove and setListener.
     */
    private static final String TAG = "SearchTaskFragment";

    private static final String KEY_FOLDER_ID = "folderId";
    private static final String KEY_QUERY = "searchQuery";
    /**
     * getBoolean in onCreate falls back to false if this key is missing.
     */
    private static final String KEY_FULL_TEXT_SEARCH = "isFullTextSearch";

    private SearchTask task;

    public static SearchTaskFragment create(String folderId, String searchQuery, boolean isFullTextSearch) {
        Bundle args = new Bundle();
        args.putString(KEY_FOLDER_ID, folderId);
        args.putString(KEY_QUERY, searchQuery);
        args.putBoolean(KEY_FULL_TEXT_SEARCH, isFullTextSearch);
        return Fragments.setArguments(new SearchTaskFragment(), args);
    }

    public static void add(String folderId, String searchQuery, boolean isFullTextSearch, FragmentManager fragmentManager, SearchTaskFragmentListener listener) {
        // addFragment sets the listener before committing and registers the fragment under tag(),
        // which returns TAG.
        TaskFragments.addFragment(fragmentManager, listener, create(folderId, searchQuery, isFullTextSearch));
    }

    public static void remove(FragmentManager fragmentManager) {
        // The listener is cleared before removal; if no search fragment is found, nothing happens.
        TaskFragments.removeFragment(fragmentManager, find(fragmentManager));
    }

    public static SearchTaskFragment find(FragmentManager fragmentManager) {
        return TaskFragments.findByTag(fragmentManager, TAG);
    }

    public static void setListener(FragmentManager fragmentManager, SearchTaskFragmentListener listener) {
        // If find returns null, TaskFragments.setListener skips the call and nothing changes.
        TaskFragments.setListener(listener, find(fragmentManager));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        task = new SearchTask(getSession(), getActivity()) {

            @Override
            protected void onPostExecute(Result<SearchResultsData> result) {
                handleTaskResult(result);
            }
        };
        Bundle args = getArguments();
        onTaskCreated(task).execute(new SearchTaskParam(
                args.getString(KEY_FOLDER_ID),
                args.getString(KEY_QUERY),
                args.getBoolean(KEY_FULL_TEXT_SEARCH)));
    }

    @Override
    protected void notifyResult() {
        listener.onSearchTaskFinished(result);
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected int getProgressDialogMessageResId() {
        return R.string.search_progress_message;
    }

    public interface SearchTaskFragmentListener {
        void onSearchTaskFinished(Result<SearchResultsData> result);
    }

}
