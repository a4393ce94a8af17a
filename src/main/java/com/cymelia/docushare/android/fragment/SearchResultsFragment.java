/*
 * Android fragment that runs a search within one account's repository, lists the results, and
 * opens a preview pane when a document row is tapped. From the preview, the action bar offers
 * open-in, send, print, version history, offline download and upload of a new version. Data
 * arrives through a StateList chain of login, search, document, pre-upload and post-upload states.
 * Each state's onReady updates the shared fields (mainly documentTaskData and viewMode), refreshes
 * the list or preview, and calls state.compute() so the chain can move on. Background task
 * fragments for email, print and property fetching report back through the listener interfaces
 * this class implements.
 */
package com.cymelia.docushare.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.AvailableOfflineDocumentPickActivity;
import com.cymelia.docushare.android.activity.ImportedDocumentPickActivity;
import com.cymelia.docushare.android.error.API2DocuShareException;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.EditObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadNewVersionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ViewObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.error.RetryBackErrorDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.PreUploadNewVersionState;
import com.cymelia.docushare.android.fragment.state.RefreshPreviewAfterNewVersionUploadedState;
import com.cymelia.docushare.android.fragment.state.SearchState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.GetObjectPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.SearchResultsAdapter;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.CmisObjects;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.SearchViewStyleHelper;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.network.API2WebViewClient;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;
import com.cymelia.docushare.android.task.data.SearchResultsData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.enums.Action;

/**
 * A Fragment for searching and viewing the results.
 */
