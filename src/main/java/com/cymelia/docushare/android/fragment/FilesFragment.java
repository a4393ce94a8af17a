/*
 * Shows one repository folder of one account as a list or grid, previews a chosen document beside
 * or in place of that list, and starts uploads, new versions, deletes, printing, emailing,
 * searching and property dialogs from menus. Data is loaded through a StateList of login, folder
 * and document states plus short-lived pre-upload states; each onReady stores its result, rebuilds
 * the adapter or preview and calls compute. Menu actions open dialogs or task fragments whose
 * listener callbacks, connected in onResume and cleared in onPause, remove the task and then
 * report, reload the folder or refresh the preview. View mode, list visibility, scroll position
 * and the object id to reveal after a reload are written by persistState and read back from the
 * arguments in onCreate.
 */
package com.cymelia.docushare.android.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.activity.AvailableOfflineDocumentPickActivity;
import com.cymelia.docushare.android.activity.ImportedDocumentPickActivity;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.CreateCollectionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.EditObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadDocumentPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.UploadNewVersionDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ViewObjectPropertiesDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseFileSourceFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.CreateMediaDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.DeleteConfirmationAlertDialog;
import com.cymelia.docushare.android.fragment.dialog.error.RetryBackErrorDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.FolderDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.PreMultipleUploadState;
import com.cymelia.docushare.android.fragment.state.PreUploadDocumentState;
import com.cymelia.docushare.android.fragment.state.PreUploadNewVersionState;
import com.cymelia.docushare.android.fragment.state.RefreshPreviewAfterNewVersionUploadedState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.DeleteTaskFragment;
import com.cymelia.docushare.android.fragment.task.GetObjectPropertiesTaskFragment;
import com.cymelia.docushare.android.fragment.task.MultipleUploadTaskFragment;
import com.cymelia.docushare.android.fragment.task.ObjectTypeTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.ListViewSelectionContext;
import com.cymelia.docushare.android.fragment.view.adapter.ViewModeAdapter;
import com.cymelia.docushare.android.fragment.view.item.ItemModel;
import com.cymelia.docushare.android.fragment.view.mode.ViewMode;
import com.cymelia.docushare.android.fragment.view.mode.strategy.ModeStrategy;
import com.cymelia.docushare.android.helpers.AndroidVersions;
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
import com.cymelia.docushare.android.helpers.stubs.MultiChoiceModeListenerStub;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.service.UploadService;
import com.cymelia.docushare.android.task.data.CreateCollectionTaskData;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DeleteTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.FolderTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.ObjectTypeTaskData;
import com.cymelia.docushare.android.task.data.PreUploadDocumentData;
import com.cymelia.docushare.android.task.data.PreUploadNewVersionData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.DocumentMediaType;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;
import com.cymelia.docushare.android.task.param.MultipleUploadTaskParam;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.AllowableActions;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

import static com.cymelia.docushare.android.fragment.view.mode.ViewMode.DEFAULT;
import static com.cymelia.docushare.android.fragment.view.mode.ViewMode.GRID;
import static com.cymelia.docushare.android.fragment.view.mode.ViewMode.LIST;
import static com.cymelia.docushare.android.fragment.view.mode.ViewMode.PREVIEW;

