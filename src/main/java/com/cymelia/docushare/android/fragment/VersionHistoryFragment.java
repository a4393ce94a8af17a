/*
 * Shows the version history of one document as a list and, once a version is tapped, a preview
 * pane beside or in place of that list, with menu actions to download, open, print or send the
 * previewed version. A StateList holds the login, version-history and document states. The
 * version-history and document states store their task data in fields and refresh the views, and
 * every onReady ends by calling compute(). viewMode, the saved scroll position and absListHidden
 * decide which containers are shown, so switchViewModeTo, updatePreviewContent and
 * handleAbsListVisibility must run again whenever these or the task data change. Print and e-mail
 * go through dialog and task fragments, and their results come back through the listener methods
 * at the end.
 */
package com.cymelia.docushare.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cymelia.docushare.android.DocuShareApp;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.API2ErrorType;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.fragment.base.BaseFragment;
import com.cymelia.docushare.android.fragment.dialog.DSEmailDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.ShowVersionInfoDialogFragment;
import com.cymelia.docushare.android.fragment.dialog.alert.ChooseSendTypeFragment;
import com.cymelia.docushare.android.fragment.dialog.error.SimpleErrorDialogFragment;
import com.cymelia.docushare.android.fragment.state.DocumentDataState;
import com.cymelia.docushare.android.fragment.state.LoginDataState;
import com.cymelia.docushare.android.fragment.state.VersionHistoryState;
import com.cymelia.docushare.android.fragment.state.base.StateList;
import com.cymelia.docushare.android.fragment.task.DSEmailTaskFragment;
import com.cymelia.docushare.android.fragment.task.DSPrintTaskFragment;
import com.cymelia.docushare.android.fragment.task.TaskFragments;
import com.cymelia.docushare.android.fragment.view.DocumentPreview;
import com.cymelia.docushare.android.fragment.view.FindView;
import com.cymelia.docushare.android.fragment.view.FolderNavigationBar;
import com.cymelia.docushare.android.fragment.view.adapter.VersionHistoryAdapter;
import com.cymelia.docushare.android.helpers.ClickListener;
import com.cymelia.docushare.android.helpers.Fragments;
import com.cymelia.docushare.android.helpers.Intents;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.WebViews;
import com.cymelia.docushare.android.helpers.network.API2WebViewClient;
import com.cymelia.docushare.android.model.bean.Account;
import com.cymelia.docushare.android.model.dao.AccountDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.provider.DocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;
import com.cymelia.docushare.android.task.data.DSEmailTaskData;
import com.cymelia.docushare.android.task.data.DSPrintTaskData;
import com.cymelia.docushare.android.task.data.DocumentTaskData;
import com.cymelia.docushare.android.task.data.LoginTaskData;
import com.cymelia.docushare.android.task.data.VersionHistoryTaskData;
import com.cymelia.docushare.android.task.model.DSPrintEmailAvailabilityItem;
import com.cymelia.docushare.android.task.model.Result;
import com.cymelia.docushare.android.task.model.SendDocumentItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.enums.Action;

/**
 * Implements the listener interfaces of the send-type chooser, the e-mail dialog, the e-mail and
 * print task fragments and the error dialog, so each of these reports its outcome back to this
 * fragment.
 */
