/*
 * Runs a folder search through a SearchTaskFragment. It keeps the folder id, search terms,
 * full-text flag, path to root and a refresh flag across recreation in a Bundle. isReady compares
 * the held query with the query the current result answers, so a changed query or a pending
 * refresh makes compute start a new task. A successful result clears refresh and adopts the
 * result's folder id and terms. Going back replays the previous successful result when there is
 * one.
 */
package com.cymelia.docushare.android.fragment.state;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.common.base.Objects;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.state.base.RetryBackOnErrorDataState;
import com.cymelia.docushare.android.fragment.task.SearchTaskFragment;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.Result;

import java.util.ArrayList;

public abstract class SearchState extends RetryBackOnErrorDataState<SearchResultsData>
        implements SearchTaskFragment.SearchTaskFragmentListener {

    private static final String TAG = SearchState.class.getSimpleName();

    private static final String KEY_FOLDER_ID = SearchState.class.getSimpleName() + ".folder_id";
    private static final String KEY_SEARCH_TERMS = SearchState.class.getSimpleName() + ".search_terms";
    private static final String KEY_IS_FULLTEXT = SearchState.class.getSimpleName() + ".is_full_text";
    private static final String KEY_REFRESH = SearchState.class.getSimpleName() + ".refresh";

    public static final String KEY_PATH_TO_ROOT = SearchState.class.getSimpleName() + ".path_to_root";

    /**
     * All five values are written, and null folder id, terms or path are stored as given.
     */
    public static Bundle put(@NonNull Bundle bundle, String folderId, ArrayList<String> pathToRoot, String searchTerms, boolean isFullText, boolean refresh) {
        bundle.putString(KEY_FOLDER_ID, folderId);
        bundle.putString(KEY_SEARCH_TERMS, searchTerms);
        bundle.putBoolean(KEY_IS_FULLTEXT, isFullText);
        bundle.putBoolean(KEY_REFRESH, refresh);
        bundle.putStringArrayList(KEY_PATH_TO_ROOT, pathToRoot);
        return bundle;
    }

    private String searchTerms;
    private String folderId;
    private ArrayList<String> pathToRoot;
    private boolean isFullText;
    private boolean refresh;

    public SearchState(@NonNull Fragment fragment) {
        super(fragment, TAG, R.string.error_title_search);
    }

    @Override
    public boolean onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A search fragment left from an earlier instance is cleaned before the fields are
        // restored.
        clean(findSearchTaskFragment());
        // Each value falls back to the current field when the Bundle lacks it, so fields set
        // before onCreate survive a Bundle without those keys.
        folderId = savedInstanceState.getString(KEY_FOLDER_ID, folderId);
        pathToRoot = firstNotNullOrNull(savedInstanceState.getStringArrayList(KEY_PATH_TO_ROOT), pathToRoot);
        searchTerms = savedInstanceState.getString(KEY_SEARCH_TERMS, searchTerms);
        isFullText = savedInstanceState.getBoolean(KEY_IS_FULLTEXT, isFullText);
        // The flags are ORed, so a refresh requested by either source stays pending until a search
        // succeeds.
        refresh = savedInstanceState.getBoolean(KEY_REFRESH) || refresh;
        return true;
    }

    @Override
    public Bundle onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        return put(outState, folderId, pathToRoot, searchTerms, isFullText, refresh);
    }

    @Override
    public void onResume(@NonNull Bundle ready) {
        super.onResume(ready);
        setListener(this, findSearchTaskFragment());
    }

    @Override
    public void onPause(@NonNull Bundle ready) {
        super.onPause(ready);
        setListener(findSearchTaskFragment());
    }

    @Override
    public boolean isReady() {
        // For example, a result for folder "A", terms "x" and no full text stays ready only while
        // the fields match it. Changing the terms to "y", or setting refresh, makes this false and
        // lets compute search again.
        return super.isReady() &&
                Objects.equal(folderId, result.data.folderId) &&
                Objects.equal(searchTerms, result.data.searchTerms) &&
                isFullText == result.data.isFullText &&
                !refresh;
    }

    @Override
    public void compute() {
        if (onPreCompute() && null == setListener(this, findSearchTaskFragment())) {
            SearchTaskFragment.add(folderId, searchTerms, isFullText, getFragmentManager(), this);
        }
    }

    private SearchTaskFragment findSearchTaskFragment() {
        return SearchTaskFragment.find(getFragmentManager());
    }

    @Override
    public void onSearchTaskFinished(@NonNull Result<SearchResultsData> result) {
        if (result.success) {
            refresh = false;
            // Taking folder id and terms from the result keeps them equal to result.data, so
            // isReady holds after this search.
            folderId = result.data.folderId;
            searchTerms = result.data.searchTerms;
        }
        onTaskFinished(result, findSearchTaskFragment());
    }

    @Override
    protected boolean onBack() {
        // Clears the current result and feeds the previous successful one through the normal
        // finish path. That also resets refresh and restores the earlier folder id and terms.
        // Returns true only when such a result exists.
        if (previousResult != null && previousResult.success) {
            result = null;
            onSearchTaskFinished(previousResult);
            return true;
        }
        return false;
    }
}