public class SearchResultsFragment extends BaseFragment implements ViewObjectPropertiesDialogFragment.ViewObjectPropertiesDialogListener,
        EditObjectPropertiesDialogFragment.EditObjectPropertiesDialogListener, ChooseFileSourceFragment.ChooseFileSourceListener,
        UploadNewVersionDialogFragment.UploadNewVersionDialogListener, UploadNewVersionFragment.UploadNewVersionListener,
        RetryBackErrorDialogFragment.RetryBackErrorDialogFragmentListener,
        ChooseSendTypeFragment.ChooseSendTypeListener, DSEmailDialogFragment.DSEmailDialogListener,
        DSEmailTaskFragment.DSEmailTaskFragmentListener, DSPrintTaskFragment.DSPrintTaskFragmentListener,
        SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener, GetObjectPropertiesTaskFragment.GetObjectPropertiesListener {

    /**
     * Flow id handed to RetryBackErrorDialogFragment when an upload fails;
     * onRetryBackErrorDialogDismissed compares against it to know the retry/back choice belongs to
     * a new-version upload.
     */
    private static final int FLOW_ID_UPLOAD_NEW_VERSION = 1;

    private static final String TAG = "SearchResultsFragment";

    /**
     * One request code is shared by the system file chooser and both in-app pick activities, so
     * onActivityResult handles a file picked from any of the three sources the same way.
     */
    private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION = 1;
    /**
     * Bundle key under which a failed NewVersionUpload travels through the retry dialog and back
     * into onRetryBackErrorDialogDismissed.
     */
    private static final String KEY_UPLOAD_NEW_VERSION  = SearchResultsFragment.class.getSimpleName() + ".upload_new_version";
    /**
     * Bundle key for the serializable list of send items passed through ChooseSendTypeFragment and
     * read back in onSendTypeChosen.
     */
    private static final String KEY_SEND_ITEMS = SearchResultsFragment.class.getSimpleName() + ".send_items";

    /**
     * Builds the fragment's arguments by layering login data (the account id) and then search data
     * into one bundle. The final flag is false here, whereas a search submitted from the action
     * bar passes true.
     */
    public static SearchResultsFragment create(String accountId, String folderId, ArrayList<String> pathToRoot, String searchTerms, boolean isFullTextSearch) {
        Bundle args = LoginDataState.put(new Bundle(), accountId);
        args = SearchState.put(args, folderId, pathToRoot, searchTerms, isFullTextSearch, false);
        return Fragments.setArguments(new SearchResultsFragment(), args);
    }

    /**
     * Keys for the list-hidden flag and the view mode; persistState writes them and onCreate reads
     * them back from the arguments.
     */
    private static final String EXTRA_ABS_LIST_HIDDEN = SearchResultsFragment.class.getSimpleName() + ".absListHidden";
    private static final String EXTRA_VIEW_MODE = SearchResultsFragment.class.getSimpleName() + ".viewMode";

    /**
     * The DAOs are built in onAttach from the activity and are used for new-version upload
     * bookkeeping and for offline downloads.
     */
    private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;
    private DownloadDao downloadsDao;
    private NewVersionUploadDao newVersionUploadDao;

    /**
     * Ordered chain of data states that drives loading. searchState is also kept on its own so
     * updateListSubviews can ask whether the search has produced results yet.
     */
    private StateList state;
    private SearchState searchState;

    /**
     * Search terms of the last completed search. onPrepareOptionsMenu writes them into the
     * SearchView so the action bar keeps showing the current query.
     */
    private String searchQueryForActionBar;
    private ViewMode viewMode;
    /**
     * The user's choice to collapse the result list beside the preview on large landscape layouts;
     * handleAbsListVisibility resets it to false whenever the view is not in preview mode.
     */
    private boolean absListHidden;
    private String accountId;
    /**
     * Folder path passed to the adapter, to every new search and to the version history screen.
     */
    private ArrayList<String> pathToRoot;

    private ViewGroup absListContainer;
    private ViewGroup previewContainer;

    private ViewGroup defaultPreviewContainer;
    /**
     * Document currently shown in the preview; null means nothing is loaded. The menu, the preview
     * and the list-visibility logic all branch on it. It is set by DocumentDataState.onReady and
     * cleared on document error or ok, on a tap on a different row, and before reloading after an
     * upload.
     */
    private DocumentTaskData documentTaskData;

    private SearchResultsAdapter listAdapter;
    private ListView resultsListView;
    private View emptyView;
    /**
     * Non-selectable list footer that reports how many results are shown; it is visible only when
     * the server says more results exist.
     */
    private TextView moreResultsFooter;

    /**
     * Re-binds the rows so dates are formatted with the new setting, then recomputes whether the
     * list should show.
     */
    @Override
    protected void onDateFormatSettingChanged() {
        listAdapter.notifyDataSetChanged();
        handleAbsListVisibility();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        // Read under a literal key, so this only works while LoginDataState.put stores the account
        // id under that same key.
        accountId = arguments.getString("account_id");
        pathToRoot = arguments.getStringArrayList(SearchState.KEY_PATH_TO_ROOT);

        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Each state's onReady ends with state.compute() so the StateList can proceed to the next
        // state once this one has its data.
        LoginDataState loginDataState = new LoginDataState(this) {
            @Override
            public void onReady(LoginTaskData loginTaskData) {
                state.compute();
            }
            @Override
            protected boolean onBack() {
                // When the login state does not consume back itself, back leaves this screen for
                // the account list; either way the event counts as handled.
                if (!super.onBack()) {
                    backToAccounts();
                }
                return true;
            }
        };
        searchState = new SearchState(this) {

            @Override
            public void onReady(SearchResultsData data) {
                // Order matters: the adapter is filled before updateListSubviews reads its count,
                // and any open preview of a previous result is closed before the preview is
                // refreshed and the chain continues.
                searchQueryForActionBar = data.searchTerms;
                listAdapter.reload(data.items);
                listAdapter.setHasMoreResults(data.hasMoreItems);
                updateListSubviews();
                switchBackToListMode();
                updatePreviewContent();
                state.compute();
            }

            @Override
            protected boolean onBack() {
                if (!super.onBack()) {
                    // Unconsumed back falls through to this fragment's onBackPressed, which first
                    // leaves preview mode.
                    return onBackPressed();
                }
                return true;
            }
        };
        DocumentDataState documentDataState = new DocumentDataState(this) {
            @Override
            public void onReady(DocumentTaskData data) {
                // Stores the loaded document before refreshing, because updatePreviewContent and
                // the menu both read documentTaskData.
                documentTaskData = data;
                Log.d(TAG, "DocumentDataState.onReady: documentTaskData = " + documentTaskData);
                updatePreviewContent();
                state.compute();
            }

            @Override
            protected void onError(Throwable e) {
                Log.e(TAG, "DocumentDataState.onError: " + e, e);
                // Clears the document first so the preview drops to its default state before the
                // base class handles the error.
                documentTaskData = null;
                updatePreviewContent();
                super.onError(e);
            }

            @Override
            protected void onOk() {
                Log.d(TAG, "DocumentDataState.onOk");
                // Clears the preview without calling compute, so the chain does not advance from
                // here.
                documentTaskData = null;
                updatePreviewContent();
            }
        };

        // States are passed in this order. The pre-upload and post-upload states are registered
        // here and are also added again with fresh arguments later through state.add; each one
        // removes itself once ready.
        this.state = new StateList(loginDataState, searchState, documentDataState, this.createPreUploadNewVersionState(), this.createRefreshPreviewAfterNewVersionUploadedState());
        // Falls back to LIST when the arguments carry no stored mode, as with a fragment built by
        // create().
        this.viewMode = MoreObjects.firstNonNull((ViewMode) arguments.getSerializable(EXTRA_VIEW_MODE), ViewMode.LIST);
        this.absListHidden = arguments.getBoolean(EXTRA_ABS_LIST_HIDDEN);
        this.state.onCreate(arguments);
        // The adapter starts empty and is filled by the search state. Its info button logs an
        // analytics event and adds a property-fetch task whose result returns in
        // onGetPropertiesTaskFinished.
        this.listAdapter = new SearchResultsAdapter(getActivity(), new ArrayList<CmisObject>(), this.pathToRoot, new SearchResultsAdapter.InfoClickListener() {
            @Override
            public void onInfoClick(CmisObject object) {
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_view_properties, null);
                GetObjectPropertiesTaskFragment.add(object.getId(), getFragmentManager(), SearchResultsFragment.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        // Looks up the containers, wires both hide/unhide buttons to one shared listener, builds
        // the list, and reapplies the saved view mode. It then calls compute so states that were
        // waiting for views can continue.
        View rootView = inflater.inflate(R.layout.fragment_files, container, false);
        this.absListContainer = (ViewGroup) rootView.findViewById(R.id.abs_list_container);
        this.previewContainer = (ViewGroup) rootView.findViewById(R.id.preview_container);
        this.defaultPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.default_preview);
        // These view fields stay null until this method runs, and updatePreviewContent and
        // disableWebView depend on them being set.
        this.webViewPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.web_view_preview);

        hideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.hide_abs_list_btn);
        unhideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.unhide_abs_list_btn);
        hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
        unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);

        initResultsListView();
        switchViewModeTo(this.viewMode);
        updatePreviewContent();
        this.state.compute();
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Enables the up arrow in the action bar and creates the DAOs with the attached activity
        // as their context.
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.newVersionUploadDao = new NewVersionUploadDao(activity);
        this.cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(activity);
        this.downloadsDao = new DownloadDao(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The property-fetch task fragment gets this fragment as its listener only between
        // onResume and onPause.
        this.state.onResume();
        TaskFragments.setListener(this, findGetObjectPropertiesTaskFragment());
    }

    @Override
    public void onPause() {
        super.onPause();
        this.state.onPause();
        // Detaches the listener while paused, so a finishing property fetch does not call back
        // into a paused fragment.
        TaskFragments.setListener(null, findGetObjectPropertiesTaskFragment());
    }

    @Override
    public Bundle persistState() {
        // Saves the list-hidden flag and the view mode first, then lets every state in the chain
        // add its own values.
        Bundle outState = super.persistState();
        outState.putBoolean(EXTRA_ABS_LIST_HIDDEN, this.absListHidden);
        outState.putSerializable(EXTRA_VIEW_MODE, this.viewMode);
        outState = state.onSaveInstanceState(outState);
        return outState;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves preview mode. Only when already in list mode does the base class
        // handle it.
        return this.switchBackToListMode() || super.onBackPressed();
    }

    /**
     * Returns true only when it actually left preview mode. The web view is disabled before the
     * switch, and the document state is reset afterwards so the chain no longer holds the previous
     * document.
     */
    private boolean switchBackToListMode() {
        if (this.viewMode == ViewMode.LIST) {
            return false;
        }
        disableWebView();
        switchViewModeTo(ViewMode.LIST);
        resetDocumentDataState();
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_results_fragment, menu);
        // The SearchView is built in code and stretched to full width. It replaces the action view
        // of the search menu item.
        SearchView searchView = new SearchView(getActivity());
        searchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SearchViewStyleHelper.applyDocuShareStyle(searchView);
        menu.findItem(R.id.action_search).setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than two characters after trimming are ignored; for example " a
                // " trims to "a", length 1, and starts no search. Both branches return true, so
                // the listener always reports the submit as handled.
                if (query.trim().length() >= 2) {
                    Log.v(TAG, "Search: " + query);
                    TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_search, null);
                    // Starts a new search with no folder id, the current path, and the full-text
                    // preference read at submit time.
                    state.change(SearchState.put(new Bundle(), null, pathToRoot, query, getApplicationPreferences().getUseFullTextSearch(), true));
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every action stays disabled unless the drawer is closed, the view is in preview mode and
        // a document is loaded. Permissions come from the document's CMIS allowable actions.
        boolean canCheckIn = false;
        boolean canGetAllVersions = false;
        boolean canGetContentStream = false;
        boolean hasContent = false;
        boolean drawerClosed = isDrawerClosed();
        
        if (drawerClosed && this.viewMode == ViewMode.PREVIEW && this.documentTaskData != null && this.documentTaskData.document != null) {
            Set<Action> actions = this.documentTaskData.document.getAllowableActions().getAllowableActions();
            canCheckIn = actions.contains(Action.CAN_CHECK_IN);
            canGetAllVersions = actions.contains(Action.CAN_GET_ALL_VERSIONS);
            canGetContentStream = actions.contains(Action.CAN_GET_CONTENT_STREAM);
        }

        // Open-in, send and print also need a local content path. For example, a loaded document
        // without a local copy can show upload-new-version (if check-in is allowed) while those
        // three stay hidden.
        if (drawerClosed && this.viewMode == ViewMode.PREVIEW && this.documentTaskData != null && this.documentTaskData.localContentPath != null) {
            hasContent = true;
        }

        prepareMenuItem(menu, R.id.upload_new_version, canCheckIn);
        // Delete is always hidden on this screen.
        prepareMenuItem(menu, R.id.delete, false);
        prepareMenuItem(menu, R.id.open_in, hasContent);
        prepareMenuItem(menu, R.id.send, hasContent);
        prepareMenuItem(menu, R.id.print, hasContent);
        prepareMenuItem(menu, R.id.view_version_history, canGetAllVersions);
        // Search is offered only while the drawer is closed.
        prepareMenuItem(menu, R.id.action_search, drawerClosed);
        prepareMenuItem(menu, R.id.download_for_offline, canGetContentStream);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // The expand listener is set again on every prepare, because the menu may be rebuilt.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // allow
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // collapsing the search view leaves preview mode first, otherwise goes back
                if (switchBackToListMode()) {
                    return false;
                }
                SearchResultsFragment.super.onBackPressed();
                return true;
            }
        });

        // The search item is always kept expanded and shows the last search terms. clearFocus
        // stops the field from taking input focus each time the menu is prepared.
        searchMenuItem.expandActionView();
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQuery(this.searchQueryForActionBar, false);
        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Except for upload-new-version, each branch reads documentTaskData without a null check.
        // It relies on onPrepareOptionsMenu enabling those items only when a document is loaded.
        switch (item.getItemId()) {
            case R.id.upload_new_version: {
                // The menu item id doubles as the flow id, and onFileSourceChoosen checks it.
                ChooseFileSourceFragment.show(getFragmentManager(), R.string.upload_new_version_chooser_title, R.id.upload_new_version);
                return true;
            }
            case R.id.open_in:
                Intents.createOpenInChooser(getActivity(), DocumentProvider.getUri(this.documentTaskData.localContentPath), this.documentTaskData.mimeType, toastShort);
                return true;
            case R.id.download_for_offline:
                DownloadService.downloadForOffline(getActivity(), downloadsDao, this.documentTaskData.document, accountId);
                return true;
            case R.id.send: {
                // Wraps the current document in a one-item list carried in the dialog arguments;
                // the chosen send type comes back in onSendTypeChosen with the same bundle.
                SendDocumentItem item0 = new SendDocumentItem(this.documentTaskData.document.getId(), this.documentTaskData.document.getName(), this.documentTaskData.document.getContentStreamFileName(),
                                                                                           this.documentTaskData.localContentPath, this.documentTaskData.mimeType);

                ArrayList<SendDocumentItem> sendItemsList = Lists.newArrayList(item0);

                Bundle args = new Bundle();
                args.putSerializable(KEY_SEND_ITEMS, sendItemsList);
                ChooseSendTypeFragment.show(getFragmentManager(), R.string.email_send, args);
                return true;
            }
            case R.id.print: {
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_docushare_print, this.documentTaskData.document.getContentStreamMimeType());
                // Looks up print availability for this account. Printing starts only when the
                // state is ENABLED or UNCHECKED; any other state shows the print error dialog
                // instead.
                DSPrintEmailAvailabilityItem availabilityItem = DocuShareApp.dSPrintSendAvailabilityMap.get(this.accountId);
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability dsPrintState = availabilityItem.getPrintState();

                if (dsPrintState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || dsPrintState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
                    Document currentDocument = this.documentTaskData.document;
                    String[] ids = {currentDocument.getId()};
                    ArrayList<String> idsArrayList = Lists.newArrayList(ids);
                    DSPrintTaskData printData = new DSPrintTaskData(idsArrayList);
                    DSPrintTaskFragment fragment = DSPrintTaskFragment.create(printData, this.accountId);
                    // Adds the print task with this fragment as listener; the outcome arrives in
                    // onDSPrintTaskFinished.
                    TaskFragments.addFragment(getFragmentManager(), this, fragment);
                } else {
                    SimpleErrorDialogFragment.show(this, -1, R.string.print_error_dialog_title, API2ErrorType.PRINT_ERROR_404);
                }
                return true;
            }
            case R.id.view_version_history: {
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_view_version_history, null);
                String id = this.documentTaskData.document.getId();
                // Opens version history for the previewed document on the back stack, passing the
                // account and folder path.
                VersionHistoryFragment newVersionHistoryFragment = VersionHistoryFragment.create(this.accountId, id, this.pathToRoot);
                startFragmentInBackStack(newVersionHistoryFragment);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onObjectPropertiesEdited(String cmisId) {
    }

    private void resetDocumentDataState() {
        state.change(DocumentDataState.put(new Bundle(), this.accountId, "", false, false));
    }

    /**
     * Clears the list selection only when leaving preview mode. Location and snippet columns are
     * hidden while previewing to make room. The preview container shows only in PREVIEW, and
     * updatePreviewContent then recomputes list visibility and the menu.
     */
    private void switchViewModeTo(ViewMode viewMode) {
        if (viewMode != this.viewMode && this.viewMode == ViewMode.PREVIEW) {
            listAdapter.setSelected(null);
        }
        listAdapter.setShowLocationSnippetColumns(viewMode != ViewMode.PREVIEW);
        this.viewMode = viewMode;
        previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);
        updatePreviewContent();
    }

    private void initResultsListView() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The list is inflated without a parent and added to the container after the empty view,
        // so both share the container.
        resultsListView = (ListView) inflater.inflate(R.layout.search_results_list, null);

        this.emptyView = inflater.inflate(R.layout.search_results_empty, absListContainer, false);
        absListContainer.addView(this.emptyView);
        styleEmptyView(this.emptyView);
        // The empty view stays invisible until updateListSubviews makes it the list's empty view
        // once the search state is ready.
        this.emptyView.setVisibility(View.INVISIBLE);

        moreResultsFooter = (TextView) inflater.inflate(R.layout.search_results_more_results_footer, null);
        // The footer is added before setAdapter and marked non-selectable, so taps on it never
        // reach the item click handler.
        resultsListView.addFooterView(moreResultsFooter, null, false);
        updateListSubviews();

        resultsListView.setAdapter(listAdapter);
        absListContainer.addView(resultsListView);
        absListContainer.setVisibility(View.VISIBLE);
        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are URL objects open their stored address through an external chooser.
                // For other rows, a document is requested only when none is loaded, its loading
                // was cancelled, or a different row was tapped; tapping the row already loaded
                // does nothing.
                CmisObject selectedItem = listAdapter.getItem(position);
                if (CmisObjects.isUrl(selectedItem)) {
                    String href = selectedItem.getPropertyValue("ds:url$URL");
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                    Intents.createOpenInChooser(getActivity(), browseIntent, toastShort);
                }
                else if (documentTaskData == null || documentTaskData.contentLoadingCanceled || !documentTaskData.cmisDocumentId.equals(selectedItem.getId())) {
                    //immediately clean documentTaskData to be sure it won't be used while onReady is called later on
                    documentTaskData = null;
                    // Marks the row selected before the preview refresh so showDefaultPreview can
                    // show its name while loading.
                    listAdapter.setSelected(selectedItem);
                    if (viewMode != ViewMode.PREVIEW) {
                        // Entering preview mode already refreshes the preview, so only the
                        // already-in-preview case needs an explicit refresh.
                        switchViewModeTo(ViewMode.PREVIEW);
                    }
                    else {
                        updatePreviewContent();
                    }
                    Log.d(TAG, "onItemClick: requesting new DocumentTask..");
                    // Requests the document for the tapped row; DocumentDataState.onReady then
                    // fills documentTaskData.
                    state.change(DocumentDataState.put(new Bundle(), accountId, selectedItem.getId(), false, true));
                }
            }
        });
    }

    private void updateListSubviews() {
        if (resultsListView != null) {
            if (emptyView != null) {
                // The empty view is attached only once the search is ready, so an empty adapter
                // during the first search does not show the empty layout.
                resultsListView.setEmptyView(this.searchState.isReady() ? emptyView : null);
            }
        }
        if (moreResultsFooter != null) {
            Resources res = moreResultsFooter.getResources();
            int resultsCount = listAdapter.getCount();
            // Formats the current row count into the footer; for example, 50 loaded rows give the
            // "first n results" text with n = 50. The footer shows only when the adapter reports
            // more results.
            moreResultsFooter.setText(res.getString(R.string.search_showing_first_n_results, resultsCount));
            moreResultsFooter.setVisibility(listAdapter.hasMoreResults() ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePreviewContent() {
        // In preview mode with a document loaded, it selects the row, shows the name, and renders
        // the preview file in the web view when one exists and loading was not cancelled.
        // Otherwise it falls back to the default preview. List visibility and the menu are
        // recomputed in every mode.
        if (this.viewMode == ViewMode.PREVIEW) {
            if (this.documentTaskData != null) {
                listAdapter.setSelected(this.documentTaskData.document);
                TextView documentNameView  = (TextView) previewContainer.findViewById(R.id.text);
                documentNameView.setText(this.documentTaskData.document.getName());
                getActivity().invalidateOptionsMenu();
                if (!this.documentTaskData.contentLoadingCanceled && this.documentTaskData.previewData != null && this.documentTaskData.previewData.filePath != null) {
                    defaultPreviewContainer.setVisibility(View.GONE);
                    WebView webView = (WebView) webViewPreviewContainer.findViewById(R.id.web_view);
                    webViewPreviewContainer.setVisibility(View.VISIBLE);
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setBuiltInZoomControls(true);
                    // File access is enabled because the preview is loaded from a local file path.
                    webSettings.setAllowFileAccess(true);
                    // Supported images get a wide viewport with overview mode so they start zoomed
                    // out to fit; other content uses neither setting.
                    if (MimeTypeHelper.isSupportedImage(this.documentTaskData.mimeType)) {
                        webSettings.setUseWideViewPort(true);
                        webSettings.setLoadWithOverviewMode(true);
                    }
                    else {
                        webSettings.setUseWideViewPort(false);
                        webSettings.setLoadWithOverviewMode(false);
                    }

                    // An HTML rendition needs a web view client built from the stored account and
                    // the preview data; without one, the client is removed so an earlier
                    // document's client is not reused.
                    if (this.documentTaskData.previewData.htmlRendition != null) {
                        AccountDao accountDao = new AccountDao(getActivity());
                        Account account = accountDao.get(accountId);
                        webView.setWebViewClient(new API2WebViewClient(account, this.documentTaskData.previewData));
                    }
                    else {
                        webView.setWebViewClient(null);
                    }

                    TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_document_preview, this.documentTaskData.mimeType);

                    // Clears any previous page and makes the view visible before loading the new
                    // file.
                    WebViews.clearWebViewAndMakeVisible(webView);
                    WebViews.loadIntoWebView(webView, this.documentTaskData.previewData.filePath);
                }
                else {
                    webViewPreviewContainer.setVisibility(View.GONE);
                    showDefaultPreview();
                }
            }
            else {
                getActivity().invalidateOptionsMenu();
                // With no document loaded, the web view is disabled so stale content disappears,
                // and the default preview shows the selected row's name if there is one.
                disableWebView();
                showDefaultPreview();
            }
        }
        this.handleAbsListVisibility();
        getActivity().invalidateOptionsMenu();
    }

    private ImageButton hideAbsListBtn;
    private ImageButton unhideAbsListBtn;
    private ViewGroup webViewPreviewContainer;

    /**
     * One listener serves both buttons: a tap on the hide button sets the flag to true, and a tap
     * on the unhide button sets it to false.
     */
    private View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            absListHidden = hideAbsListBtn == v;
            handleAbsListVisibility();
            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * On large layouts in preview mode, the list shows only in landscape and only while not
     * hidden. For example, large landscape with the flag false gives visible, and large portrait
     * gives hidden either way. The hide/unhide buttons appear only in landscape with a document
     * loaded, and never while the default preview shows. On smaller layouts, the list shows only
     * in list mode.
     */
    private void handleAbsListVisibility() {
        boolean absListVisible;
        if (DocumentPreview.isLayoutAtLeastLarge(this)) {
            if (viewMode != ViewMode.PREVIEW) {
                absListHidden = false;
                absListVisible = true;
            }
            else {
                boolean landscape = DocumentPreview.isOrientationLandscape(this);
                if (landscape && (documentTaskData != null)) {
                    hideAbsListBtn.setVisibility(absListHidden ? View.GONE : View.VISIBLE);
                    unhideAbsListBtn.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
                }
                else {
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }

                if (defaultPreviewContainer.getVisibility() == View.VISIBLE) {
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }
                absListVisible = !absListHidden && landscape;
            }
        }
        else {
            absListVisible = this.viewMode != ViewMode.PREVIEW;
        }
        FindView.visibility(absListContainer, absListVisible);
    }

    private void disableWebView() {
        WebViews.disableWebView(this.webViewPreviewContainer);
    }
    
    /**
     * Before a document loads, it shows the selected row's name without the open-in button, or
     * hides the container when nothing is selected. After loading, it shows the document name and
     * offers open-in unless content loading was cancelled.
     */
    private void showDefaultPreview() {
        if (this.documentTaskData == null) {
            CmisObject selectedItem = listAdapter.getSelectedCmisObject();
            if (selectedItem != null) {
                defaultPreviewContainer.setVisibility(View.VISIBLE);
                Button openInButton = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
                openInButton.setVisibility(View.GONE);
                TextView documentNameView = (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
                documentNameView.setText(selectedItem.getName());
            } else {
                defaultPreviewContainer.setVisibility(View.GONE);
            }
        }
        else {
            defaultPreviewContainer.setVisibility(View.VISIBLE);
            Button openInButton = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
            if (this.documentTaskData.contentLoadingCanceled) {
                openInButton.setVisibility(View.GONE);
            } else {
                openInButton.setVisibility(View.VISIBLE);
                // The path and mime type are copied into finals at bind time, so a later change to
                // documentTaskData does not alter what the button opens.
                final String filePath = this.documentTaskData.localContentPath;
                final String mimeType = this.documentTaskData.mimeType;
                openInButton.setOnClickListener(new ClickListener() {
                    @Override
                    protected void click(View v) {
                        Intents.createOpenInChooser(getActivity(), DocumentProvider.getUri(filePath), mimeType, toastShort);
                    }
                });
            }

            TextView documentNameView = (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
            documentNameView.setText(this.documentTaskData.document.getName());
        }
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    @Override
    public void onEditObjectPropertiesButtonPressed(String objectName, String objectTypeId, byte[] objectProperties, byte[] objectSecondaryTypes, boolean isSmallIcon) {
        EditObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), objectName, objectTypeId, objectProperties, objectSecondaryTypes, isSmallIcon);
    }

    @Override
    public void onFileSourceChoosen(ChooseFileSourceFragment.FileSource fileSource, int flowId) {
        // Only the upload-new-version flow is handled. Each source launches a picker with the
        // shared request code and records its label in the analytics event sent afterwards.
        if (flowId == R.id.upload_new_version) {
            int labelResId = 0;
            switch (fileSource) {
                case OTHER:
                    labelResId = R.string.ga_label_from_other_applications;
                    Intent selectFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    selectFileIntent.setType("*/*");

                    try {
                        // If no app can handle the chooser intent, a toast is shown instead; the
                        // analytics event is still sent.
                        startActivityForResult(Intent.createChooser(selectFileIntent, getText(R.string.upload_new_version_chooser_title)), REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    }
                    catch (ActivityNotFoundException e) {
                        showToast(R.string.no_corresponding_apps_found);
                    }
                    break;

                case IMPORTED:
                    labelResId = R.string.ga_label_from_imported;
                    ImportedDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    break;

                case OFFLINE:
                    labelResId = R.string.ga_label_from_available_offline;
                    AvailableOfflineDocumentPickActivity.start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    break;
            }
            TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_upload_new_version, getActivity().getApplicationContext().getResources().getString(labelResId));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. A picker that returns a list in the "uris" extra
        // instead of a single data URI contributes only its first entry.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION) {
            Uri uri = data.getData();

            if (uri == null) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("uris");
                uri = uris.get(0); // use only first item.
            }

            Log.d(TAG, "onActivityResult: picked file uri = " + uri);
            // Stops when the URI does not point to a usable file; the file-not-found message is
            // passed to the check.
            if (isBadFileUri(uri, R.string.file_not_found)) {
                return;
            }

            String newVersionFileName = IOHelper.getDocumentDisplayName(getActivity(), uri.toString());
            AccountDao accountDao = new AccountDao(getActivity());
            Account account = accountDao.get(accountId);
            PreUploadNewVersionData preUploadData = new PreUploadNewVersionData(uri.toString(), account.description, newVersionFileName);

            // Adds a fresh pre-upload state with the picked URI, the account description and the
            // file's display name. Its onReady then opens the upload dialog.
            state.add(createPreUploadNewVersionState(), PreUploadNewVersionState.put(new Bundle(), preUploadData));
        }
    }

    private PreUploadNewVersionState createPreUploadNewVersionState() {
        // onReady removes this state from the chain before continuing, so it runs once per picked
        // file. It copies the previewed document into the data; this relies on a document being
        // loaded, which the upload menu item requires.
        return new PreUploadNewVersionState(this) {

            @Override
            public void compute() {
                super.compute();
            }

            @Override
            public void onReady(PreUploadNewVersionData data) {
                state.remove(this);
                state.compute();
                data.document = documentTaskData.document;
                UploadNewVersionDialogFragment.createAndShow(getChildFragmentManager(), data);
            }
        };
    }

    private RefreshPreviewAfterNewVersionUploadedState createRefreshPreviewAfterNewVersionUploadedState() {
        // After a successful upload, this state removes itself, clears the preview, and requests
        // the document again by the id recorded in the upload, so the preview shows the new
        // version.
        return new RefreshPreviewAfterNewVersionUploadedState(this) {

            @Override
            public void onReady(NewVersionUpload upload) {
                Log.v(TAG, "RefreshPreviewAfterNewVersionUploadedState.onReady: " + upload);
                state.remove(this);
                state.compute();
                documentTaskData  = null;
                updatePreviewContent();
                state.change(DocumentDataState.put(new Bundle(), accountId, upload.currentDocumentId, true, false));
            }
        };
    }

    @Override
    public void onUploadNewVersionDialogOk(PreUploadNewVersionData data) {
        Log.v(TAG, "onUploadNewVersionDialogOk: " + data);
        NewVersionUpload upload = new NewVersionUpload(this.newVersionUploadDao.assignId(), data.uri.toString(), this.accountId, data.document.getName(), data.document.getId(), data.newVersionDocumentName, data.versionComment);
        newVersionUploadDao.put(upload);
        cancelledNewVersionUploadDao.del(upload.id);
        UploadNewVersionFragment.createAndShow(getChildFragmentManager(), upload);
    }

    @Override
    public void onUploadNewVersionDialogCancelled(PreUploadNewVersionData data) {
        Log.v(TAG, "onUploadNewVersionDialogCancelled: " + data);
    }

    @Override
    public void onUploadNewVersionFinished(NewVersionUpload upload) {
        Log.v(TAG, "onUploadNewVersionFinished: " + upload);
        // DONE removes the stored upload and queues a preview refresh. FAILED shows a retry/back
        // dialog that carries the upload. Any other status is treated as a programming error and
        // throws.
        switch (upload.progressState.status) {
            case DONE:
                newVersionUploadDao.del(upload);
                this.state.add(this.createRefreshPreviewAfterNewVersionUploadedState(), RefreshPreviewAfterNewVersionUploadedState.put(new Bundle(), upload));
                break;

            case FAILED:
                Bundle args = new Bundle();
                args.putSerializable(KEY_UPLOAD_NEW_VERSION, upload);
                RetryBackErrorDialogFragment.show(this, FLOW_ID_UPLOAD_NEW_VERSION, R.string.error_title_upload_new_version, upload.getErrorType(), args);
                break;

            default:
                throw new RuntimeException("unexpected status for " + upload);
        }
    }

    @Override
    public void onRetryBackErrorDialogDismissed(RetryBackErrorDialogFragment.UserChoice userChoice, int flowId, Bundle data) {
        // Retry resets the progress, stores the upload again and restarts it. Back deletes the
        // stored record and the local copy kept under the app's "upload_new_version" folder, if
        // that copy exists.
        switch (userChoice) {
            case RETRY:
                if (flowId == FLOW_ID_UPLOAD_NEW_VERSION) {
                    NewVersionUpload upload = (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                    upload.resetProgressState();
                    newVersionUploadDao.put(upload);
                    UploadNewVersionFragment.createAndShow(getChildFragmentManager(), upload);
                }
                break;

            case BACK:
                if (flowId == FLOW_ID_UPLOAD_NEW_VERSION) {
                    NewVersionUpload upload = (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                    newVersionUploadDao.del(upload);
                    final File uploadsFolder = new File(getActivity().getFilesDir(), "upload_new_version");
                    if (uploadsFolder.exists()) {
                        File copy = new File(uploadsFolder, upload.getUploadFileName());
                        if (copy.exists()) {
                            copy.delete();
                        }
                    }
                }
                break;

            default:
                throw new RuntimeException("unexpected userChoice " + userChoice + ", flowId = " + flowId);
        }
    }

    @Override
    public void onSendTypeChosen(ChooseSendTypeFragment.SendType sendType, Bundle data) {
        ArrayList<SendDocumentItem> sendItemsList = (ArrayList<SendDocumentItem>) data.getSerializable(KEY_SEND_ITEMS);

        switch(sendType) {
            case DOCUSHARE: {
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_docushare_email, null);
                DSPrintEmailAvailabilityItem item = DocuShareApp.dSPrintSendAvailabilityMap.get(this.accountId);
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability dsEmailState = item.getEmailState();

                if (dsEmailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED || dsEmailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
                    AccountDao accountDao = new AccountDao(getActivity());
                    Account account = accountDao.get(accountId);
                    String userEmail = account.username;
                    DSEmailDialogFragment.createAndShow(getChildFragmentManager(), sendItemsList, userEmail);
                } else {
                    SimpleErrorDialogFragment.show(this, -1, R.string.email_error_dialog_title, API2ErrorType.EMAIL_ERROR_404);
                }
                break;
            }

            case OTHER: {
                SendDocumentItem item = sendItemsList.get(0);
                Intents.createSendChooser(getActivity(), DocumentProvider.getUri(item.localContentPath), item.mimeType, toastShort);
                break;
            }
        }
    }

    @Override
    public void onDSEmailDialogOk(DSEmailTaskData data) {
        DSEmailTaskFragment fragment = DSEmailTaskFragment.create(data, this.accountId);
        TaskFragments.addFragment(getFragmentManager(), this, fragment);
    }

    private DSEmailTaskFragment findDSEmailFragment() {
        return TaskFragments.findByTag(getFragmentManager(), DSEmailTaskFragment.TAG);
    }

    @Override
    public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {
        DSEmailTaskFragment fragment = this.findDSEmailFragment();
        TaskFragments.removeFragment(getFragmentManager(), fragment);
        if (result.success) {
            toastShort.setText(R.string.email_success);
            toastShort.show();
        }
        else {
            API2DocuShareException docuShareException = ErrorHelper.convertAPI2Error(result.error, true);
            SimpleErrorDialogFragment.show(this, -1, R.string.email_error_dialog_title, docuShareException.errorType);
        }
    }

    private DSPrintTaskFragment findDSPrintFragment() {
        return TaskFragments.findByTag(getFragmentManager(), DSPrintTaskFragment.TAG);
    }

    @Override
    public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
        DSPrintTaskFragment fragment = this.findDSPrintFragment();
        TaskFragments.removeFragment(getFragmentManager(), fragment);
        if (result.success) {
            toastShort.setText(R.string.print_success);
            toastShort.show();
        }
        else {
            API2DocuShareException docuShareException = ErrorHelper.convertAPI2Error(result.error, false);
            SimpleErrorDialogFragment.show(this, -1, R.string.print_error_dialog_title, docuShareException.errorType);
        }
    }

    @Override
    public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
        Log.d(TAG, "onSimpleErrorDialogDismissed: flowId = " + flowId + ", data = " + data);
    }

    /**
     * Applies the app's light typeface to the empty view's title and text.
     */
    private void styleEmptyView(View emptyView) {
        FindView fv = FindView.inView(emptyView);
        Typeface typefaceRobotoLight = DocuShareApp.get(getActivity()).typefaceRobotoLight;
        fv.text(R.id.title).setTypeface(typefaceRobotoLight);
        fv.text(R.id.text).setTypeface(typefaceRobotoLight);
    }

    @Override
    public void onGetPropertiesTaskFinished(Result<CmisObject> result) {
        GetObjectPropertiesTaskFragment.remove(getFragmentManager());
        if (result.success) {
            ViewObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), result.data);
        }
        else {
            if (result.error instanceof DocuShareException) {
                DocuShareException exception = (DocuShareException) result.error;
                SimpleErrorDialogFragment.show(this, -1, R.string.error_title_reading_properties, exception.errorType);
            }
            else {
                throw new RuntimeException("onGetPropertiesTaskFinished: unexpected error " + result.error);
            }
        }
    }

    private GetObjectPropertiesTaskFragment findGetObjectPropertiesTaskFragment() {
        return TaskFragments.findByTag(getFragmentManager(), GetObjectPropertiesTaskFragment.TAG);
    }

    /**
     * LIST shows only the results. PREVIEW shows the preview pane, with the list alongside
     * depending on screen size, orientation and the hide flag.
     */
    public enum ViewMode {
        LIST, PREVIEW
    }

}