public class VersionHistoryFragment extends BaseFragment implements
		ChooseSendTypeFragment.ChooseSendTypeListener,
		DSEmailDialogFragment.DSEmailDialogListener,
		DSEmailTaskFragment.DSEmailTaskFragmentListener,
		SimpleErrorDialogFragment.SimpleErrorDialogFragmentListener,
		DSPrintTaskFragment.DSPrintTaskFragmentListener {

	public static final String TAG = "VersionHistoryFragment";
	/**
	 * Keys that persistState writes and onCreate reads back from the fragment arguments.
	 */
	private static final String EXTRA_ABS_LIST_HIDDEN = VersionHistoryFragment.class
			.getSimpleName() + ".abs_list_hidden";
	private static final String EXTRA_VIEW_MODE = VersionHistoryFragment.class
			.getSimpleName() + "view_mode";
	private static final String KEY_SEND_ITEMS = VersionHistoryFragment.class
			.getSimpleName() + ".send_items";
	private static final String FIRST_VISIBLE_POSITION = VersionHistoryFragment.class
			.getSimpleName() + ".first_visible_position";
	private static final String LIST_OFFSET = VersionHistoryFragment.class
			.getSimpleName() + ".list_offset";
	private static final boolean DEBUG_VERSION_PROPERTIES = false;

	/**
	 * The navigation click handler compares tags with Objects.equal, so an entry whose tag is null
	 * matches this value and leads back to the accounts screen.
	 */
	private static final String NAVIGATION_BAR_TAG_ACCOUNTS = null;
	/**
	 * Tag of the entry that VersionHistoryState.onReady appends to the navigation path; clicking
	 * that entry does nothing.
	 */
	private static final String VERSION_HISTORY_TAG = "version_history";

	/**
	 * Holds the login, version-history and document states that are built in onCreate.
	 */
	private StateList state;

	// FROM ARGS
	private String accountId;

	private ViewGroup absListContainer;
	private ViewGroup previewContainer;
	private ViewGroup defaultPreviewContainer;
	private ViewGroup webViewPreviewContainer;
	private ImageButton hideAbsListBtn;
	private ImageButton unhideAbsListBtn;

	/**
	 * LIST shows only the versions; PREVIEW also shows the preview container, and the list's
	 * visibility then depends on layout size and orientation.
	 */
	private ViewMode viewMode;
	/**
	 * Scroll position saved at the last item click: the adapter index of the first visible row and
	 * that row's pixel top. setSelectionFromTop restores it whenever the list is shown in preview
	 * mode.
	 */
	private int firstVisiblePosition;
	private int offset;
	/**
	 * Set by the hide/unhide buttons; it only matters on large layouts in preview mode.
	 */
	private boolean absListHidden;
	private AbsListView absListView;

	private VersionHistoryAdapter listAdapter;

	private DownloadDao downloadsDao;

	/**
	 * Null whenever no version's details are loaded, for example right after a different version
	 * is clicked, after the document state fails or after it reports onOk.
	 */
	private DocumentTaskData documentTaskData;
	/**
	 * Null until the version-history state is ready; the navigation bar, the download-latest menu
	 * item and the navigation click handler read it.
	 */
	private VersionHistoryTaskData versionHistoryTaskData;

	private FolderNavigationBar folderNavigationBar;

	public static enum ViewMode {
		LIST, PREVIEW;
	}

	/**
	 * Layers the arguments: LoginDataState adds the account, then VersionHistoryState adds the
	 * document id and the parent path shown in the navigation bar.
	 */
	public static VersionHistoryFragment create(String accountId,
			String documentId, ArrayList<String> parents) {
		Bundle args = VersionHistoryState.put(
				LoginDataState.put(new Bundle(), accountId), documentId,
				parents);
		VersionHistoryFragment fragment = new VersionHistoryFragment();
		return Fragments.setArguments(fragment, args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// Bundle.getInt returns 0 for a missing key, so a fresh fragment restores the list to its
		// top row with no pixel offset.
		accountId = getArguments().getString("account_id");
		firstVisiblePosition = getArguments().getInt(FIRST_VISIBLE_POSITION);
		offset = getArguments().getInt(LIST_OFFSET);
		downloadsDao = new DownloadDao(getActivity());
		// A retained instance keeps these fields, the adapter and the task data across
		// configuration changes; onCreateView rebuilds only the views.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		state = new StateList(new LoginDataState(this) {
			@Override
			public void onReady(LoginTaskData loginTaskData) {
				// Nothing is stored for login; control goes straight back to the StateList.
				state.compute();
			}

			@Override
			protected boolean onBack() {
				// When the login state does not handle back itself, the user returns to the
				// accounts screen, and the event counts as consumed either way.
				if (!super.onBack()) {
					backToAccounts();
				}
				return true;
			}
		}, new VersionHistoryState(this) {
			@Override
			public void onReady(VersionHistoryTaskData taskData) {
				versionHistoryTaskData = taskData;
				FolderNavigationBar.NavBarFolderInfo currentFolder = new FolderNavigationBar.NavBarFolderInfo(
						getResources().getString(R.string.version_history),
						VERSION_HISTORY_TAG);
				// Appends a "version history" entry after the document's parents, so the
				// navigation click handler can read the element at size minus 2 as the entry just
				// before it.
				versionHistoryTaskData.parents.add(currentFolder);
				Log.d(TAG, "VersionHistoryState.onReady: versionHistoryTaskData = "
								+ versionHistoryTaskData);
				listAdapter.reload(versionHistoryTaskData.versions);

				updateNavigationBar();

				updatePreviewContent();

				state.compute();
			}

			@Override
			protected boolean onBack() {
				if (viewMode == ViewMode.PREVIEW) {
					disableWebView();
				}
				// Calls BaseFragment's onBackPressed directly, skipping this class's override,
				// which would otherwise only switch the preview back to the list.
				return VersionHistoryFragment.super.onBackPressed();
			}

		}, new DocumentDataState(this) {

			@Override
			public void onReady(DocumentTaskData dataTask) {
				documentTaskData = dataTask;
				Log.d(TAG, "DocumentDataState.onReady: documentTaskData = "
						+ documentTaskData);
				updatePreviewContent();

				state.compute();
			}

			@Override
			protected void onError(Throwable error) {
				Log.e(TAG, "DocumentDataState.onError: " + error);
				// Clearing the data before updatePreviewContent makes the preview fall back to the
				// default view for the selected version.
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
		});

		Bundle args = getArguments();
		// A missing or null mode defaults to LIST.
		viewMode = MoreObjects.firstNonNull(
				(ViewMode) args.getSerializable(EXTRA_VIEW_MODE),
				ViewMode.LIST);
		absListHidden = args.getBoolean(EXTRA_ABS_LIST_HIDDEN);

		state.onCreate(args);
		// Starts empty; VersionHistoryState.onReady fills it with reload. The callback field is
		// already set because field initializers run before onCreate.
		listAdapter = new VersionHistoryAdapter(getActivity(),
				new ArrayList<Document>(), showVersionInfoCallback);
		folderNavigationBar = new FolderNavigationBar(this,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The navigation bar stores each entry's tag on its view; the accounts
						// entry carries a null tag.
						String tag = (String) v.getTag();

						if (Objects.equal(NAVIGATION_BAR_TAG_ACCOUNTS, tag)) {
							// "Accounts" part of navigation bar
							if (viewMode == ViewMode.PREVIEW) {
								disableWebView();
							}
							// Leaving the preview first stops the WebView before the screen
							// changes.
							backToAccounts();
						} else if (getArguments()
								.getString(VersionHistoryState.KEY_DOCUMENT_ID)
								.equals(tag) || VERSION_HISTORY_TAG.equals(tag)) {
							// the document itself or the version history entry: nothing to do
							return;
						} else {
							if (viewMode == ViewMode.PREVIEW) {
								disableWebView();
							}

							List<FolderNavigationBar.NavBarFolderInfo> parents = versionHistoryTaskData.parents;
							// For a folder other than the entry just before "version history", the
							// first FilesFragment found in the fragment manager is told to load
							// that folder before the back press below reveals it. For that entry
							// itself, the back press alone is enough.
							if (false == (tag.equals(parents.get(parents.size() - 2).id))) {
								List<Fragment> listFragments = getFragmentManager()
										.getFragments();
								for (Fragment fragment : listFragments) {
									if (fragment instanceof FilesFragment) {
										FilesFragment filesFragment = (FilesFragment) fragment;
										filesFragment.readFolderFromOutside(tag);
										break;
									}
								}
							}
							// Pops this fragment in both cases, through BaseFragment's back
							// handling rather than this class's preview handling.
							VersionHistoryFragment.super.onBackPressed();
						}
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Reuses the files layout, so the container ids below are shared with the folder listing
		// screen.
		View view = inflater.inflate(R.layout.fragment_files, container, false);

		absListContainer = (ViewGroup) view
				.findViewById(R.id.abs_list_container);
		previewContainer = (ViewGroup) view
				.findViewById(R.id.preview_container);
		defaultPreviewContainer = (ViewGroup) previewContainer
				.findViewById(R.id.default_preview);
		webViewPreviewContainer = (ViewGroup) previewContainer
				.findViewById(R.id.web_view_preview);
		hideAbsListBtn = (ImageButton) previewContainer
				.findViewById(R.id.hide_abs_list_btn);
		unhideAbsListBtn = (ImageButton) previewContainer
				.findViewById(R.id.unhide_abs_list_btn);
		hideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);
		unhideAbsListBtn.setOnClickListener(hideUnhideAbsListBtnListener);

		// Rebuilds the list for the retained mode, because after a configuration change the
		// previous list view belonged to the destroyed layout.
		switchViewModeTo(viewMode);

		updatePreviewContent();

		// Lets the states continue now that the views they update exist.
		state.compute();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		folderNavigationBar.onViewCreated();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		folderNavigationBar.onViewCreated();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		// The navigation path can change while paused, so it is reapplied on every resume.
		updateNavigationBar();

		state.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		state.onPause();

		folderNavigationBar.applyNormalMode();
	}

	@Override
	public Bundle persistState() {
		// Stores the list and preview layout alongside the states' data, under the keys that
		// onCreate reads back.
		Bundle bundle = super.persistState();
		bundle.putBoolean(EXTRA_ABS_LIST_HIDDEN, absListHidden);
		bundle.putSerializable(EXTRA_VIEW_MODE, viewMode);
		bundle.putInt(FIRST_VISIBLE_POSITION, firstVisiblePosition);
		bundle.putInt(LIST_OFFSET, offset);

		bundle = state.onSaveInstanceState(bundle);

		return bundle;
	}

	@Override
	public boolean onBackPressed() {
		// In preview mode, back returns to the list and drops the document state instead of
		// leaving the screen.
		if (viewMode == ViewMode.PREVIEW) {
			disableWebView();
			switchViewModeTo(ViewMode.LIST);
			resetDocumentDataState();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onDrawerOpened() {
		super.onDrawerOpened();
		updateNavigationBar();
	}

	@Override
	public void onDrawerClosed() {
		super.onDrawerClosed();
		updateNavigationBar();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.version_history, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// download_latest_version needs only a closed drawer, a login and a loaded history; the
		// items acting on the previewed version also need preview mode and a local copy of its
		// content.
		boolean drawerClosed = isDrawerClosed();
		boolean isLoginValid = DocuShareApp.get(getActivity()).loginTaskData != null;
		boolean previewMode = viewMode == ViewMode.PREVIEW;
		boolean hasLocalContent = documentTaskData != null
				&& documentTaskData.localContentPath != null;
		boolean hasValidLocalContent = drawerClosed && previewMode
				&& hasLocalContent;
		boolean hasDownloadForOfflineElements = hasValidLocalContent;
		boolean hasContentStreamAvailable = false;
		// Only reached when documentTaskData is non-null, because hasValidLocalContent checks it
		// first.
		if (hasDownloadForOfflineElements) {
			hasContentStreamAvailable = documentTaskData.document
					.getAllowableActions().getAllowableActions()
					.contains(Action.CAN_GET_CONTENT_STREAM);
		}
		prepareMenuItem(menu, R.id.download_latest_version, drawerClosed
				&& isLoginValid && versionHistoryTaskData != null);

		prepareMenuItem(menu, R.id.download_for_offline,
				hasDownloadForOfflineElements);
		prepareMenuItem(menu, R.id.open_in, hasValidLocalContent);
		prepareMenuItem(menu, R.id.print, hasValidLocalContent);
		prepareMenuItem(menu, R.id.send, hasValidLocalContent);
		// This second call runs last, so the offline item's final state follows the
		// CAN_GET_CONTENT_STREAM check.
		prepareMenuItem(menu, R.id.download_for_offline,
				hasContentStreamAvailable);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Downloads the version currently previewed; the item is only enabled while
		// documentTaskData is present.
		case R.id.download_for_offline:
			DownloadService.downloadForOffline(getActivity(), downloadsDao,
					documentTaskData.document, accountId);
			break;
		case R.id.download_latest_version:
			TrackersFollowAnalytics
					.sendEventForFlow(getActivity(),
							R.string.ga_action_download_latest_version, null);
			// Treats the first entry of the loaded versions as the latest one.
			DownloadService.downloadForOffline(getActivity(), downloadsDao,
					versionHistoryTaskData.versions.get(0), accountId);
			break;
		case R.id.open_in:
			Intents.createOpenInChooser(getActivity(),
					DocumentProvider.getUri(documentTaskData.localContentPath),
					documentTaskData.mimeType, toastShort);
			break;
		case R.id.print: {
			TrackersFollowAnalytics.sendEventForFlow(getActivity(),
					R.string.ga_action_docushare_print, documentTaskData.document
							.getContentStreamMimeType());
			// Availability is looked up per account; ENABLED and UNCHECKED both go ahead with the
			// print task, and any other state shows the print error dialog.
			DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability printState = DocuShareApp.dSPrintSendAvailabilityMap
					.get(accountId).getPrintState();
			if (printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED
					|| printState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
				Document doc = documentTaskData.document;
				// Prints a single document: the list holds only the previewed version's id.
				final DSPrintTaskData data = new DSPrintTaskData(
						Lists.newArrayList(doc.getId()));
				TaskFragments.addFragment(this.getFragmentManager(), this,
						DSPrintTaskFragment.create(data, accountId));
			} else {
				SimpleErrorDialogFragment.show(this, -1,
						R.string.print_error_dialog_title,
						API2ErrorType.PRINT_ERROR_404);
			}
			break;
		}
		case R.id.send: {
			Document doc = documentTaskData.document;
			// Bundles everything the send paths need, including the local content path and mime
			// type, into one item.
			final SendDocumentItem sendItem = new SendDocumentItem(
					doc.getId(), doc.getName(),
					doc.getContentStreamFileName(),
					documentTaskData.localContentPath,
					documentTaskData.mimeType);

			Bundle args = new Bundle();
			// The chooser hands this bundle back to onSendTypeChosen, which reads the list from
			// the same key.
			args.putSerializable(KEY_SEND_ITEMS, Lists.newArrayList(sendItem));

			int titleRes = R.string.email_send;
			ChooseSendTypeFragment.show(getFragmentManager(), titleRes, args);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDateFormatSettingChanged() {
		listAdapter.notifyDataSetChanged();
	}

	private void resetDocumentDataState() {
		// Replaces the document state's arguments with a blank document id and both flags false;
		// this runs when back leaves the preview.
		final Bundle state = DocumentDataState.put(new Bundle(), accountId, "",
				false, false);
		this.state.change(state);
	}

	private void updateNavigationBar() {
		// Before the history loads, an empty path is shown instead of the parents.
		folderNavigationBar
				.apply(versionHistoryTaskData == null ? ImmutableList.<FolderNavigationBar.NavBarFolderInfo> of()
						: versionHistoryTaskData.parents);
	}

	private void disableWebView() {
		WebViews.disableWebView(webViewPreviewContainer);
	}

	private void switchViewModeTo(ViewMode mode) {
		// Clears the highlighted version only when actually leaving PREVIEW; calls with the
		// current mode keep it.
		if (mode != viewMode && viewMode == ViewMode.PREVIEW) {
			listAdapter.setSelected(null);
		}
		viewMode = mode;

		// A new list view is inflated on every switch. The old one is detached from the adapter
		// and listener first, so only the new list stays bound to the shared adapter.
		absListContainer.removeAllViews();
		if (absListView != null) {
			absListView.setAdapter(null);
			absListView.setOnItemClickListener(null);
		}
		absListView = ((AbsListView) getActivity().getLayoutInflater()
				.inflate(R.layout.version_history_list, null));
		absListView.setAdapter(listAdapter);
		absListContainer.addView(absListView);
		absListContainer.setVisibility(View.VISIBLE);

		// Only preview mode restores the saved scroll position; list mode starts from the top of a
		// fresh list.
		if (viewMode == ViewMode.PREVIEW) {
			((ListView) absListView).setSelectionFromTop(firstVisiblePosition,
					offset);
		}

		absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saves the scroll position before the layout changes. For example, if row 4 is
				// first visible and scrolled 20 px out of view, this stores 4 and -20.
				firstVisiblePosition = absListView.getFirstVisiblePosition();
				View v = absListView.getChildAt(0);
				offset = (v == null) ? 0 : v.getTop();

				Document doc = listAdapter.getItem(position);

				// A new document request is made only if nothing is loaded, loading was cancelled
				// or another version was clicked; tapping the version already shown does nothing.
				if (documentTaskData == null
						|| documentTaskData.contentLoadingCanceled
						|| !documentTaskData.cmisDocumentId.equals(doc.getId())) {
					documentTaskData = null;
					listAdapter.setSelected(doc);
					// Switching to PREVIEW also rebuilds the list and calls updatePreviewContent,
					// so the else branch only needs the refresh.
					if (viewMode != ViewMode.PREVIEW) {
						// prepare view & let the task run with callback if
						// completed
						switchViewModeTo(ViewMode.PREVIEW);
					} else {
						// re-init view
						updatePreviewContent();
					}
					Log.d(TAG, "onItemClick: requesting new DocumentTask..");
					// Requests the clicked version's details through the document state; the
					// result arrives in DocumentDataState.onReady or onError.
					final Bundle state = DocumentDataState.put(new Bundle(),
							accountId, doc.getId(), false, true);
					VersionHistoryFragment.this.state.change(state);
				}
			}
		});

		previewContainer.setVisibility(viewMode == ViewMode.PREVIEW ? View.VISIBLE
				: View.GONE);

		updatePreviewContent();
	}

	private void updatePreviewContent() {
		// Preview views are touched only in PREVIEW mode; the list visibility and menu refresh
		// below run in every mode.
		if (viewMode == ViewMode.PREVIEW) {
			if (documentTaskData != null) {
				listAdapter.setSelected(documentTaskData.document);
				((ListView) absListView).setSelectionFromTop(
						firstVisiblePosition, offset);

				((TextView) previewContainer.findViewById(R.id.text))
						.setText(documentTaskData.document.getName());

				// hide/show options to match
				// document details
				getActivity().invalidateOptionsMenu();

				// The WebView is used only when loading was not cancelled and a preview file
				// exists; otherwise the default preview with the document name is shown.
				if (!documentTaskData.contentLoadingCanceled
						&& documentTaskData.previewData != null
						&& documentTaskData.previewData.filePath != null) {

					defaultPreviewContainer.setVisibility(View.GONE);
					WebView wv = (WebView) webViewPreviewContainer
							.findViewById(R.id.web_view);
					webViewPreviewContainer.setVisibility(View.VISIBLE);

					// Wide viewport and overview mode are enabled for supported images and
					// disabled for everything else, so the settings left over from the previous
					// document never carry over.
					WebSettings ws = wv.getSettings();
					ws.setDisplayZoomControls(false);
					ws.setBuiltInZoomControls(true);
					ws.setAllowFileAccess(true);
					if (MimeTypeHelper
							.isSupportedImage(documentTaskData.mimeType)) {
						ws.setUseWideViewPort(true);
						ws.setLoadWithOverviewMode(true);
					} else {
						ws.setUseWideViewPort(false);
						ws.setLoadWithOverviewMode(false);
					}

					// An HTML rendition gets a client built from the stored account and the
					// preview data; other previews clear any client set for an earlier document.
					if (documentTaskData.previewData.htmlRendition != null) {
						AccountDao accountDao = new AccountDao(getActivity());
						Account account = accountDao.get(accountId);
						wv.setWebViewClient(new API2WebViewClient(account,
								documentTaskData.previewData));
					} else {
						wv.setWebViewClient(null);
					}

					TrackersFollowAnalytics.sendEventForFlow(getActivity(),
							R.string.ga_action_document_preview,
							documentTaskData.mimeType);
					// Clears the previous content before loading the new file into the same
					// WebView.
					WebViews.clearWebViewAndMakeVisible(wv);
					WebViews.loadIntoWebView(wv,
							documentTaskData.previewData.filePath);
				} else {
					webViewPreviewContainer.setVisibility(View.GONE);
					showDefaultPreview();
				}
			} else {
				// no document details yet: refresh the options
				getActivity().invalidateOptionsMenu();

				// With no details loaded, the WebView is stopped and the default preview shows the
				// selected version, if there is one.
				disableWebView();
				showDefaultPreview();
			}
		}

		handleAbsListVisibility();

		// Refreshes the menu in every mode, since its items depend on viewMode and
		// documentTaskData.
		getActivity().invalidateOptionsMenu();
	}

	private void handleAbsListVisibility() {
		// The list stays visible unless one of the rules below hides it.
		boolean absListVisible = true;
		if (DocumentPreview.isLayoutAtLeastLarge(this)) {
			// On large layouts, returning to list mode clears the hidden flag, so the next preview
			// starts with the list shown.
			if (viewMode != ViewMode.PREVIEW) {
				absListHidden = false;
			} else {
				boolean landscape = DocumentPreview.isOrientationLandscape(this);
				if (landscape && documentTaskData != null) {
					// The buttons toggle, with only one shown at a time: for example, a large
					// landscape screen with the list hidden shows only unhide.
					hideAbsListBtn.setVisibility(absListHidden ? View.GONE
							: View.VISIBLE);
					unhideAbsListBtn
							.setVisibility(absListHidden ? View.VISIBLE : View.GONE);
				} else {
					hideAbsListBtn.setVisibility(View.GONE);
					unhideAbsListBtn.setVisibility(View.GONE);
				}

				// While the default preview is visible, neither button is offered.
				if (defaultPreviewContainer.getVisibility() == View.VISIBLE) {
					hideAbsListBtn.setVisibility(View.GONE);
					unhideAbsListBtn.setVisibility(View.GONE);
				}

				// On large layouts the list sits beside the preview only in landscape and only
				// when not hidden; in portrait it is always hidden.
				absListVisible = !absListHidden && landscape;
			}
		} else {
			// On smaller layouts the preview takes the whole screen, so the list shows only in
			// LIST mode.
			absListVisible = viewMode != ViewMode.PREVIEW;
		}
		FindView.visibility(absListContainer, absListVisible);
	}

	private void showDefaultPreview() {
		// Before the details load, the adapter's selected version supplies the name and the
		// open-in button is hidden; with nothing selected the container is hidden.
		if (documentTaskData == null) {
			Document doc = listAdapter.getSelectedVersion();
			if (doc != null) {
				defaultPreviewContainer.setVisibility(View.VISIBLE);
				((Button) defaultPreviewContainer
						.findViewById(R.id.open_in_button))
						.setVisibility(View.GONE);
				((TextView) defaultPreviewContainer
						.findViewById(R.id.document_name)).setText(doc
						.getName());
			} else {
				defaultPreviewContainer.setVisibility(View.GONE);
			}

		} else {
			defaultPreviewContainer.setVisibility(View.VISIBLE);
			Button openInBtn = (Button) defaultPreviewContainer
					.findViewById(R.id.open_in_button);
			// After a cancelled load there is no local copy to open, so the button is hidden.
			if (documentTaskData.contentLoadingCanceled) {
				openInBtn.setVisibility(View.GONE);
			} else {
				openInBtn.setVisibility(View.VISIBLE);
				// Captured now, so the button opens the file that was loaded when the preview was
				// built.
				final String filePath = documentTaskData.localContentPath;
				final String mimeType = documentTaskData.mimeType;
				openInBtn.setOnClickListener(new ClickListener() {
					@Override
					protected void click(View view) {
						Intents.createOpenInChooser(getActivity(),
								DocumentProvider.getUri(filePath), mimeType,
								toastShort);
					}
				});
			}
			((TextView) defaultPreviewContainer
					.findViewById(R.id.document_name))
					.setText(documentTaskData.document.getName());
		}
	}

	private final View.OnClickListener hideUnhideAbsListBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// True when the hide button was pressed and false for the unhide button; the menu
			// refresh then follows the new layout.
			absListHidden = hideAbsListBtn == view;
			handleAbsListVisibility();
			getActivity().invalidateOptionsMenu();
		}
	};

	// ---------------------------
	//
	// IMPLEMENTATION OF
	// CALLBACKS AND HELPER METHODS
	//
	// ---------------------------

	@Override
	public String getBackStackTag() {
		return TAG;
	}

	// ----------------- Implementation of
	// ChooseSendTypeFragment.ChooseSendTypeListener

	@Override
	public void onSendTypeChosen(ChooseSendTypeFragment.SendType selectedType, Bundle args) {
		// Reads back the list that the send menu action stored under KEY_SEND_ITEMS.
		ArrayList<SendDocumentItem> items = (ArrayList<SendDocumentItem>) args
				.getSerializable(KEY_SEND_ITEMS);

		switch (selectedType) {
		case DOCUSHARE:
			TrackersFollowAnalytics
					.sendEventForFlow(getActivity(),
							R.string.ga_action_docushare_email, null);
			// As with printing, ENABLED and UNCHECKED both allow the e-mail dialog, and any other
			// state shows the e-mail error dialog.
			DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability emailState = DocuShareApp.dSPrintSendAvailabilityMap
					.get(accountId).getEmailState();
			if (emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.ENABLED
					|| emailState == DSPrintEmailAvailabilityItem.DSPrintEmailFeatureAvailability.UNCHECKED) {
				AccountDao accountDao = new AccountDao(getActivity());
				Account account = accountDao.get(accountId);
				// The stored account's username is passed to the e-mail dialog as the sender.
				String sender = account.username;
				DSEmailDialogFragment.createAndShow(getChildFragmentManager(),
						items, sender);
			} else {
				SimpleErrorDialogFragment.show(this, -1,
						R.string.email_error_dialog_title,
						API2ErrorType.EMAIL_ERROR_404);
			}
			break;
		case OTHER:
			// The system share chooser gets only the first item; the send action puts exactly one
			// item in the list.
			SendDocumentItem item = items.get(0);
			Intents.createSendChooser(getActivity(),
					DocumentProvider.getUri(item.localContentPath),
					item.mimeType, toastShort);
			break;
		}
	}

	// ----------------- Implementation of DSEmailDialogFragment.DSEmailDialogListener

	@Override
	public void onDSEmailDialogOk(final DSEmailTaskData data) {
		// The e-mail dialog's result starts a task fragment, which reports back through
		// onDSEmailTaskFinished.
		TaskFragments.addFragment(this.getFragmentManager(), this,
				DSEmailTaskFragment.create(data, accountId));
	}

	private DSEmailTaskFragment findDSEmailFragment() {
		return TaskFragments.findByTag(
				this.getFragmentManager(), DSEmailTaskFragment.TAG);
	}

	// ----------------- Implementation of onDSEmailTaskFinished

	@Override
	public void onDSEmailTaskFinished(Result<DSEmailTaskData> result) {
		// The finished task fragment is removed before the outcome is reported, whether it
		// succeeded or failed.
		TaskFragments.removeFragment(this.getFragmentManager(),
				findDSEmailFragment());
		if (result.success) {
			toastShort.setText(R.string.email_success);
			toastShort.show();
		} else {
			// Failures are converted to an error type for the dialog; the print path makes the
			// same call with false instead of true.
			SimpleErrorDialogFragment.show(this, -1,
					R.string.email_error_dialog_title,
					ErrorHelper.convertAPI2Error(result.error, true).errorType);
		}
	}

	private DSPrintTaskFragment findDSPrintFragment() {
		return TaskFragments.findByTag(
				this.getFragmentManager(), DSPrintTaskFragment.TAG);
	}

	@Override
	public void onDSPrintTaskFinished(Result<DSPrintTaskData> result) {
		// Mirrors the e-mail path: remove the task fragment, then show a toast on success or an
		// error dialog on failure.
		TaskFragments.removeFragment(getFragmentManager(),
				findDSPrintFragment());

		if (result.success) {
			toastShort.setText(R.string.print_success);
			toastShort.show();
		} else {
			SimpleErrorDialogFragment
					.show(this, -1, R.string.print_error_dialog_title,
							ErrorHelper.convertAPI2Error(result.error, false).errorType);
		}
	}

	@Override
	public void onSimpleErrorDialogDismissed(int flowId, Bundle data) {
		// Only logs; dismissing an error dialog changes no state here.
		Log.d(TAG, "onSimpleErrorDialogDismissed: flowId = " + flowId
				+ ", data = " + data);
	}

	/**
	 * Assigned during construction, so it already exists when onCreate passes it to the adapter;
	 * the adapter calls it to show one version's properties in a child dialog.
	 */
	private final VersionHistoryAdapter.ShowVersionInfoCallback showVersionInfoCallback = new VersionHistoryAdapter.ShowVersionInfoCallback() {
		@Override
		public void showInfo(Document version) {
			TrackersFollowAnalytics.sendEventDocuments(getActivity(),
					R.string.ga_action_view_version_properties);
			ShowVersionInfoDialogFragment.createAndShow(
					VersionHistoryFragment.this.getChildFragmentManager(),
					version);
		}
	};

}