public class FilesFragment
        extends BaseFragment
        implements UploadDocumentPropertiesDialogFragment.UploadDocumentPropertiesDialogListener,
        ObjectTypeTaskFragment.ObjectTypeTaskFragmentListener,
        CreateCollectionDialogFragment.CreateCollectionDialogListener,
        UploadNewVersionDialogFragment.UploadNewVersionDialogListener,
        ViewObjectPropertiesDialogFragment.ViewObjectPropertiesDialogListener,
        EditObjectPropertiesDialogFragment.EditObjectPropertiesDialogListener,
        UploadNewVersionFragment.UploadNewVersionListener,
        ChooseFileSourceFragment.ChooseFileSourceListener,
        DeleteTaskFragment.DeleteTaskFragmentListener,
        DeleteConfirmationAlertDialog.OnDeleteListener,
        SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener,
        RetryBackErrorDialogFragment.RetryBackErrorDialogFragmentListener,
        CreateMediaDialogFragment.CreateMediaDialogListener,
        ChooseSendTypeFragment.ChooseSendTypeListener,
        DSEmailDialogFragment.DSEmailDialogListener,
        DSEmailTaskFragment.DSEmailTaskFragmentListener,
        DSPrintTaskFragment.DSPrintTaskFragmentListener,
        MultipleUploadTaskFragment.MultipleUploadTaskFragmentListener,
        GetObjectPropertiesTaskFragment.GetObjectPropertiesListener {

    /**
     * Used as the log tag and also returned by getBackStackTag, so the back stack entry and the
     * logs share one name.
     */
    public static final String TAG = "FilesFragment";

    /**
     * Argument keys that persistState writes and onCreate reads back; each key restores the field
     * of the same meaning, so a key added here needs both a put and a get.
     */
    private static final String EXTRA_VIEW_MODE = "view_mode";
    private static final String EXTRA_LAST_NAVIGATION_MODE = "last_navigation_mode";
    private static final String EXTRA_ABS_LIST_HIDDEN = "abs_list_hidden";
    private static final String LIST_SELECTION_CONTEXT = "list_selection_context";
    private static final String NEED_MOVE_FOCUS_TOP = "need_move_focus_top";
    private static final String LIST_FIRST_VISIBLE_POSITION = "first_visible_position";
    private static final String CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED =
            "cmis_object_id_to_show_after_folder_reloaded";
    /**
     * Set by the scroll listener on any scroll state change. switchViewModeTo saves the old list's
     * first visible position only when this is true or the target is GRID, and clears it after
     * saving.
     */
    private boolean ifListWasScrolled;
    /**
     * The open selection bar; set in onCreateActionMode and nulled in onDestroyActionMode or
     * finishActionMode, so null means no multi-select is active.
     */
    @Nullable
    private ActionMode actionMode;
    /**
     * The list or grid mode to go back to when leaving PREVIEW; the item click handler stores the
     * current mode here just before switching to PREVIEW.
     */
    private ViewMode lastNavigationMode;
    /**
     * The list view of the current mode; switchViewModeTo replaces it with a newly inflated one
     * each time, and it stays null only until the first switch.
     */
    private AbsListView absListView;
    /**
     * This is a swipe refresh layout recreated for each ViewMode.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Views found in onCreateView: the list container, the preview panel, and inside it the
     * default panel (name and open-in button) and the web view panel.
     */
    private ViewGroup absListContainer, previewContainer, defaultPreviewContainer,
            webViewPreviewContainer;
    /**
     * Buttons in the preview panel that hide or show the list on large landscape layouts; both
     * share hideUnhideAbsListBtnListener.
     */
    private ImageButton hideAbsListBtn, unhideAbsListBtn;
    /**
     * True once the user hid the list with the hide button; handleAbsListVisibility clears it
     * whenever a large layout is in a mode other than PREVIEW.
     */
    private boolean absListHidden;
    /**
     * Drives all loading: login, folder and document states plus transient upload states that add
     * themselves and remove themselves in onReady.
     */
    private StateList state;
    /**
     * Local stores for pending and cancelled document uploads, new-version uploads and offline
     * downloads, all opened in onCreate against the activity.
     */
    private CancelledNewDocumentUploadDao cancelledUploadsDao;
    private NewDocumentUploadDao uploadDao;
    private CancelledNewVersionUploadDao cancelledNewVersionUploadDao;
    private NewVersionUploadDao newVersionUploadDao;
    private DownloadDao downloadsDao;
    /**
     * Read from the arguments in onCreate and passed to every task, state bundle and account
     * lookup made here.
     */
    private String accountId;
    private FolderNavigationBar folderNavigationBar;
    /**
     * Result of the last folder load; null before the first load and while readFolderFromOutside
     * switches folders. A parents size above 1 counts as below the top level for the menu, choice
     * mode, back key and search scope.
     */
    @Nullable
    private FolderTaskData folderTaskData;
    /**
     * The document shown in PREVIEW; null before a load, after a document error or OK, and while a
     * different document is being requested.
     */
    @Nullable
    private DocumentTaskData documentTaskData;
    private ViewMode viewMode;
    /**
     * When true the next folder load scrolls to the top. refreshFolder clears it to keep the
     * current place, and FolderDataState.onReady sets it back to true after each load.
     */
    private boolean needMoveFocusToTop = true;
    /**
     * The scroll position reapplied by switchViewModeTo after it rebuilds the list, and saved
     * across recreation by persistState.
     */
    private int listFirstVisiblePosition = 0;
    /**
     * This is the manager of {@link android.widget.GridView} or {@link android.widget.ListView}
     * items with various properties.
     */
    private ViewModeAdapter listAdapter;
    /**
     * Built once in onCreate and shared by every LIST and GRID view; the PREVIEW view also starts
     * it after switching to LIST.
     */
    private MultiChoiceModeListenerStub multiChoiceModeListener;
    /**
     * Keeps the selected row in step with the view mode; serialized into the arguments by
     * persistState.
     */
    private ListViewSelectionContext listViewSelectionContext;
    /**
     * Id of an object to scroll to after the next folder reload, set after creating a collection
     * or editing properties; FolderDataState.onReady uses it once and clears it.
     */
    private String cmisObjectIdToShowAfterFolderReloaded;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * picker, camera and recorder results apart.
     */
    private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD = 0;
    private static final int REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION = 1;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int REQUEST_CODE_RECORD_VIDEO = 3;
    static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * Flow id given to the retry/back error dialog for a failed new-version upload and matched in
     * onRetryBackErrorDialogDismissed.
     */
    private static final int FLOW_ID_UPLOAD_NEW_VERSION = 1;
    /**
     * Keys are prefixed with the class simple name, giving for example
     * FilesFragment.upload_new_version, which keeps them apart from other keys in shared bundles.
     */
    private static final String KEY_UPLOAD_NEW_VERSION =
            FilesFragment.class.getSimpleName() + ".upload_new_version";
    /**
     * Key of the camera output path, kept in the fragment arguments by setTakePhotoUri and read by
     * getPhotoUri.
     */
    private static final String KEY_TAKE_PHOTO_URI =
            FilesFragment.class.getSimpleName() + ".takePhotoUri";
    /**
     * Key of the serialized SendDocumentItem list that the send menu puts in the chooser extras
     * and onSendTypeChosen reads back.
     */
    private static final String KEY_SEND_ITEMS =
            FilesFragment.class.getSimpleName() + ".send_items";
    /**
     * The navigation bar tag that stands for the accounts list; because it is null, Objects.equal
     * matches a bar view whose tag is null.
     */
    private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;
    /**
     * A request to open a folder by id made before the view is created. It is run from
     * {@link #onCreateView} and is {@code null} once {@link #viewCreated} is {@code true}.
     */
    private Runnable readFolderOutsideRequest;
    /**
     * True between onCreateView and onDestroyView; readFolderFromOutside runs its request at once
     * only while this is true.
     */
    private boolean viewCreated;
    /**
     * Toast message shown once the folder has been reloaded after a delete.
     */
    private String toastMessageAfterDeleteRefreshFolder;

    /**
     * Uses the given bundle as the fragment arguments; onCreate reads the account id and any saved
     * view state from it.
     */
    public static FilesFragment create(Bundle account) {
        return Fragments.setArguments(new FilesFragment(), account);
    }

    /**
     * Builds arguments holding only the account id, so onCreate falls back to its defaults:
     * DEFAULT modes, a fresh selection context, focus to top and position 0.
     */
    public static FilesFragment create(String accountId) {
        return create(LoginDataState.put(new Bundle(), accountId));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        accountId = args.getString("account_id");
        listViewSelectionContext = (ListViewSelectionContext) args
                .getSerializable(LIST_SELECTION_CONTEXT);
        // A missing selection context, as on a first start, is replaced by a new empty one.
        if (listViewSelectionContext == null) {
            listViewSelectionContext = new ListViewSelectionContext();
        }
        needMoveFocusToTop = args.getBoolean(NEED_MOVE_FOCUS_TOP, true);
        listFirstVisiblePosition = args.getInt(LIST_FIRST_VISIBLE_POSITION);
        cmisObjectIdToShowAfterFolderReloaded = args
                .getString(CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED);

        // The instance is retained across configuration changes, so fields such as the adapter,
        // DAOs and state list survive activity recreation while the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        uploadDao = new NewDocumentUploadDao(getActivity());
        cancelledUploadsDao = new CancelledNewDocumentUploadDao(getActivity());
        newVersionUploadDao = new NewVersionUploadDao(getActivity());
        cancelledNewVersionUploadDao = new CancelledNewVersionUploadDao(getActivity());
        downloadsDao = new DownloadDao(getActivity());

        // The states are given in this order: login, folder, document, then the pre-upload
        // document, pre-upload new version and refresh-after-new-version states; each onReady
        // below calls compute when it is done.
        state = new StateList(
                new LoginDataState(this) {
                    @Override
                    public void onReady(LoginTaskData loginTaskData) {
                        // Login has nothing to display; it only lets the state list move on.
                        state.compute();
                    }

                    @Override
                    protected boolean onBack() {
                        if (!super.onBack()) {
                            backToAccounts();
                        }
                        return true;
                    }
                },
                new FolderDataState(this) {
                    @Override
                    public void onReady(FolderTaskData folderTaskData) {
                        // The toast queued by onDeleteTaskFinished is shown only here, once the
                        // refreshed folder has arrived, and is cleared so it appears once.
                        if (toastMessageAfterDeleteRefreshFolder != null) {
                            showToast(toastMessageAfterDeleteRefreshFolder);
                            toastMessageAfterDeleteRefreshFolder = null;
                        }
                        FilesFragment.this.folderTaskData = folderTaskData;
                        // collect pending uploads of this folder
                        Iterable<NewDocumentUpload> uploads = uploadDao.asList();
                        // Keeps pending uploads whose target is this folder and that have no
                        // record in the cancelled store.
                        Iterable<NewDocumentUpload> folderUploads =
                                Iterables.filter(uploads, new Predicate<NewDocumentUpload>() {
                                    @Override
                                    public boolean apply(NewDocumentUpload newDocumentUpload) {
                                        return FilesFragment.this.folderTaskData.folder
                                                .getId()
                                                .equals(newDocumentUpload.folderId)
                                                && cancelledUploadsDao.get(
                                                newDocumentUpload.id) == null;
                                    }
                                });
                        Iterable<ItemModel> uploadModels =
                                Iterables.transform(folderUploads,
                                        new Function<NewDocumentUpload, ItemModel>() {
                                            @Override
                                            public ItemModel apply(NewDocumentUpload newDocumentUpload) {
                                                return new ItemModel(newDocumentUpload);
                                            }
                                        });
                        // Server objects are placed after the pending uploads, so uploads in
                        // progress appear at the top of the list.
                        Iterable<ItemModel> models = Iterables.transform(folderTaskData.cmisObjects,
                                new Function<CmisObject, ItemModel>() {
                                    @Override
                                    public ItemModel apply(CmisObject cmisObject) {
                                        return new ItemModel(cmisObject);
                                    }
                                });
                        // reload replaces the whole adapter content with the concatenated upload
                        // and server rows.
                        listAdapter.reload(Lists.newArrayList(Iterables.concat(uploadModels, models)));

                        // An id to reveal takes priority over the other focus rules and is cleared
                        // after one use; if it is not in the new list (position -1), no selection
                        // is set and loading simply continues.
                        if (cmisObjectIdToShowAfterFolderReloaded != null) {
                            needMoveFocusToTop = true;
                            final int position = listAdapter
                                    .getCmisObjectPositionById(cmisObjectIdToShowAfterFolderReloaded);
                            cmisObjectIdToShowAfterFolderReloaded = null;
                            if (position != -1) {
                                moveFocusToPositionAndContinueOnReady(position);
                            } else {
                                continueOnReady();
                            }
                        } else if (needMoveFocusToTop) {
                            moveFocusToPositionAndContinueOnReady(0);
                        } else {
                            needMoveFocusToTop = true;
                            continueOnReady();
                        }
                    }

                    // For a GridView the selection and continueOnReady are posted to the view's
                    // queue; a ListView gets them at once. In both cases continueOnReady runs
                    // after setSelection.
                    private void moveFocusToPositionAndContinueOnReady(final int position) {
                        if (absListView instanceof GridView) {
                            absListView.post(new Runnable() {

                                @Override
                                public void run() {
                                    absListView.setSelection(position);
                                    continueOnReady();
                                }
                            });
                        } else {
                            absListView.setSelection(position);
                            continueOnReady();
                        }
                    }

                    // Finishes a folder load in this order: navigation bar, possible preview
                    // reset, preview content, options menu, then compute.
                    private void continueOnReady() {
                        updateNavigationBar();
                        // If the previewed document is no longer among the reloaded folder's
                        // children, for example after a delete, the document state gets an empty
                        // id and the view returns from PREVIEW to the last list mode.
                        if (documentTaskData != null && documentTaskData.document != null
                                && !folderTaskData.childrenIds
                                .contains(documentTaskData.document.getId())) {
                            state.onCreate(
                                    DocumentDataState.put(new Bundle(), accountId, "", false, false));
                            switchViewModeTo(lastNavigationMode);
                        }
                        updatePreviewContent();
                        getActivity().invalidateOptionsMenu();
                        state.compute();
                    }

                    @Override
                    protected boolean onBack() {
                        if (!super.onBack()) {
                            backToAccounts();
                        }
                        return true;
                    }
                },
                new DocumentDataState(this) {
                    @Override
                    public void onReady(DocumentTaskData result) {
                        documentTaskData = result;
                        Log.d(TAG, "DocumentDataState.onReady: documentTaskData = "
                                + documentTaskData);
                        // A result with refresh set, as requested after a new version upload,
                        // swaps the matching CMIS row for the new Document; upload rows fail the
                        // type check, and the loop stops at the first match.
                        if (result != null && result.refresh) {
                            Document document = documentTaskData.document;
                            String id = document.getId();
                            for (ItemModel model : listAdapter.getList()) {
                                if (model.type == ItemModel.Type.CMIS_OBJECT
                                        && model.item1.getId().equals(id)) {
                                    listAdapter
                                            .substitute(model, new ItemModel(document));

                                    break;
                                }
                            }
                        }
                        updatePreviewContent();
                        state.compute();
                    }

                    @Override
                    protected void onError(Throwable error) {
                        Log.e(TAG, "DocumentDataState.onError: " + error);
                        documentTaskData = null;
                        updatePreviewContent();
                        super.onError(error);
                    }

                    @Override
                    protected void onOk() {
                        Log.d(TAG, "DocumentDataState.onOk");
                        documentTaskData = null;
                        updatePreviewContent();

                    }
                }, createPreUploadDocumentState(null), createPreUploadNewVersionState(),
                createRefreshPreviewAfterNewVersionUploadedState());
        // Missing saved modes fall back to DEFAULT.
        viewMode = MoreObjects.firstNonNull((ViewMode) args.getSerializable(EXTRA_VIEW_MODE),
                DEFAULT);
        lastNavigationMode = MoreObjects.firstNonNull((ViewMode) args
                .getSerializable(EXTRA_LAST_NAVIGATION_MODE), DEFAULT);
        absListHidden = args.getBoolean(EXTRA_ABS_LIST_HIDDEN);
        // The state list gets the same bundle that persistState passes to
        // state.onSaveInstanceState, so folder and document parameters come back together with the
        // view state.
        state.onCreate(args);
        listAdapter = new ViewModeAdapter(getActivity(), viewMode, new ArrayList<ItemModel>()) {
            // Any removal from the adapter first closes the action mode, so no selection survives
            // a change of the list rows.
            @Override
            public boolean remove(ItemModel object) {
                finishActionMode();
                return super.remove(object);
            }
        };
        folderNavigationBar = new FolderNavigationBar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewMode == PREVIEW) {
                    disableWebView();
                }
                String folderId = (String) v.getTag();
                if (Objects.equal(NAVIGATION_BAR_TAG_ACCOUNTS, folderId)) {
                    backToAccounts();
                } else {
                    readFolderAndHandleViewMode(folderId);
                }
            }
        });
        // Selection handler shared by LIST and GRID. Checked rows are split into documents (object
        // plus id) and folder or URL ids, and that split decides which context actions are
        // offered.
        multiChoiceModeListener = new MultiChoiceModeListenerStub() {

            // documentsIds and documents are updated together for Document rows, so they hold the
            // same documents in the same order.
            private final List<String> documentsIds = Lists.newLinkedList();
            private final List<String> folderAndUrlIds = Lists.newLinkedList();
            private final List<Document> documents = Lists.newLinkedList();

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(false);
                }
                listAdapter.changeInfoIconVisivility(false);

                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.files_context, menu);

                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Delete takes every checked row, documents first and then folders and
                        // URLs; one analytics event is sent per item, then the confirmation dialog
                        // gets a plural message whose quantity is the count, e.g. 3 for three
                        // checked rows.
                        ArrayList toDelete = Lists.newArrayListWithExpectedSize(
                                documentsIds.size() + folderAndUrlIds.size());
                        toDelete.addAll(documentsIds);
                        toDelete.addAll(folderAndUrlIds);
                        Log.d(TAG, "to delete size" + toDelete.size());
                        for (String obj : (ArrayList<String>) toDelete) {
                            TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                                    R.string.ga_action_delete_from_repo, null);
                        }
                        DeleteConfirmationAlertDialog
                                .showForMultipleItems(getFragmentManager(),
                                        getResources().getQuantityString(
                                                R.plurals.delete_items_from_server_confirmation_message,
                                                toDelete.size(), toDelete.size()),
                                        (String[]) toDelete.toArray(new String[toDelete.size()]));
                        return true;

                    case R.id.docushare_email:

                        // Email wraps each checked document in a SendDocumentItem and opens the
                        // email dialog with the account's username as the subscriber address; its
                        // OK leads to onDSEmailDialogOk.
                        ArrayList<SendDocumentItem> documentsItems = Lists
                                .newArrayListWithExpectedSize(documents.size());
                        for (Document document : documents) {
                            TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                                    R.string.ga_action_docushare_email, null);
                            documentsItems.add(new SendDocumentItem(document));
                        }
                        String subscriberAddress = new AccountDao(FilesFragment.this.getActivity())
                                .get(accountId).username;

                        DSEmailDialogFragment.createAndShow(getChildFragmentManager(),
                                documentsItems, subscriberAddress);
                        return true;

                    case R.id.docushare_print:
                        // Batch print sends only the document ids to a print task; the result
                        // arrives in onDSPrintTaskFinished, which closes the selection bar on
                        // success.
                        TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                                R.string.ga_action_docushare_print, "Batch Print");
                        TaskFragments.addFragment(getFragmentManager(), FilesFragment.this,
                                DSPrintTaskFragment
                                        .create(new DSPrintTaskData(Lists.newArrayList(documentsIds)),
                                                accountId));
                        return true;

                    case R.id.download_for_offline:
                        // Offline download queues all checked documents with the download service
                        // and closes the selection bar at once.
                        DownloadService.downloadForOffline(getActivity(),
                                downloadsDao, documents, accountId);
                        mode.finish();
                        return true;
                    default:
                        return super.onActionItemClicked(mode, item);
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                    boolean checked) {
                // Upload rows are not CMIS objects and are not tracked, but the mode is still
                // invalidated so onPrepareActionMode runs again.
                ItemModel itemModel = listAdapter.getItem(position);
                if (itemModel.type == ItemModel.Type.CMIS_OBJECT) {
                    String id2 = itemModel.item1.getId();
                    // Folders and URL objects share one list; of the remaining CMIS objects only
                    // Document instances are tracked.
                    if (itemModel.item1 instanceof Folder || CmisObjects.isUrl(itemModel.item1)) {
                        if (checked) {
                            folderAndUrlIds.add(id2);
                        } else {
                            folderAndUrlIds.remove(id2);
                        }

                    } else if (itemModel.item1 instanceof Document) {
                        if (checked) {
                            documents.add((Document) itemModel.item1);
                            documentsIds.add(id2);
                        } else {
                            documents.remove(itemModel.item1);
                            documentsIds.remove(id2);
                        }
                    }
                }

                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Print, email and offline download need every tracked row to be a document: one
                // checked folder or URL hides all three, while delete stays as inflated.
                boolean onlyDocumentsItemsAreSelected = folderAndUrlIds.isEmpty();
                prepareMenuItem(menu, R.id.docushare_print,
                        onlyDocumentsItemsAreSelected);
                prepareMenuItem(menu, R.id.docushare_email,
                        onlyDocumentsItemsAreSelected);
                prepareMenuItem(menu, R.id.download_for_offline,
                        onlyDocumentsItemsAreSelected);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Undoes onCreateActionMode and empties the three lists so the next selection
                // starts from nothing.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(true);
                }
                listAdapter.changeInfoIconVisivility(true);
                actionMode = null;
                documentsIds.clear();
                folderAndUrlIds.clear();
                documents.clear();
                super.onDestroyActionMode(mode);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View root = inflater.inflate(R.layout.fragment_files, container, false);
        absListContainer = (ViewGroup) root.findViewById(R.id.abs_list_container);
        previewContainer = (ViewGroup) root.findViewById(R.id.preview_container);
        defaultPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.default_preview);
        webViewPreviewContainer = (ViewGroup) previewContainer.findViewById(R.id.web_view_preview);
        hideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.hide_abs_list_btn);
        unhideAbsListBtn = (ImageButton) previewContainer.findViewById(R.id.unhide_abs_list_btn);
        hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
        unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);

        if (readFolderOutsideRequest != null) {
            readFolderOutsideRequest.run();
        } else {
            switchViewModeTo(viewMode);
            state.compute();
        }
        // Set only after the request or mode switch above, so calls to readFolderFromOutside from
        // here on run at once instead of being stored.
        viewCreated = true;
        return root;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderNavigationBar.onViewCreated();
    }

    @Override
    protected void onDateFormatSettingChanged() {
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the transient state that prepares the upload of one picked or recorded file. A
     * non-null userInput is passed on to the properties dialog so values entered before an object
     * type change appear again.
     */
    private PreUploadDocumentState createPreUploadDocumentState(final Bundle userInput) {
        return new PreUploadDocumentState(this) {

            @Override
            public void onReady(PreUploadDocumentData preUploadDocumentData) {
                // Removes itself and advances the list, then fills the target folder id and
                // display path from the loaded folder before opening the properties dialog;
                // folderTaskData must be set at this point.
                Log.d(TAG, "PreUploadDocumentState.onReady: " + preUploadDocumentData);
                state.remove(this);
                state.compute();
                preUploadDocumentData.folderId = folderTaskData.folder.getId();
                preUploadDocumentData.location = getDisplayLocation();
                UploadDocumentPropertiesDialogFragment
                        .createAndShow(getChildFragmentManager(), preUploadDocumentData, userInput);
            }

            @Override
            protected void onError(Throwable error) {
                // Errors of the app's exception type show a dialog titled for the media type when
                // the upload data is known, or a generic pre-upload title; any other error becomes
                // a RuntimeException.
                Log.d(TAG, "PreUploadDocumentState.onError: " + error);
                state.remove(this);
                if (error instanceof DocuShareException) {
                    DocuShareException de = (DocuShareException) error;
                    int titleResId = preUploadDocumentData != null ? preUploadDocumentData.mediaType
                            .getDialogTitleResId() : R.string.pre_upload_document_properties_dialog_title;
                    SimpleErrorDialogFragment.show(FilesFragment.this, -1, titleResId,
                            de.errorType);
                } else {
                    throw new RuntimeException(
                            "PreUploadDocumentState.onError: unexpected error " + result.error);
                }
            }
        };
    }

    private String getDisplayLocation() {
        // Joins the folder chain names with backslashes; an empty name is shown as the account
        // description, e.g. names "", "Projects", "Q3" with description "Main" give
        // Main\Projects\Q3.
        return Joiner.on('\\').join(Iterables.transform(folderTaskData.parents,
                new Function<FolderNavigationBar.NavBarFolderInfo, String>() {

                    @Override
                    public String apply(FolderNavigationBar.NavBarFolderInfo fi) {
                        String name = fi.name;
                        if (TextUtils.isEmpty(name)) {
                            Account account = new AccountDao(getActivity()).get(accountId);
                            return account.description;
                        }
                        return name;
                    }
                }));

    }

    /**
     * Builds the transient state for a new version; its onReady attaches the previewed document
     * from documentTaskData, which must still be loaded, and opens the new-version dialog.
     */
    private PreUploadNewVersionState createPreUploadNewVersionState() {
        return new PreUploadNewVersionState(this) {

            @Override
            public void onReady(PreUploadNewVersionData preUploadNewVersionData) {
                Log.d(TAG, "PreUploadNewVersionState.onReady: " + preUploadNewVersionData);
                state.remove(this);
                state.compute();
                preUploadNewVersionData.document = documentTaskData.document;
                UploadNewVersionDialogFragment
                        .createAndShow(getChildFragmentManager(), preUploadNewVersionData);
            }
        };
    }

    /**
     * Builds the transient state queued by onUploadNewVersionFinished once a new version has been
     * uploaded.
     */
    private RefreshPreviewAfterNewVersionUploadedState createRefreshPreviewAfterNewVersionUploadedState() {
        return new RefreshPreviewAfterNewVersionUploadedState(this) {

            @Override
            public void onReady(NewVersionUpload newVersionUpload) {
                // Clears the preview, then requests the document again by its current id with the
                // first flag true, unlike the false used on item click; DocumentDataState.onReady
                // swaps the list row when its result has refresh set.
                Log.d(TAG, "RefreshPreviewAfterNewVersionUploadedState.onReady: " + newVersionUpload);
                state.remove(this);
                state.compute();
                documentTaskData = null;
                updatePreviewContent();
                state.change(DocumentDataState.put(new Bundle(), accountId,
                        newVersionUpload.currentDocumentId, true, false));
            }
        };
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        folderNavigationBar.onViewCreated();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        state.onResume();
        updateNavigationBar();
        TaskFragments.setListener(this, findGetObjectPropertiesTaskFragment());
        TaskFragments.setListener(this, findObjectTypeTaskFragment());
        TaskFragments.setListener(this, findDeleteTaskFragment());
        TaskFragments.setListener(this, findDSEmailFragment());
        TaskFragments.setListener(this, findDSPrintFragment());
        TaskFragments.setListener(this, findMultipleUploadTaskFragment());
        listAdapter.setItemInfoListener(itemInfoListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        state.onPause();
        folderNavigationBar.applyNormalMode();
        TaskFragments.setListener(null, findGetObjectPropertiesTaskFragment());
        TaskFragments.setListener(null, findObjectTypeTaskFragment());
        TaskFragments.setListener(null, findDeleteTaskFragment());
        TaskFragments.setListener(null, findDSEmailFragment());
        TaskFragments.setListener(null, findDSPrintFragment());
        TaskFragments.setListener(null, findMultipleUploadTaskFragment());
        listAdapter.setItemInfoListener(null);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listAdapter.unregisterReceivers();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.files_fragment, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = new SearchView(getActivity());
        SearchViewStyleHelper.applyDocuShareStyle(searchView);
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (s.trim().length() >= 2) {
                    Log.v(TAG, "Search: " + s);
                    TrackersFollowAnalytics
                            .sendEventForFlow(getActivity(), R.string.ga_action_search, null);
                    // Inside a subfolder the search is limited to it; at the top level
                    // currentFolder stays null and no folder limit is passed.
                    boolean limitSearchToCurrentLocation =
                            folderTaskData != null && folderTaskData.parents.size() > 1;
                    final String currentFolder =
                            limitSearchToCurrentLocation ? folderTaskData.folder.getId() : null;
                    // The results fragment also gets the path to root, or an empty list with no
                    // folder loaded, and the full-text preference.
                    startFragmentInBackStack(
                            SearchResultsFragment.create(accountId, currentFolder,
                                    folderTaskData != null ? folderTaskData.pathToRoot
                                            : Lists.<String>newArrayList(), s,
                                    getApplicationPreferences().getUseFullTextSearch()));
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
        final boolean drawerClosed = isDrawerClosed();
        final boolean notRoot = folderTaskData != null && folderTaskData.parents.size() > 1;
        // True outside PREVIEW, or in PREVIEW while the list is still shown beside the document.
        final boolean absListVisibleAndShouldBe =
                viewMode != PREVIEW || absListContainer.getVisibility() == View.VISIBLE;

        boolean canCreateDocument = false;
        boolean canCreateFolder = false;
        // Folder actions come from the CMIS allowable actions of the loaded folder.
        if (folderTaskData != null && folderTaskData.folder != null) {
            final AllowableActions allowableActions = folderTaskData.folder.getAllowableActions();
            final Set<Action> actions = allowableActions.getAllowableActions();
            canCreateDocument = actions.contains(Action.CAN_CREATE_DOCUMENT);
            canCreateFolder = actions.contains(Action.CAN_CREATE_FOLDER);
        }

        boolean canCheckedIn = false;
        boolean canViewVersionHistory = false;
        boolean canDelete = false;
        boolean canDownloadForOffline = false;
        // Document actions are read only in PREVIEW with a loaded document, so version, delete and
        // download items are hidden elsewhere.
        if (drawerClosed && viewMode == PREVIEW && documentTaskData != null
                && documentTaskData.document != null) {
            final AllowableActions allowableActions =
                    documentTaskData.document.getAllowableActions();
            final Set<Action> actions = allowableActions.getAllowableActions();
            canCheckedIn = actions.contains(Action.CAN_CHECK_IN);
            canViewVersionHistory = actions.contains(Action.CAN_GET_ALL_VERSIONS);
            canDelete = actions.contains(Action.CAN_DELETE_OBJECT);
            canDownloadForOffline = actions.contains(Action.CAN_GET_CONTENT_STREAM);
        }

        final boolean canUpload = drawerClosed && notRoot && absListVisibleAndShouldBe
                && canCreateDocument;
        prepareMenuItem(menu, R.id.view_mode_list,
                drawerClosed && viewMode == GRID);
        prepareMenuItem(menu, R.id.view_mode_grid,
                drawerClosed && viewMode == LIST);
        prepareMenuItem(menu, R.id.upload, canUpload);
        prepareMenuItem(menu, R.id.create_media, canUpload);
        prepareMenuItem(menu, R.id.create_collection,
                drawerClosed && notRoot && absListVisibleAndShouldBe && canCreateFolder);
        // Open in, send and print need a local copy of the content, so they are hidden until
        // localContentPath is set.
        prepareMenuItem(menu, R.id.open_in, drawerClosed && viewMode == PREVIEW
                && documentTaskData != null && documentTaskData.localContentPath != null);
        prepareMenuItem(menu, R.id.send, drawerClosed && viewMode == PREVIEW
                && documentTaskData != null && documentTaskData.localContentPath != null);
        prepareMenuItem(menu, R.id.print, drawerClosed && viewMode == PREVIEW
                && documentTaskData != null && documentTaskData.localContentPath != null);
        prepareMenuItem(menu, R.id.upload_new_version, canCheckedIn);
        prepareMenuItem(menu, R.id.view_version_history, canViewVersionHistory);
        boolean deleteVisible = drawerClosed && canDelete && viewMode == PREVIEW
                && documentTaskData != null && documentTaskData.document != null;
        prepareMenuItem(menu, R.id.delete, deleteVisible);
        prepareMenuItem(menu, R.id.action_search, drawerClosed);
        prepareMenuItem(menu, R.id.download_for_offline, canDownloadForOffline);

        super.onPrepareOptionsMenu(menu);

        // Reapplies the navigation bar scroll after the menu change.
        if (folderNavigationBar != null) {
            folderNavigationBar.applyScroll();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.create_collection:
                // Creating a collection first loads the folder object type;
                // onObjectTypeTaskFinished then opens the creation dialog for the current folder.
                TrackersFollowAnalytics
                        .sendEventDocuments(getActivity(), R.string.ga_action_create_collection);
                TaskFragments.addFragment(getFragmentManager(), this,
                        ObjectTypeTaskFragment.create(BaseTypeId.CMIS_FOLDER.value()));

                break;
            case R.id.create_media:
                CreateMediaDialogFragment.show(getFragmentManager());


                break;
            case R.id.delete: // preview mode only
                // The analytics event carries the document's MIME type; the confirmation dialog
                // calls onDelete with the single id.
                TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                        R.string.ga_action_delete_from_repo,
                        documentTaskData.document.getContentStreamMimeType());

                DeleteConfirmationAlertDialog
                        .showForSingleItem(getFragmentManager(), documentTaskData.document.getId());

                break;

            case R.id.download_for_offline:
                DownloadService.downloadForOffline(getActivity(), downloadsDao,
                        documentTaskData.document, accountId);
                break;
            case R.id.open_in: // preview mode only
                // The local copy is exposed through DocumentProvider before other apps are offered
                // it.
                Uri providerUri = DocumentProvider.getUri(documentTaskData.localContentPath);
                Intents.createOpenInChooser(getActivity(), providerUri, documentTaskData.mimeType,
                        toastShort);

                break;
            case R.id.print: // preview mode only

                TrackersFollowAnalytics.sendEventForFlow(getActivity(), R.string.ga_action_docushare_print,
                        documentTaskData.document.getContentStreamMimeType());

                // The app-wide availability map is looked up by account id; ENABLED and UNCHECKED
                // both let the print task start, any other state shows the not-available error.
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability printAvailabilityState = DocuShareApp
                        .dSPrintSendAvailabilityMap.get(accountId).getPrintState();

                if (printAvailabilityState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED
                        || printAvailabilityState ==
                        DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {

                    Document document = documentTaskData.document;
                    DSPrintTaskData printTaskData = new DSPrintTaskData(Lists.newArrayList(document.getId())
                    );
                    TaskFragments
                            .addFragment(getFragmentManager(), FilesFragment.this, DSPrintTaskFragment
                                    .create(printTaskData, accountId));

                } else {
                    SimpleErrorDialogFragment.show(this, -1, R.string.print_error_dialog_title,
                            API2ErrorType.PRINT_ERROR_404);

                }


                break;

            case R.id.send: // preview mode only
                // The one document is stored under KEY_SEND_ITEMS in the chooser extras;
                // onSendTypeChosen reads the list back from the same bundle.
                Bundle extraBundle = new Bundle();
                extraBundle.putSerializable(KEY_SEND_ITEMS,
                        Lists.newArrayList(new SendDocumentItem(documentTaskData)));
                ChooseSendTypeFragment
                        .show(getFragmentManager(), R.string.email_send, extraBundle);


                break;
            case R.id.upload: // given folder mode only

                // The chooser gets R.id.upload as its dialog id, which onFileSourceChoosen uses to
                // choose the request code.
                ChooseFileSourceFragment
                        .show(getFragmentManager(), R.string.upload_new_document_chooser_title,
                                R.id.upload);
                break;
            case R.id.upload_new_version: // document mode only
                ChooseFileSourceFragment
                        .show(getFragmentManager(), R.string.upload_new_version_chooser_title,
                                R.id.upload_new_version);
                break;

            case R.id.view_mode_grid:
                TrackersFollowAnalytics
                        .sendEventDocuments(getActivity(), R.string.ga_action_view_mode,
                                R.string.ga_label_view_mode_grid);
                switchViewModeTo(GRID);
                break;
            case R.id.view_mode_list:
                TrackersFollowAnalytics
                        .sendEventDocuments(getActivity(), R.string.ga_action_view_mode,
                                R.string.ga_label_view_mode_list);
                switchViewModeTo(LIST);
                break;
            case R.id.view_version_history:
                TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                        R.string.ga_action_view_version_history, null);

                // Version history opens in the back stack with the current folder's path to root.
                String docId = documentTaskData.document.getId();

                startFragmentInBackStack(
                        VersionHistoryFragment.create(accountId, docId, folderTaskData.pathToRoot));


                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult state req=" + requestCode + " res=" + resultCode
                + " data=" + data);
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            // Delete the empty image file if it exists.
            if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                Uri photoUri = Uri.parse(getPhotoUri());
                File possibleEmptyImageFile = new File(photoUri.getPath());

                // The stored photo path is cleared on any non-OK photo result.
                setTakePhotoUri(null);

                if (possibleEmptyImageFile.exists() && possibleEmptyImageFile.length() == 0) {
                    possibleEmptyImageFile.delete();
                }
            }
            return;
        }
        Uri uri = null;
        // The picked uri is getData unless the picker returned a "uris" list or ClipData. Two or
        // more uris start a multiple upload for either request code; exactly one replaces getData;
        // an empty list keeps getData.
        if (requestCode == REQUEST_CODE_PICK_FILE_FOR_UPLOAD
                || requestCode == REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION) {
            uri = data.getData();
            ArrayList<Uri> uris = null;
            if (Intents.areExtrasUsable(data) && data.hasExtra("uris")
                    && (uris = data.getParcelableArrayListExtra("uris")) != null) {
                int count = uris.size();
                if (count > 0) {
                    if (count > 1) {
                        startMultipleUpload(uris);
                        return;
                    } else {
                        uri = uris.get(0);
                    }
                }
            } else {
                //support multiple upload picking from ClipData
                if (AndroidVersions.isClipDataSuported()) {
                    // ClipData is checked only when no "uris" list was read and the platform
                    // supports it.
                    ClipData clipData = Intents.getClipData(data);
                    if (clipData != null && clipData.getItemCount() > 0) {
                        if (clipData.getItemCount() != 1) {
                            ArrayList<Uri> multipleUris =
                                    Lists.newArrayListWithExpectedSize(clipData.getItemCount());

                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                multipleUris.add(item.getUri());
                            }
                            startMultipleUpload(multipleUris);
                            return;
                        } else {
                            // a single item was picked
                            ClipData.Item item = clipData.getItemAt(0);
                            uri = item.getUri();
                        }
                    }
                }
            }
            Log.d(TAG, "onActivityResult: picked file uri = " + uri);
            if (isBadFileUri(uri, R.string.file_not_found)) {
                return; // return is important
            }
            final String uriString = uri.toString();
            switch (requestCode) {
                case REQUEST_CODE_PICK_FILE_FOR_UPLOAD:
                    // A picked document is uploaded as a DOCUMENT of the base CMIS document type.
                    prepareUpload(new PreUploadDocumentData(uriString, DocumentMediaType.DOCUMENT,
                            BaseTypeId.CMIS_DOCUMENT.value()), null);
                    break;
                case REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION:
                    // The file's display name and the account description go into the new-version
                    // data; the queued state then opens the new-version dialog from its onReady.
                    String fileName = IOHelper.getDocumentDisplayName(getActivity(), uriString);
                    Account account = new AccountDao(getActivity()).get(accountId);
                    PreUploadNewVersionData preUploadNewVersionData =
                            new PreUploadNewVersionData(uriString, account.description, fileName);
                    state.add(createPreUploadNewVersionState(),
                            PreUploadNewVersionState.put(new Bundle(), preUploadNewVersionData));
                    break;
            }
        } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            // The photo was written to the path stored by startTakePhoto; its FileProvider uri is
            // used only for the check, while handleTakePhotoResult uploads from the stored path
            // string.
            File possibleImageFile = new File(getPhotoUri());
            uri = FileProvider.getUriForFile(getContext(), "com.cymelia.docushare.android2.fileprovider",
                    possibleImageFile);
            if (isBadFileUri(uri, R.string.photo_not_found)) {
                return; // return is important
            }
            handleTakePhotoResult();
        } else if (requestCode == REQUEST_CODE_RECORD_VIDEO) {
            // The recorder returns the video location as the result data.
            uri = data.getData();
            if (isBadFileUri(uri, R.string.video_not_found)) {
                return; // return is important
            }
            handleRecordVideoResult(uri.toString());
        }
    }

    /**
     * Queues a PreMultipleUploadState for the uris; when ready it removes itself and starts a
     * multiple upload task for the loaded folder and display path, whose result comes back in
     * onMultipleUpload.
     */
    private void startMultipleUpload(final ArrayList<Uri> uris) {
        final MultipleUploadTaskParam multipleUploadTaskParam =
                new MultipleUploadTaskParam(uris);
        PreMultipleUploadState preMultipleUploadState =
                new PreMultipleUploadState(FilesFragment.this) {
                    @Override
                    public void onReady(MultipleUploadTaskParam result) {
                        state.remove(this);
                        state.compute();
                        TaskFragments.addFragment(getFragmentManager(),
                                FilesFragment.this,
                                MultipleUploadTaskFragment.create(result.getUris(), accountId,
                                        folderTaskData.folder.getId(), getDisplayLocation()));
                    }
                };
        state.add(preMultipleUploadState, PreMultipleUploadState.put(new Bundle(),
                multipleUploadTaskParam));
    }

    /**
     * Each call adds a new PreUploadDocumentState carrying userInput for its dialog, with the
     * upload data placed in the state's bundle.
     */
    private void prepareUpload(PreUploadDocumentData preUploadDocumentData, final Bundle userInput) {
        state.add(createPreUploadDocumentState(userInput),
                PreUploadDocumentState.putPreUploadData(new Bundle(), preUploadDocumentData));
    }

    @Override
    public void onDrawerOpened() {
        super.onDrawerOpened();
        finishActionMode();
        updateNavigationBar();
    }

    @Override
    public void onDrawerClosed() {
        super.onDrawerClosed();
        updateNavigationBar();
    }

    @Override
    public Bundle persistState() {
        Bundle bundle = super.persistState();
        bundle.putSerializable(EXTRA_VIEW_MODE, viewMode);
        bundle.putSerializable(EXTRA_LAST_NAVIGATION_MODE, lastNavigationMode);
        bundle.putBoolean(EXTRA_ABS_LIST_HIDDEN, absListHidden);
        bundle.putSerializable(LIST_SELECTION_CONTEXT, listViewSelectionContext);
        bundle.putBoolean(NEED_MOVE_FOCUS_TOP, needMoveFocusToTop);
        bundle.putInt(LIST_FIRST_VISIBLE_POSITION, listFirstVisiblePosition);
        bundle.putString(CMIS_OBJECT_ID_TO_SHOW_AFTER_FOLDER_RELOADED,
                cmisObjectIdToShowAfterFolderReloaded);
        return state.onSaveInstanceState(bundle);
    }

    /**
     * Going to a folder from PREVIEW first clears the document and returns to the last list mode.
     */
    private void readFolderAndHandleViewMode(String folderId) {
        if (viewMode == PREVIEW) {
            resetDocumentDataState();
            switchViewModeTo(lastNavigationMode);
        }
        readFolder(folderId);
    }

    /**
     * Opens a folder on request from outside. Before onCreateView the request is stored and run
     * there, and only the latest stored request is kept; afterwards it runs at once.
     */
    public void readFolderFromOutside(final String folderId) {
        Runnable req = new Runnable() {
            @Override
            public void run() {
                // Clears folder, document and list rows so nothing of the old folder stays shown;
                // in PREVIEW the empty document parameters go into the same bundle as the folder
                // request.
                readFolderOutsideRequest = null;
                folderTaskData = null;
                documentTaskData = null;
                listAdapter.reload(new ArrayList<ItemModel>());
                Bundle args = new Bundle();
                if (viewMode == PREVIEW) {
                    DocumentDataState.put(args, accountId, "", false, false);
                    switchViewModeTo(lastNavigationMode);
                } else {
                    switchViewModeTo(viewMode);
                }
                // The last flag is true here, as in refreshFolder, while plain navigation passes
                // false.
                readFolder(args, folderId, false, true);
            }
        };
        if (viewCreated) {
            req.run();
        } else {
            readFolderOutsideRequest = req;
        }
    }

    /**
     * @param args should be non-null
     */
    private void readFolder(Bundle args, String folderToGo, boolean goingUp, boolean withoutReport) {
        // Trims the path when the target is already on it: with pathToRoot [R, A, B, C] and target
        // A, lastIndexOf gives 1 and the path becomes [R]. Index 0, or -1 for a target not on the
        // path such as the null used when going up, keeps the list.
        ArrayList<String> pathToRoot = folderTaskData != null ? folderTaskData.pathToRoot :
                Lists.<String>newArrayList();
        int indexFolderToGo = pathToRoot.lastIndexOf(folderToGo);
        if (indexFolderToGo > 0) {
            // The subList is copied, leaving the loaded folder's own pathToRoot unchanged.
            pathToRoot = Lists.newArrayList(pathToRoot.subList(0, indexFolderToGo));
        }
        state.change(FolderDataState.put(args, folderToGo, pathToRoot, goingUp,
                withoutReport));
    }

    private void readFolder(String folderToGo, boolean goingUp, boolean withoutReport) {
        readFolder(new Bundle(), folderToGo, goingUp, withoutReport);
    }

    private void readFolder(String folderToGo) {
        // Plain navigation forgets any object id waiting to be revealed.
        cmisObjectIdToShowAfterFolderReloaded = null;
        readFolder(folderToGo, false, false);
    }

    private void goUpFolder() {
        // Passes a null target with goingUp set, after forgetting any id to reveal.
        cmisObjectIdToShowAfterFolderReloaded = null;
        readFolder(null, true, false);
    }

    private void refreshFolder() {
        // Reloads the current folder with a null target and the last flag true, and keeps the
        // scroll place by clearing needMoveFocusToTop; an id to reveal set by the caller is kept.
        readFolder(null, false, true);
        needMoveFocusToTop = false;
    }

    private void updateNavigationBar() {
        // With no folder loaded the bar gets an empty list.
        folderNavigationBar.apply(folderTaskData == null ? ImmutableList.<FolderNavigationBar.NavBarFolderInfo>of() :
                folderTaskData.parents);
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");

        if (viewMode == PREVIEW) {
            disableWebView();
            switchViewModeTo(lastNavigationMode);
            resetDocumentDataState();
            return true;
        } else if (folderTaskData != null && folderTaskData.parents.size() > 1) {
            resetDocumentDataState();
            goUpFolder();
            return true;
        }
        return super.onBackPressed();
    }

    private void resetDocumentDataState() {
        // Changes the document state's parameters to an empty id, which clears the preview through
        // that state.
        state.change(DocumentDataState.put(new Bundle(), accountId, "", false, false));
    }

    /**
     * Reconfigure UI for the target {@code viewMode}.
     */
    private void switchViewModeTo(ViewMode viewModeTo) {
        // Leaving PREVIEW drops the highlighted row.
        if (viewModeTo != viewMode && viewMode == PREVIEW) {
            listAdapter.setSelected(null);
        }
        viewMode = viewModeTo;
        listAdapter.setViewMode(viewMode);
        getActivity().invalidateOptionsMenu();
        // The old container is removed and a new one is inflated by the mode's strategy; the old
        // list view is first detached from the adapter and click listener.
        absListContainer.removeAllViews();

        if (absListView != null) {
            // The old list's first visible position is saved only when moving to GRID or after the
            // user scrolled; otherwise the stored position is reused.
            if (viewModeTo == GRID || ifListWasScrolled) {
                listFirstVisiblePosition = absListView.getFirstVisiblePosition();
                ifListWasScrolled = false;
            }
            absListView.setAdapter(null);
            absListView.setOnItemClickListener(null);
        }

        final ModeStrategy.ContainerViewHolder containerViewHolder =
                listAdapter.viewModeStrategyWrapper
                        .inflateContainer(getActivity().getLayoutInflater());
        absListView = containerViewHolder.absListView;
        swipeRefreshLayout = containerViewHolder.swipeRefreshLayout;
        containerViewHolder.swipeRefreshLayout.setColorScheme(R.color.blue, R.color.white,
                R.color.blue, R.color.grey);
        containerViewHolder.swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        TrackersFollowAnalytics.sendEventAccounts(getContext(),
                                R.string.ga_action_refresh_folder_view);
                        containerViewHolder.swipeRefreshLayout.setRefreshing(false);
                        refreshFolder();
                    }
                });
        absListView.setAdapter(listAdapter);
        absListContainer.addView(containerViewHolder.root);
        absListContainer.setVisibility(View.VISIBLE);

        if (viewMode == PREVIEW) {
            // In PREVIEW the selected row is highlighted again in the new list view.
            listViewSelectionContext.selectListItem(absListView);
        }

        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // Records the selection, then acts by row kind; upload rows return without doing
                // anything.
                listViewSelectionContext.updateSelectionState(absListView, position, viewMode);

                ItemModel item = listAdapter.getItem(position);
                if (item.type != ItemModel.Type.CMIS_OBJECT) {
                    return;
                }

                CmisObject cmisObject = item.item1;

                // the eighth property holds the repository item type
                String itemType =
                        cmisObject.getProperties().get(7)
                                .getValue();
                Map<String, String> info = new HashMap<>();
                info.put("RepositoryItemType", itemType);
                TrackersFollowAnalytics
                        .sendEventAccounts(getContext(), R.string.ga_action_repository_item_clicked,
                                info);
                // Folders open in the list, URL objects open their link in another app, and the
                // rest are previewed.
                if (cmisObject instanceof Folder) {
                    readFolderAndHandleViewMode(cmisObject.getId());

                } else if (CmisObjects.isUrl(cmisObject)) {
                    String url = cmisObject.getPropertyValue("ds:url$URL");
                    Intents.createOpenInChooser(getActivity(),
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)), toastShort);
                } else {
                    // A new document request is made only when none is loaded, its loading was
                    // cancelled, or another document is clicked; clicking the document already
                    // shown does nothing. The current mode becomes lastNavigationMode before
                    // switching to PREVIEW.
                    if ((documentTaskData == null || documentTaskData.contentLoadingCanceled)
                            || !documentTaskData.cmisDocumentId.equals(cmisObject.getId())) {
                        documentTaskData = null;
                        listAdapter.setSelected(item);
                        if (viewMode != PREVIEW) {
                            lastNavigationMode = viewMode;
                            switchViewModeTo(PREVIEW);
                        } else {
                            updatePreviewContent();
                        }
                        Log.d(TAG, "onItemClick: requesting new DocumentTask..");
                        state.change(DocumentDataState.put(new Bundle(), accountId, cmisObject
                                .getId(), false, true));
                    }
                }
            }
        });
        absListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change marks the list as scrolled for the next mode switch.
                ifListWasScrolled = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // Multi-select is enabled here; updatePreviewContent at the end turns it off again at the
        // top level.
        absListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        if (viewMode == GRID || viewMode == LIST) {
            absListView.setMultiChoiceModeListener(multiChoiceModeListener);
        } else if (viewMode == PREVIEW) {
            // In PREVIEW a long press leaves the preview: after 100 ms the view switches to LIST,
            // the document is reset, the shared selection bar starts and the pressed row is
            // checked in the new list at the same scroll offset.
            absListView.setMultiChoiceModeListener(new MultiChoiceModeListenerStub() {

                @Override
                public void onItemCheckedStateChanged(ActionMode mode,
                        final int position, long id, final boolean checked) {
                    Log.d(TAG, "onItemCheckedStateChanged");
                    absListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // keep the scroll position when switching to the list
                            int firstVisible = absListView.getFirstVisiblePosition();
                            View v = absListView.getChildAt(0);
                            int top = (v == null) ? 0 : v.getTop();

                            switchViewModeTo(LIST);
                            resetDocumentDataState();

                            FilesFragment.this.absListView.startActionMode(multiChoiceModeListener);
                            FilesFragment.this.absListView.setItemChecked(position, checked);

                            ((ListView) FilesFragment.this.absListView)
                                    .setSelectionFromTop(firstVisible, top);
                        }
                    }, 100);
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }
            });
        }
        // The preview panel is shown only in PREVIEW, then its content and the saved scroll
        // position are applied.
        previewContainer
                .setVisibility(viewModeTo == PREVIEW ? View.VISIBLE : View.GONE);
        updatePreviewContent();
        absListView.setSelection(listFirstVisiblePosition);
    }

    private void updatePreviewContent() {
        // Multi-select is allowed only below the top level (parents size above 1). In PREVIEW the
        // loaded document goes to the web view when a preview file exists, otherwise to the
        // default panel; list visibility is recomputed in every mode.
        final int choiceMode =
                folderTaskData != null && folderTaskData.parents.size() > 1 ?
                        AbsListView.CHOICE_MODE_MULTIPLE_MODAL :
                        AbsListView.CHOICE_MODE_NONE;
        absListView.setChoiceMode(choiceMode);
        if (viewMode == PREVIEW) {
            if (documentTaskData != null) {
                listAdapter.setSelected(new ItemModel(documentTaskData.document));
                listViewSelectionContext.selectListItem(absListView);
                TextView nameTv = (TextView) previewContainer.findViewById(R.id.text);
                nameTv.setText(documentTaskData.document.getName());

                getActivity().invalidateOptionsMenu();
                // The default panel is used when loading was cancelled or no preview file path
                // exists.
                if (documentTaskData.contentLoadingCanceled || documentTaskData.previewData == null
                        || documentTaskData.previewData.filePath == null) {
                    webViewPreviewContainer.setVisibility(View.GONE);

                    showDefaultPreview();


                } else {
                    defaultPreviewContainer.setVisibility(View.GONE);
                    WebView webView = (WebView) webViewPreviewContainer.findViewById(R.id.web_view);

                    webViewPreviewContainer.setVisibility(View.VISIBLE);

                    WebSettings settings = webView.getSettings();
                    settings.setDisplayZoomControls(false);
                    settings.setBuiltInZoomControls(true);
                    settings.setAllowFileAccess(true);

                    // Images use a wide viewport and overview mode so they open fitted to the
                    // screen; other content keeps the plain layout.
                    if (MimeTypeHelper.isSupportedImage(documentTaskData.mimeType)) {
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        settings.setUseWideViewPort(false);
                        settings.setLoadWithOverviewMode(false);
                    }
                    // An HTML rendition is loaded through API2WebViewClient built from the account
                    // and preview data; otherwise any earlier client is removed.
                    if (documentTaskData.previewData.htmlRendition != null) {
                        Account account = new AccountDao(getActivity()).get(accountId);
                        webView.setWebViewClient(
                                new API2WebViewClient(account, documentTaskData.previewData));
                    } else {
                        webView.setWebViewClient(null);
                    }
                    TrackersFollowAnalytics.sendEventForFlow(getActivity(),
                            R.string.ga_action_document_preview, documentTaskData.mimeType);
                    WebViews.clearWebViewAndMakeVisible(webView);
                    WebViews.loadIntoWebView(webView, documentTaskData.previewData.filePath);
                }
            } else {
                // With no document loaded yet, the web view is disabled and the default panel
                // shows the selected row's name.
                getActivity().invalidateOptionsMenu();
                disableWebView();
                showDefaultPreview();
            }
        }
        handleAbsListVisibility();
    }

    /**
     * Shows or hides the list container depending on layout size, orientation and view mode.
     */
    private void handleAbsListVisibility() {
        // Large layouts outside PREVIEW always show the list; in PREVIEW it shows only in
        // landscape when not hidden, and the buttons appear only in landscape with a document and
        // no default panel. Smaller layouts show the list only outside PREVIEW; e.g. large
        // portrait PREVIEW hides list and buttons.
        final boolean isLayoutAtLeastLarge = DocumentPreview.isLayoutAtLeastLarge(this);
        boolean absListVisible;
        if (isLayoutAtLeastLarge) {
            if (viewMode != PREVIEW) {
                absListVisible = true;
                absListHidden = false;
            } else {
                final boolean isLandscape =
                        DocumentPreview.isOrientationLandscape(this);
                if (isLandscape && documentTaskData != null) {
                    hideAbsListBtn.setVisibility(absListHidden ? View.GONE : View.VISIBLE);
                    unhideAbsListBtn.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
                } else {
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }
                if (defaultPreviewContainer.getVisibility() == View.VISIBLE) {
                    hideAbsListBtn.setVisibility(View.GONE);
                    unhideAbsListBtn.setVisibility(View.GONE);
                }
                absListVisible = !absListHidden && isLandscape;
            }
        } else {
            absListVisible = viewMode != PREVIEW;
        }
        FindView.visibility(absListContainer, absListVisible);
    }

    private void showDefaultPreview() {
        // Without a loaded document the panel shows the selected row's name with no open-in
        // button, or is hidden when nothing is selected; with a document the button is shown
        // unless loading was cancelled.
        if (documentTaskData == null) {
            CmisObject cmisObject = listAdapter.getSelectedCmisObject();
            if (cmisObject != null) {
                defaultPreviewContainer.setVisibility(View.VISIBLE);
                Button openInBtn = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
                openInBtn.setVisibility(View.GONE);
                TextView docName =
                        (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
                docName.setText(cmisObject.getName());
            } else {
                defaultPreviewContainer.setVisibility(View.GONE);
            }
        } else {
            defaultPreviewContainer.setVisibility(View.VISIBLE);
            Button openInBtn = (Button) defaultPreviewContainer.findViewById(R.id.open_in_button);
            if (documentTaskData.contentLoadingCanceled) {
                openInBtn.setVisibility(View.GONE);
            } else {
                openInBtn.setVisibility(View.VISIBLE);
                final String filePath = documentTaskData.localContentPath;
                final String mimeType = documentTaskData.mimeType;
                // The listener captures the path and MIME type now, so a later document change
                // does not alter what this button opens.
                openInBtn.setOnClickListener(new ClickListener() {

                    @Override
                    protected void click(View v) {
                        Intents.createOpenInChooser(getActivity(),
                                DocumentProvider.getUri(filePath), mimeType, toastShort);
                    }

                });
            }
            TextView docName = (TextView) defaultPreviewContainer.findViewById(R.id.document_name);
            docName.setText(documentTaskData.document.getName());
        }
    }

    private void disableWebView() {
        // Disables the web view inside the web view panel.
        WebViews.disableWebView(webViewPreviewContainer);
    }

    @Override
    public void onUploadDocumentPropertiesDialogCancelled(
            PreUploadDocumentData preUploadDocumentData) {
        Log.d(TAG, "onUploadDocumentPropertiesDialogCancelled");
    }

    @Override
    public void onUploadDocumentPropertiesDialogOk(PreUploadDocumentData preUploadDocumentData) {
        Log.d(TAG, "onUploadDocumentPropertiesDialogOk");
        Bundle propertyValues = preUploadDocumentData.propertyValues;
        if (!propertyValues.containsKey(PropertyIds.OBJECT_TYPE_ID)) {
            propertyValues.putString(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
        }
        Log.v(TAG, "Uploading with properties: " + propertyValues);

        NewDocumentUpload item =
                new NewDocumentUpload(uploadDao.assignId(), preUploadDocumentData.uri,
                        propertyValues.getString(PropertyIds.NAME),
                        propertyValues, preUploadDocumentData.folderId, accountId,
                        preUploadDocumentData.location,
                        preUploadDocumentData.resizeImagePercents);
        item.isAudio = preUploadDocumentData.mediaType == DocumentMediaType.AUDIO;
        item.isCreateMediaFlow = DocumentMediaType.isMediaType(preUploadDocumentData.mediaType);

        uploadDao.put(item);
        // Deleting any cancelled record with the new id keeps the filter in
        // FolderDataState.onReady from hiding this upload.
        cancelledUploadsDao.del(item.id);

        // The row is added only while a folder list is loaded; the upload service is started
        // either way.
        if (folderTaskData != null) {
            listAdapter.add(new ItemModel(item));
        }
        UploadService.start(getActivity(), item);
    }

    @Override
    public void onUploadObjectTypeChanged(ObjectType objectType, PreUploadDocumentData data,
            Bundle userInput) {
        data.setObjectType(objectType);
        prepareUpload(data, userInput);
    }

    @Override
    public void onObjectTypeTaskFinished(Result<ObjectTypeTaskData> result) {
        Log.d(TAG, "onObjectTypeTaskFinished");
        TaskFragments.removeFragment(getFragmentManager(), findObjectTypeTaskFragment());

        if (result.success) {
            ObjectType objectType = result.data.objectType;
            CreateCollectionDialogFragment
                    .create(getFragmentManager(), objectType, folderTaskData.folder.getId());
        } else {
            if (result.error instanceof DocuShareException) {
                DocuShareException de = (DocuShareException) result.error;
                SimpleErrorDialogFragment
                        .show(this, -1, R.string.create_collection,
                                de.errorType);
            } else {
                throw new RuntimeException(
                        "onObjectTypeTaskFinished: unexpected error " + result.error);
            }
        }
    }

    private ObjectTypeTaskFragment findObjectTypeTaskFragment() {
        // Looks up the task fragment by its tag in the fragment manager.
        return TaskFragments.findByTag(getFragmentManager(),
                ObjectTypeTaskFragment.TAG);
    }

    private GetObjectPropertiesTaskFragment findGetObjectPropertiesTaskFragment() {
        return TaskFragments.findByTag(getFragmentManager(),
                GetObjectPropertiesTaskFragment.TAG);
    }

    @Override
    public void onCreateCollectionSuccess(CreateCollectionTaskData newCollectionData) {
        cmisObjectIdToShowAfterFolderReloaded = newCollectionData.folder.getId();
        refreshFolder();
    }

    @Override
    public void onEditObjectPropertiesButtonPressed(String objectId, String name, byte[] blob,
            byte[] blobAlt, boolean isSubscribed) {
        // Opens the edit dialog with the values passed from the view dialog.
        EditObjectPropertiesDialogFragment.createAndShow(getChildFragmentManager(), objectId, name,
                blob, blobAlt, isSubscribed);
    }

    @Override
    public void onGetPropertiesTaskFinished(Result<CmisObject> result) {
        // Removes the task fragment first, then shows the properties on success or an error dialog
        // for app errors; other errors are rethrown.
        GetObjectPropertiesTaskFragment.remove(getFragmentManager());

        if (result.success) {
            ViewObjectPropertiesDialogFragment
                    .createAndShow(getChildFragmentManager(), result.data);
        } else {
            if (result.error instanceof DocuShareException) {
                DocuShareException de = (DocuShareException) result.error;
                SimpleErrorDialogFragment
                        .show(this, -1, R.string.error_title_reading_properties,
                                de.errorType);
            } else {
                throw new RuntimeException(
                        "onGetPropertiesTaskFinished: unexpected error " + result.error);
            }
        }
    }

    @Override
    public void onObjectPropertiesEdited(String cmisObjectIdToShowAfterFolderReloaded) {
        this.cmisObjectIdToShowAfterFolderReloaded = cmisObjectIdToShowAfterFolderReloaded;
        refreshFolder();
    }

    @Override
    public void onUploadNewVersionDialogOk(PreUploadNewVersionData preUploadNewVersionData) {
        Log.d(TAG, "onUploadNewVersionDialogOk: " + preUploadNewVersionData);

        NewVersionUpload newVersionUpload =
                new NewVersionUpload(newVersionUploadDao.assignId(),
                        preUploadNewVersionData.uri.toString(),
                        accountId, preUploadNewVersionData.document
                        .getName(), preUploadNewVersionData.document.getId(),
                        preUploadNewVersionData.newVersionDocumentName,
                        preUploadNewVersionData.versionComment);
        newVersionUploadDao.put(newVersionUpload);
        cancelledNewVersionUploadDao.del(newVersionUpload.id);
        UploadNewVersionFragment.createAndShow(getChildFragmentManager(),
                newVersionUpload);
    }

    @Override
    public void onUploadNewVersionDialogCancelled(PreUploadNewVersionData preUploadNewVersionData) {
        Log.d(TAG, "onUploadNewVersionDialogCancelled: " + preUploadNewVersionData);
    }

    @Override
    public void onUploadNewVersionFinished(NewVersionUpload newVersionUpload) {
        Log.d(TAG, "onUploadNewVersionFinished: " + newVersionUpload);
        switch (newVersionUpload.progressState.status) {
            case DONE:
                newVersionUploadDao.del(newVersionUpload);
                state.add(createRefreshPreviewAfterNewVersionUploadedState(),
                        RefreshPreviewAfterNewVersionUploadedState
                                .put(new Bundle(), newVersionUpload));
                break;

            case FAILED:
                Bundle data = new Bundle();
                data.putSerializable(KEY_UPLOAD_NEW_VERSION, newVersionUpload);
                RetryBackErrorDialogFragment.show(this, FLOW_ID_UPLOAD_NEW_VERSION,
                        R.string.error_title_upload_new_version,
                        newVersionUpload.getErrorType(), data);
                break;
            default:
                throw new RuntimeException("unexpected status for " + newVersionUpload);
        }
    }

    @Override
    public String getBackStackTag() {
        return TAG;
    }

    @Override
    public void onFileSourceChoosen(ChooseFileSourceFragment.FileSource fileSource, int dialogId) {
        int resStringForGoogleAnalytics = 0;
        int action = 0;

        if (dialogId == R.id.upload) {
            switch (fileSource) {
                case OTHER:
                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.setType("*/*");
                    // Several files may be picked only for a new document and only where
                    // isAtLeastJellyBean holds; the picks come back as ClipData or a "uris" list.
                    getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                            AndroidVersions.isAtLeastJellyBean());
                    try {
                        startActivityForResult(
                                Intent.createChooser(getContentIntent, getText(R.string.upload_new_document_chooser_title)),
                                REQUEST_CODE_PICK_FILE_FOR_UPLOAD);
                    } catch (ActivityNotFoundException e) {
                        showToast(R.string.no_corresponding_apps_found);
                    }
                    resStringForGoogleAnalytics = R.string.ga_label_from_other_applications;
                    break;
                case IMPORTED:
                    // The true flag is passed only for new documents; the new-version picks call
                    // start without it.
                    ImportedDocumentPickActivity
                            .start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD, true);
                    resStringForGoogleAnalytics = R.string.ga_label_from_imported;
                    break;
                case OFFLINE:
                    AvailableOfflineDocumentPickActivity
                            .start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD, true);
                    resStringForGoogleAnalytics = R.string.ga_label_from_available_offline;
                    break;
            }
            action = R.string.ga_action_upload_to_remote;
        } else if (dialogId == R.id.upload_new_version) {
            switch (fileSource) {
                case OTHER:
                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.setType("*/*");
                    try {
                        startActivityForResult(Intent.createChooser(getContentIntent,
                                        getText(R.string.upload_new_version_chooser_title)),
                                REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    } catch (ActivityNotFoundException e) {
                        showToast(R.string.no_corresponding_apps_found);
                    }
                    resStringForGoogleAnalytics = R.string.ga_label_from_other_applications;
                    break;
                case IMPORTED:
                    ImportedDocumentPickActivity
                            .start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    resStringForGoogleAnalytics = R.string.ga_label_from_imported;
                    break;
                case OFFLINE:
                    AvailableOfflineDocumentPickActivity
                            .start(this, REQUEST_CODE_PICK_FILE_FOR_UPLOAD_NEW_VERSION);
                    resStringForGoogleAnalytics = R.string.ga_label_from_available_offline;
                    break;
            }
            action = R.string.ga_action_upload_new_version;
        }

        // The label resource chosen in the cases above is turned into text for the analytics
        // event.
        String sourceLabelForGoogleAnalitycs =
                (getActivity()).getApplicationContext().getResources()
                        .getString(resStringForGoogleAnalytics);
        TrackersFollowAnalytics.sendEventForFlow(getActivity(), action, sourceLabelForGoogleAnalitycs);
    }

    @Override
    public void onMediaTypeChosen(DocumentMediaType mediaType) {

        String mediaSourceLabelForGoogleAnalitycs;
        int action = 0;


        switch (mediaType) {
            case PHOTO:
                action = R.string.ga_action_upload_to_remote;
                mediaSourceLabelForGoogleAnalitycs =
                        (getActivity()).getApplicationContext().getResources()
                                .getString(R.string.ga_label_photo);
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), action, mediaSourceLabelForGoogleAnalitycs);
                startTakePhoto();
                break;
            case VIDEO:
                action = R.string.ga_action_upload_to_remote;
                mediaSourceLabelForGoogleAnalitycs =
                        (getActivity()).getApplicationContext().getResources()
                                .getString(R.string.ga_label_video);
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), action, mediaSourceLabelForGoogleAnalitycs);
                startRecordVideo();
                break;
            case AUDIO:
                action = R.string.ga_action_upload_to_remote;
                mediaSourceLabelForGoogleAnalitycs =
                        (getActivity()).getApplicationContext().getResources()
                                .getString(R.string.ga_label_audio);
                TrackersFollowAnalytics.sendEventForFlow(getActivity(), action, mediaSourceLabelForGoogleAnalitycs);
                startRecordAudio();
                break;
        }


    }

    /**
     * Starts no recorder activity: it names a new file <current millis>.amr in the temporary audio
     * folder and hands its file uri to prepareUpload as AUDIO; the file itself is not created
     * here.
     */
    private void startRecordAudio() {

        int REQUEST_PERMISSION_CODE = 200;
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_CODE);
        }


        File audioDir = new File(getActivity().getFilesDir(),
                getString(R.string.files_path_tmp_audio));

        // mkdir creates only the last folder level under the app files folder.
        if (!audioDir.exists()) {
            audioDir.mkdir();
        }

        File file = new File(audioDir, String.valueOf(System.currentTimeMillis()) + ".amr");

        // A file with the same name is deleted first.
        if (file.exists()) {
            file.delete();
        }

        Uri audioUri = Uri.fromFile(file);
        prepareUpload(new PreUploadDocumentData(audioUri.toString(),
                DocumentMediaType.AUDIO, BaseTypeId.CMIS_DOCUMENT.value()), null);
    }

    /**
     * The photo path lives in the arguments bundle, which the framework saves with the fragment,
     * so it is still there in onActivityResult; null removes it.
     */
    private void setTakePhotoUri(final String takePhotoUri) {
        Bundle args = getArguments();
        if (takePhotoUri == null) {
            args.remove(KEY_TAKE_PHOTO_URI);
        } else {
            args.putString(KEY_TAKE_PHOTO_URI, takePhotoUri);
        }
    }

    private String getPhotoUri() {
        return getArguments().getString(KEY_TAKE_PHOTO_URI);
    }

    /**
     * Creates an empty temp .jpg in the app files folder, named IMG_ plus the date and epoch
     * seconds, stores its path, and gives the camera a FileProvider uri as output.
     */
    private void startTakePhoto() {
        File filesDir = this.getContext().getFilesDir();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            long createTime = System.currentTimeMillis();

            File picture = File.createTempFile(
                    String.format(Locale.US, "IMG_%tF_%ts", createTime, createTime), ".jpg",
                    filesDir);
            setTakePhotoUri(picture.getAbsolutePath());

            Uri pictureUri = FileProvider.getUriForFile(getContext(), "com.cymelia.docushare.android2.fileprovider",
                    picture);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

            // From Lollipop the write flag on the intent covers the camera app; before that, read
            // and write grants go to every activity that can handle the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    getActivity().grantUriPermission(packageName, pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            // The result comes back in onActivityResult under REQUEST_CODE_TAKE_PHOTO.
            startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
        } catch (IOException e) {
            Log.w(TAG, "Unable to take photo", e);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to take photo", e);
            // Only a missing camera app shows a message; other failures are logged.
            showToast(R.string.create_media_unable_to_take_photo_msg);
        } catch (Exception e) {
            Log.w(TAG, "Unable to take photo", e);
        } finally {
            Log.w(TAG, "In finally for take photo");
        }
    }

    /**
     * Uploads from the stored photo path as PHOTO.
     */
    private void handleTakePhotoResult() {
        prepareUpload(new PreUploadDocumentData(getPhotoUri(), DocumentMediaType.PHOTO,
                BaseTypeId.CMIS_DOCUMENT.value()), null);
    }

    /**
     * The recorder chooses where the video goes and returns that uri in the result data, read in
     * onActivityResult.
     */
    private void startRecordVideo() {

        int REQUEST_PERMISSION_CODE = 200;
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_CODE);
        }

        try {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            startActivityForResult(takeVideoIntent, REQUEST_CODE_RECORD_VIDEO);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to record video", e);
            showToast(R.string.create_media_unable_to_record_video_msg);
        }
    }

    private void handleRecordVideoResult(String videoUri) {
        // Uploads the returned video uri as VIDEO.
        prepareUpload(new PreUploadDocumentData(videoUri, DocumentMediaType.VIDEO,
                BaseTypeId.CMIS_DOCUMENT.value()), null);
    }

    @Override
    public void onSendTypeChosen(ChooseSendTypeFragment.SendType sendType, Bundle data) {
        Account account = new AccountDao(getActivity()).get(accountId);
        ArrayList<SendDocumentItem> documentsItems =
                (ArrayList<SendDocumentItem>) data.getSerializable(KEY_SEND_ITEMS);
        switch (sendType) {
            case DOCUSHARE:
                TrackersFollowAnalytics.sendEventForFlow(getContext(), R.string.ga_action_docushare_email, null);
                DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability emailAvailabilityState = DocuShareApp
                        .dSPrintSendAvailabilityMap.get(accountId).getEmailState();

                if (emailAvailabilityState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED
                        || emailAvailabilityState ==
                        DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED
                        ) {
                    DSEmailDialogFragment
                            .createAndShow(getChildFragmentManager(), documentsItems, account.username);

                } else {
                    SimpleErrorDialogFragment
                            .show(this, -1, R.string.email_error_dialog_title,
                                    API2ErrorType.EMAIL_ERROR_404);
                }


                break;
            case OTHER:
                // Other apps get only the first item, through a send chooser on its local content
                // uri.
                SendDocumentItem documentItem = documentsItems.get(0);
                Uri providerUri = DocumentProvider.getUri(documentItem.localContentPath);
                Intents.createSendChooser(getActivity(), providerUri, documentItem.mimeType,
                        toastShort);
                break;
        }
    }

    @Override
    public void onDSEmailDialogOk(DSEmailTaskData dSEmailTaskData) {
        TaskFragments.addFragment(getFragmentManager(), this, DSEmailTaskFragment
                .create(dSEmailTaskData, accountId));
    }

    private DSEmailTaskFragment findDSEmailFragment() {
        return (DSEmailTaskFragment) TaskFragments
                .findByTag(getFragmentManager(), DSEmailTaskFragment.TAG);
    }

    @Override
    public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {
        TaskFragments.removeFragment(getFragmentManager(), findDSEmailFragment());
        if (result.success) {

            toastShort.setText(R.string.email_success);
            toastShort.show();

            finishActionMode();

        } else {
            API2ErrorType errType =
                    ErrorHelper.convertAPI2Error(result.error, true).errorType;

            SimpleErrorDialogFragment
                    .show(this, -1, R.string.email_error_dialog_title,
                            errType);
        }
    }

    /**
     * Does nothing when no selection bar is open; nulls the field at once instead of waiting for
     * onDestroyActionMode.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private DSPrintTaskFragment findDSPrintFragment() {
        return (DSPrintTaskFragment) TaskFragments
                .findByTag(getFragmentManager(), DSPrintTaskFragment.TAG);
    }

    @Override
    public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
        TaskFragments.removeFragment(getFragmentManager(), findDSPrintFragment());
        if (result.success) {

            toastLong.setText(R.string.print_success);
            toastLong.show();

            finishActionMode();

        } else {
            API2ErrorType errType =
                    ErrorHelper.convertAPI2Error(result.error, false).errorType;

            SimpleErrorDialogFragment
                    .show(this, -1, R.string.print_error_dialog_title,
                            errType);
        }
    }

    @Override
    public void onDeleteTaskFinished(Result<DeleteTaskData> result) {
        TaskFragments.removeFragment(getFragmentManager(), findDeleteTaskFragment());
        if (result.success) {
            DeleteTaskData data = result.data;
            String message = null;
            boolean refreshFolder = false;

            // A single delete always reloads, and in PREVIEW first goes back to the list.
            if (data.isSigleFileDeleteResult()) {
                if (data.notDeletedIds.isEmpty()) {
                    message = getString(R.string.delete_success);
                } else {
                    message = getString(R.string.delete_fail);
                }
                if (viewMode == PREVIEW) {
                    onBackPressed();
                }
                refreshFolder = true;
            } else {
                // Several items: 3 deleted and 0 failed build a plural count plus the deleted
                // word; any failure replaces that with the can-not-be-deleted text; the folder
                // reloads only when something was deleted, so 0 deleted shows the toast at once.
                Resources res = getResources();
                int deletedCount = data.deletedIds.size();
                if (deletedCount > 0) {
                    message = res.getQuantityString(R.plurals.items_count,
                            deletedCount, deletedCount)
                            + " " + getString(R.string.deleted) + ".";
                }
                int notDeletedCount = data.notDeletedIds.size();
                if (notDeletedCount > 0) {
                    message = getString(R.string.can_not_be_deleted);
                }

                refreshFolder = deletedCount != 0;
            }
            // The selection bar is closed before the reload or toast.
            finishActionMode();
            if (refreshFolder) {
                toastMessageAfterDeleteRefreshFolder = message;
                refreshFolder();
            } else {
                showToast(message);
            }
        } else {
            if (result.error instanceof DocuShareException) {
                DocuShareException de = (DocuShareException) result.error;
                SimpleErrorDialogFragment
                        .show(this, -1, R.string.delete, de.errorType);
            } else {
                throw new RuntimeException(
                        "onDeleteTaskFinished: unexpected error " + result.error);
            }
        }
    }

    private DeleteTaskFragment findDeleteTaskFragment() {
        return TaskFragments.findByTag(getFragmentManager(),
                DeleteTaskFragment.TAG);
    }

    @Override
    public void onDelete(String... ids) {
        TaskFragments.addFragment(getFragmentManager(), this, DeleteTaskFragment.create(ids));
    }

    @Override
    public void onSimpleErrorDialogDismissed(int resultCode, Bundle extra) {
        Log
                .d(TAG, "onSimpleErrorDialogDismissed: flowId = " + resultCode + ", data = "
                        + extra);
    }

    @Override
    public void onRetryBackErrorDialogDismissed(
            RetryBackErrorDialogFragment.UserChoice userChoice, int flowId, Bundle data) {
        switch (userChoice) {
            case BACK: {
                switch (flowId) {

                    case FLOW_ID_UPLOAD_NEW_VERSION: {
                        NewVersionUpload upload =
                                (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                        newVersionUploadDao.del(upload);
                        File dir = new File(getActivity().getFilesDir(), "upload_new_version");
                        if (dir.exists()) {
                            File uploadFile = new File(dir, upload.getUploadFileName());
                            if (uploadFile.exists()) {
                                uploadFile.delete();
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case RETRY: {
                switch (flowId) {
                    case FLOW_ID_UPLOAD_NEW_VERSION: {
                        NewVersionUpload upload =
                                (NewVersionUpload) data.getSerializable(KEY_UPLOAD_NEW_VERSION);
                        upload.resetProgressState();
                        newVersionUploadDao.put(upload);
                        UploadNewVersionFragment
                                .createAndShow(getChildFragmentManager(), upload);
                        break;
                    }
                }
                break;
            }
            default: {
                throw new RuntimeException(
                        "unexpected userChoice " + userChoice + ", flowId = " + flowId);
            }
        }
    }

    @Override
    public void onMultipleUpload(Result<ArrayList<NewDocumentUpload>> result) {
        TaskFragments.removeFragment(getFragmentManager(), findMultipleUploadTaskFragment());
        if (result.success) {
            // Both the new rows and the service start depend on a folder being loaded.
            if (folderTaskData != null) {
                final List<ItemModel> newItems = Lists.newArrayList(Collections2.transform(result.data,
                        new Function<NewDocumentUpload, ItemModel>() {
                            @Override
                            public ItemModel apply(NewDocumentUpload item) {
                                return new ItemModel(item);
                            }
                        }));
                listAdapter.add(newItems);
                UploadService.start(getActivity(), result.data);
            }
        } else {
            Log.e(TAG, "onMultipleUpload:" + result.error.getMessage(), result.error);
            throw new RuntimeException("failed to start multiple uploads", result.error);
        }
    }

    private MultipleUploadTaskFragment findMultipleUploadTaskFragment() {
        return TaskFragments.findByTag(getFragmentManager(),
                MultipleUploadTaskFragment.TAG);
    }

    /**
     * The clicked button decides the flag: the hide button sets absListHidden, the unhide button
     * clears it; the menu is then invalidated because upload items depend on the list being shown.
     */
    private final View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            absListHidden = hideAbsListBtn == v;
            handleAbsListVisibility();
            getActivity().invalidateOptionsMenu();
        }
    };
    /**
     * Set in the instance initializer below, so the final field is ready before onResume hands it
     * to the adapter.
     */
    private final ViewModeAdapter.ItemClickListener itemInfoListener;

    {
        itemInfoListener = new ViewModeAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ItemModel model) {
                TrackersFollowAnalytics
                        .sendEventForFlow(getActivity(), R.string.ga_action_view_properties, null);
                GetObjectPropertiesTaskFragment
                        .add(model.item1.getId(), getFragmentManager(), FilesFragment.this);
            }
        };
    }
}
