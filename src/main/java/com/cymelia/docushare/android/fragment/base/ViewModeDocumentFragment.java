/*
 * Shows locally stored documents in a list and switches to a preview pane for one selected
 * document, with a multi-select mode for sending or deleting several at once. Subclasses supply
 * the data, the adapter, the view-item models and the position lookup. reload() fetches pairs of
 * view items and documents, and applyLoadedData() sorts the items and fills a count-and-size
 * footer. changeViewMode() is where LIST and PREVIEW are swapped: it resets the web view, fills
 * the preview, swaps the list's multi-choice listener, recomputes list visibility and refreshes
 * the menu. The adapter and the selection listener are created in onCreate, so onCreate must run
 * before onCreateView.
 */
package com.cymelia.docushare.android.fragment.base;

import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteDocumentConfirmationDialog;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.adapter.base.BaseViewModeDocumentAdapter;
import com.cymelia.docushare.android.function.filesize.FileSizeFunction;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.BaseDocument;
import com.cymelia.docushare.android.provider.BaseDocumentProvider;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.model.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * ViewItemModel must be Comparable because applyLoadedData sorts the items by their natural order,
 * reversed. Delete confirmations come back through the dialog listener callbacks at the end of the
 * class.
 */
public abstract class ViewModeDocumentFragment<ViewItemModel extends Comparable<?>, Document extends BaseDocument, Adapter extends BaseViewModeDocumentAdapter<ViewItemModel, Document>>
        extends BaseDocumentFragment<Document> implements DeleteDocumentConfirmationDialog.DeleteDocumentConfirmationDialogListener {

    /**
     * Bundle keys for the view mode, the list-hidden toggle and the selected document's id. The
     * document itself is not stored; it is looked up again through documentDao on restore.
     */
    private static final String STATE_VIEW_MODE = "view_mode";
    private static final String STATE_SELECTED_DOCUMENT_ID = "selected_document_id";
    private static final String STATE_LIST_HIDDEN = "list_hidden";

    /**
     * Resource ids passed by the subclass. fragmentTitleResId becomes the action bar title. The
     * single-delete message is handed to the dialog as a resource id, while the multiple-delete
     * one is resolved as a plural with the selection count.
     */
    private final int fragmentTitleResId;
    private final int deleteSingleConfirmationMessageResId;
    private final int deleteMultipleConfirmationMessageResId;
    private final int gaCategoryResId;

    /**
     * Assigned in onCreate and afterwards only inside changeViewMode, which keeps the adapter and
     * the list listener in step with it.
     */
    protected ViewMode viewMode;
    /**
     * The contextual action mode of the current multi-selection, or null when none is active. It
     * is set in onCreateActionMode and cleared both in finishActionMode and in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;

    private View absListContainer;
    private View previewContainer;
    /**
     * Footer row under the list. Its tag holds the inner TextView so applyLoadedData can reach it
     * without a lookup.
     */
    private View countAndSizeView;
    private View defaultPreview;
    private View webviewPreview;
    private TextView previewDocumentTitleDefaultView;
    private TextView previewDocumentTitleWebviewView;
    private ImageButton hideListButton;
    private ImageButton showListButton;
    private ListView listView;
    private TextView emptyListText;

    private WebView webView;

    protected Adapter adapter;

    private MultiChoiceModeListenerStub multiChoiceModeListener;

    private FileSizeFunction fileSizeFunction;

    /**
     * Set by the hide/show buttons and read only on large landscape layouts in PREVIEW mode.
     * Returning to LIST resets it to false.
     */
    private boolean listHidden;

    /**
     * Document shown in the preview. Options menu actions and openInSelectedDocument require it to
     * be non-null, and PREVIEW mode on large layouts dereferences it.
     */
    private Document selectedDocument;

    public static enum ViewMode {
        LIST, PREVIEW;
    }

    protected ViewModeDocumentFragment(int fragmentTitleResId, int deleteSingleConfirmationMessageResId,
            int deleteMultipleConfirmationMessageResId, int gaCategoryResId,
            BaseDocumentProvider.BaseDocumentHelper<Document> documentHelper) {
        super(documentHelper);

        this.fragmentTitleResId = fragmentTitleResId;
        this.deleteSingleConfirmationMessageResId = deleteSingleConfirmationMessageResId;
        this.deleteMultipleConfirmationMessageResId = deleteMultipleConfirmationMessageResId;
        this.gaCategoryResId = gaCategoryResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as the adapter and selection across
        // configuration changes. The saved-state branch below restores mode, toggle and selection
        // from the bundle.
        setRetainInstance(true);

        if (savedInstanceState != null) {
            viewMode = (ViewMode) savedInstanceState.getSerializable(STATE_VIEW_MODE);
            listHidden = savedInstanceState.getBoolean(STATE_LIST_HIDDEN);

            String selectedDocumentId = savedInstanceState.getString(STATE_SELECTED_DOCUMENT_ID);
            if (selectedDocumentId != null) {
                selectedDocument = documentDao.get(selectedDocumentId);
            }
        } else {
            // Without saved state the fragment starts on the list.
            viewMode = ViewMode.LIST;
        }

        fileSizeFunction = new NormalFileSizeFunction(getActivity());

        adapter = createAdapter();

        // Multi-selection handler for LIST mode. Selected documents live in a sorted set, so a
        // document is held once even if it is checked twice.
        multiChoiceModeListener = new MultiChoiceModeListenerStub() {

            private Set<Document> documents = Sets.newTreeSet();
            private DataSetObserver dataSetObserver;

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;

                // The adapter's rows can move or vanish when data is reloaded, so this observer
                // re-derives the selection. It finds each selected document's row through
                // positionOf, keeps only documents that are still present, ends the mode if none
                // remain, and otherwise flips only the list rows whose checked state differs.
                // Example: with A and B selected, after a reload A sits at row 3 and B is gone.
                // The set becomes {A}, and row 3 is the only checked row.
                adapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        final boolean[] checked = new boolean[adapter.getCount()];
                        final Set<Document> newDocuments = Sets.newTreeSet();

                        for (Document document : documents) {
                            final int position = adapter.positionOf(createViewItemMopel(document));
                            if (position != -1) {
                                checked[position] = true;
                                newDocuments.add(document);
                            }
                        }

                        documents = newDocuments;

                        if (newDocuments.isEmpty()) {
                            finishActionMode();
                        } else {
                            for (int i = 0; i < adapter.getCount(); ++i) {
                                if (listView.isItemChecked(i) != checked[i]) {
                                    listView.setItemChecked(i, checked[i]);
                                }
                            }
                        }
                    }
                });

                mode.getMenuInflater().inflate(R.menu.documents_context, menu);
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Maps the list position to a document through the subclass, so positions must
                // match the adapter's rows.
                Document document = getDocumentInPosition(position);

                if (checked) {
                    documents.add(document);
                } else {
                    documents.remove(document);
                }

                // Unchecking the last item ends the mode, which keeps the set non-empty while
                // actions can be clicked.
                if (documents.isEmpty()) {
                    finishActionMode();
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                case R.id.send: {

                    // The set is non-empty here, because the mode ends when it empties. Two or
                    // more documents use the multiple-send chooser; exactly one uses the single
                    // chooser with its mimetype.
                    if (documents.size() > 1) {
                        ArrayList<Uri> uris = Lists.newArrayListWithExpectedSize(documents.size());
                        for (Document document : documents) {
                            uris.add(documentHelper.getUri(getActivity(), document));
                        }

                        Intents.createSendMultipleChooser(getActivity(), uris, toastShort);

                    } else {
                        Document document = documents.iterator().next();
                        Intents.createSendChooser(getActivity(), documentHelper.getUri(getActivity(), document),
                                document.mimetype, toastShort);
                    }

                    // Send ends the mode at once. Delete does not, because it must wait for the
                    // confirmation dialog, whose callback ends the mode.
                    mode.finish();

                    return true;
                }

                case R.id.delete: {

                    // Collects ids for the dialog while sending one analytics event per document,
                    // followed by one batch event carrying the count.
                    int documentsCount = documents.size();
                    String[] documentIds = new String[documentsCount];
                    int i = 0;
                    for (Document document : documents) {

                        TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_delete_from_downloads, document.mimetype);

                        documentIds[i++] = document.id;
                    }
                    Map<String, String> deletemapList = new HashMap<String, String>();
                    deletemapList.put("Label", "Local");
                    deletemapList.put("Batch selection", String.valueOf(documentsCount));
                    TrackersFollowAnalytics.sendEventDocuments(getActivity(), R.string.ga_action_delete, deletemapList);

                    // The count is both the plural quantity and the format argument; for example,
                    // 3 selects the plural form and fills in "3".
                    DeleteDocumentConfirmationDialog.showDialog(getChildFragmentManager(), documentIds, getResources()
                            .getQuantityString(deleteMultipleConfirmationMessageResId, documentsCount, documentsCount));

                    return true;
                }

                }

                return super.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Unregistering here stops later adapter changes from re-checking rows or touching
                // a mode that no longer exists.
                adapter.unregisterDataSetObserver(dataSetObserver);
                dataSetObserver = null;

                actionMode = null;

                documents.clear();
            }
        };
    }

    /**
     * Does nothing when no mode is active. finish() also triggers onDestroyActionMode, which
     * clears the same field.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list with its empty view and footer plus the preview pane, and wires the
        // click handlers. Selection state is applied later in onViewCreated.
        View view = inflater.inflate(R.layout.fragment_view_mode_document, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        emptyListText = (TextView) view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyListText);

        // add Count and Size footer view

        countAndSizeView = inflater.inflate(R.layout.count_and_size, null);
        countAndSizeView.setTag(countAndSizeView.findViewById(R.id.count_and_size));
        // The footer is not selectable and is added before setAdapter, which older platform
        // versions require for header and footer views.
        listView.addFooterView(countAndSizeView, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Hands the clicked row's model to the subclass. The subclass decides whether this
                // leads to onDocumentClicked.
                onViewItemClicked(adapter.getItem(position));
            }
        });

        // add Preview
        previewContainer = view.findViewById(R.id.preview_container);

        previewDocumentTitleDefaultView = (TextView) view.findViewById(R.id.document_name);
        previewDocumentTitleWebviewView = (TextView) view.findViewById(R.id.text);

        hideListButton = (ImageButton) view.findViewById(R.id.hide_abs_list_btn);
        showListButton = (ImageButton) view.findViewById(R.id.unhide_abs_list_btn);
        absListContainer = view.findViewById(R.id.list_container);

        defaultPreview = view.findViewById(R.id.default_preview);
        webviewPreview = view.findViewById(R.id.web_view_preview);
        webView = (WebView) view.findViewById(R.id.web_view);

        view.findViewById(R.id.open_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInSelectedDocument();
            }
        });

        // One toggle serves both buttons. Only one of them is visible at a time, and
        // handleListVisibility picks which.
        View.OnClickListener listVisbleToggleListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                listHidden = !listHidden;
                handleListVisibility();
            }
        };

        hideListButton.setOnClickListener(listVisbleToggleListener);
        showListButton.setOnClickListener(listVisbleToggleListener);

        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the current or restored mode to the new views, including the preview content and
        // the listener choice.
        changeViewMode(viewMode);
    }
    
    /**
     * Entry point for subclasses when a document is chosen. The adapter is told so it can mark the
     * row, and then the preview opens.
     */
    protected void onDocumentClicked(Document document) {
        this.selectedDocument = document;
        adapter.setSelectedDocument(document);

        changeViewMode(ViewMode.PREVIEW);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(STATE_VIEW_MODE, viewMode);
        outState.putBoolean(STATE_LIST_HIDDEN, listHidden);
        
        // The id is written only when a document is selected, so a missing key restores as no
        // selection.
        if (selectedDocument != null) {
            outState.putString(STATE_SELECTED_DOCUMENT_ID, selectedDocument.id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume resets the title and reloads the data, so changes made while the fragment
        // was paused are shown.
        updateActionBar();

        reload();
    }

    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();

        // An open drawer ends any multi-selection.
        finishActionMode();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();

        updateActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.view_mode_documents, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Send, open and delete are shown only while a document is previewed. This is what makes
        // selectedDocument non-null in onOptionsItemSelected. changeViewMode invalidates the menu
        // so this check is re-run.
        boolean previewMode = viewMode == ViewMode.PREVIEW && selectedDocument != null;
        prepareMenuItem(menu, R.id.send, previewMode);
        prepareMenuItem(menu, R.id.open_in, previewMode);
        prepareMenuItem(menu, R.id.delete, previewMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

        case R.id.send: {
            Intents.createSendChooser(getActivity(), getUri(selectedDocument), selectedDocument.mimetype, toastShort);
            return true;
        }

        case R.id.open_in: {
            openInSelectedDocument();
            return true;
        }

        case R.id.delete: {

            // This flow event carries no mimetype, unlike the per-document events in the
            // multi-select delete.
            TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_delete_from_downloads, null);
            
            DeleteDocumentConfirmationDialog.showDialog(getChildFragmentManager(), selectedDocument.id,
                    deleteSingleConfirmationMessageResId);
            return true;
        }

        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onBackPressed() {
        // In PREVIEW, back returns to the list and consumes the event. In LIST, the base class
        // decides.
        if (viewMode == ViewMode.PREVIEW) {
            changeViewMode(ViewMode.LIST);
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    protected void onDateFormatSettingChanged() {
        // Only the row text depends on the date format, so redrawing the rows is enough and no
        // reload is needed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteDocumentConfirmed(String documentId) {
        // Deletes the files and the record, refreshes the list, and leaves the preview, since the
        // previewed document may be the one removed.
        deleteDocument(documentDao.get(documentId));
        reload();

        changeViewMode(ViewMode.LIST);

        toastShort.setText(R.string.document_deleted);
        toastShort.show();

    }

    @Override
    public void onDeleteDocumentConfirmed(String[] documentIds) {
        for (String documentId : documentIds) {
            deleteDocument(documentDao.get(documentId));
        }

        // Ending the mode first unregisters its data observer, so the reloaded rows do not pass
        // through selection syncing.
        finishActionMode();
        reload();

        changeViewMode(ViewMode.LIST);

        toastShort.setText(getResources().getQuantityString(R.plurals.documents_were_deleted, documentIds.length,
                documentIds.length));
        toastShort.show();
    }

    protected void reload() {
        // The async path runs loadData off the main thread. onPreExecute blanks the empty-list
        // text so "no documents" does not flash while loading. Results are applied only on success
        // and while the fragment is still resumed, because the views may be gone by then.
        if (isAsycnDataLoading()) {
            new DataTask<Void, Void, PairCollection<ViewItemModel, Document>>() {

                @Override
                protected void onPreExecute() {
                    emptyListText.setText("");
                }

                @Override
                protected PairCollection<ViewItemModel, Document> produceData(Void... params) throws Exception {
                    return loadData();
                }

                @Override
                protected void onPostExecute(Result<PairCollection<ViewItemModel, Document>> result) {
                    if (result.success && isResumed()) {
                        applyLoadedData(result.data);
                    }
                }
            }.execute();
        } else {
            applyLoadedData(loadData());
        }
    }

    /**
     * Subclasses return false to load and apply data synchronously on the calling thread.
     */
    protected boolean isAsycnDataLoading() {
        return true;
    }

    /**
     * The first collection holds the rows to show and the second the documents, which are counted
     * and sized for the footer.
     */
    protected abstract PairCollection<ViewItemModel, Document> loadData();

    protected abstract Adapter createAdapter();

    /**
     * The model must match the adapter's own item for that document, or positionOf returns -1 and
     * the selection is dropped after a reload.
     */
    protected abstract ViewItemModel createViewItemMopel(Document document);

    protected abstract void onViewItemClicked(ViewItemModel viewItemModel);

    protected abstract Document getDocumentInPosition(int position);

    protected void applyLoadedData(Pair<Collection<ViewItemModel>, Collection<Document>> data) {
        // Rows are shown in descending natural order, as an immutable sorted copy. The empty text
        // is set only after loading ends.
        adapter.reload(Ordering.natural().reverse().immutableSortedCopy(data.first));
        emptyListText.setText(R.string.no_documents_yet);

        // The footer is hidden when there are no documents. Otherwise it shows the count and the
        // summed byte size; for example, documents of 1000, 2000 and 500 bytes give a count of 3
        // and 3500 passed to fileSizeFunction.
        if (data.second.isEmpty()) {
            countAndSizeView.setVisibility(View.GONE);
        } else {
            long size = 0L;
            int count = data.second.size();

            for (BaseDocument document : data.second) {
                size += document.size;
            }

            countAndSizeView.setVisibility(View.VISIBLE);
            ((TextView) countAndSizeView.getTag()).setText(getResources().getQuantityString(R.plurals.documents_count,
                    count, count)
                    + " " + fileSizeFunction.apply(size));
        }
    }

    /**
     * Small layouts show the list only in LIST. Large layouts in PREVIEW hide it in portrait,
     * together with both toggle buttons. In landscape the list follows listHidden, and the
     * matching toggle button appears only when a preview file exists. LIST mode leaves the buttons
     * untouched.
     */
    protected void handleListVisibility() {
        boolean listVisbleNow = true;

        if (DocumentPreview.isLayoutAtLeastLarge(this)) {
            if (viewMode == ViewMode.PREVIEW) {
                boolean isPreviewAvailable = selectedDocument.previewFilePath != null;

                if (DocumentPreview.isOrientationLandscape(this)) {
                    listVisbleNow = !listHidden;

                    FindView.visibility(showListButton, isPreviewAvailable && listHidden);
                    FindView.visibility(hideListButton, isPreviewAvailable && !listHidden);
                } else {
                    listVisbleNow = false;

                    FindView.visibility(showListButton, false);
                    FindView.visibility(hideListButton, false);
                }
            }
        } else if (viewMode == ViewMode.PREVIEW) {
            listVisbleNow = false;
        }

        FindView.visibility(absListContainer, listVisbleNow);
    }

    private void changeViewMode(ViewMode viewMode) {
        
        // The old page is cleared on every switch, so a previous preview never stays visible.
        WebViews.clearWebView(webView);
        
        previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE : View.GONE);

        // The preview is filled whenever a document is selected, even in LIST mode, where its
        // container is hidden.
        if (selectedDocument != null) {
            previewDocumentTitleDefaultView.setText(selectedDocument.displayName);
            previewDocumentTitleWebviewView.setText(selectedDocument.displayName);

            final boolean previewExist = selectedDocument.previewFilePath != null;

            FindView.visibility(defaultPreview, !previewExist);
            FindView.visibility(webviewPreview, previewExist);
            
            if (previewExist) {
                // Zooming uses pinch gestures without on-screen controls. File access is enabled
                // because the preview is loaded from a local file path.
                WebSettings webSettings = webView.getSettings();
                
                webSettings.setDisplayZoomControls(false);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setAllowFileAccess(true);
                
                // Supported images use a wide viewport in overview mode so they fit the screen.
                // Other previews render at their normal width.
                if (MimeTypeHelper.isSupportedImage(selectedDocument.mimetype)) {
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                } else {
                    webSettings.setUseWideViewPort(false);
                    webSettings.setLoadWithOverviewMode(false);
                }

                WebViews.loadIntoWebView(webView, selectedDocument.previewFilePath);
            }
        }

        // Going back to the list clears the row highlight and the hide toggle, but keeps
        // selectedDocument.
        if (viewMode == ViewMode.LIST) {
            listHidden = false;
            adapter.setSelectedDocument(null);
        }
        
        // The field is assigned before handleListVisibility and the menu refresh, since both read
        // it.
        this.viewMode = viewMode;
        adapter.setViewMode(viewMode);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        if (this.viewMode == ViewMode.LIST) {
            listView.setMultiChoiceModeListener(multiChoiceModeListener);
        }

        // Modal choice stays on in both modes, so a long press still starts a check while
        // previewing.
        if (this.viewMode == ViewMode.PREVIEW) {
            // checking an item while previewing switches back to the list and starts the selection there
            listView.setMultiChoiceModeListener(new MultiChoiceModeListenerStub() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, final int position, long id, final boolean checked) {

                    // The switch runs 100 ms later, outside the current check-state callback,
                    // because it replaces the listener and starts a new action mode.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Saves the first visible row and its pixel offset so the scroll
                            // position can be restored after the mode change. A missing child
                            // counts as offset 0.
                            int index = listView.getFirstVisiblePosition();
                            View v = listView.getChildAt(0);
                            int offset = (v == null) ? 0 : v.getTop();

                            // Clearing the selection makes changeViewMode skip refilling the
                            // preview. The same row is then checked again under the shared
                            // listener.
                            selectedDocument = null;

                            changeViewMode(ViewMode.LIST);

                            listView.startActionMode(multiChoiceModeListener);
                            listView.setItemChecked(position, checked);
                            listView.setSelectionFromTop(index, offset);
                        }
                    }, 100);
                }

                // Returning true lets the list enter its modal check so the callback above fires.
                // No menu items are added.
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }
            });
        }

        handleListVisibility();
        getActivity().invalidateOptionsMenu();
    }

    private void deleteDocument(Document document) {
        // Removes the document's file, then its preview file if one exists, and finally the
        // database record.
        documentHelper.getDocument(getActivity(), document).delete();

        if (document.previewFilePath != null) {
            new File(document.previewFilePath).delete();
        }

        documentDao.del(document);
    }

    private void openInSelectedDocument() {
        // Requires a selected document. It is reached only from the preview button or the
        // preview-only menu item.
        Intents.createOpenInChooser(getActivity(), getUri(selectedDocument), selectedDocument.mimetype, toastShort);
    }

    private void updateActionBar() {
        // The title is set only while the drawer is closed; onDrawerClosed calls this again to
        // restore it.
        if (isDrawerClosed()) {
            getActivity().getActionBar().setTitle(fragmentTitleResId);
        }
    }
}
