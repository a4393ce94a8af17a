/*
 * Fragment listing downloads still in progress, followed by downloaded documents sorted in reverse
 * natural order. Data comes synchronously from the DAOs in loadData. While the fragment is
 * resumed, a local receiver updates progress rows in place. When a download finishes, the receiver
 * swaps its row for the document and rebuilds the ordering. The cancel and retry callbacks given
 * to the adapter write to the same DAOs and to DownloadService.
 */
package com.cymelia.docushare.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.fragment.base.ViewModeDocumentFragment;
import com.cymelia.docushare.android.fragment.view.adapter.AvailableOfflineListAdapter;
import com.cymelia.docushare.android.fragment.view.item.OfflineItemModel;
import com.cymelia.docushare.android.helpers.PairCollection;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.CancelledDownloadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.base.BaseDocumentDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

public class AvailableOfflineFragment extends ViewModeDocumentFragment<OfflineItemModel, DownloadedDocument, AvailableOfflineListAdapter>
{
    /**
     * Wrap beans into list rows; loadData applies them lazily through Iterables.transform.
     */
    private final static Function<Download, OfflineItemModel> FUNCTION_DOWNLOAD_TO_LIST_ITEM = new Function<Download, OfflineItemModel>()
    {
        @Override
        public OfflineItemModel apply(Download d)
        {
            return new OfflineItemModel(d);
        }
    };
    private final static Function<DownloadedDocument, OfflineItemModel> FUNCTION_DOWNLOADED_DOC_LIST_ITEM = new Function<DownloadedDocument, OfflineItemModel>()
    {
        @Override
        public OfflineItemModel apply(DownloadedDocument d)
        {
            return new OfflineItemModel(d);
        }
    };
    /**
     * Assigned in onCreate; downloadsPredicate reads cancelledDownloadDao, so applying it earlier
     * would throw NullPointerException.
     */
    private DownloadDao downloadDao;
    private CancelledDownloadDao cancelledDownloadDao;
    private static final String TAG = "AvailableOfflineFragment";
    /**
     * Handles DownloadService.ACTION_DOWNLOAD_PROGRESS broadcasts, registered only from onResume
     * to onPause.
     */
    private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver()
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while the fragment is not resumed or is being removed.
            if (!AvailableOfflineFragment.this.isResumed() || AvailableOfflineFragment.this.isRemoving())
            {
                return;
            }

            // A missing "id" extra yields 0.
            int id = intent.getIntExtra("id", 0);

            // This list is edited in place by the DONE branch before the data is reapplied.
            List<OfflineItemModel> itemsList = adapter.getList();

            // Trying to find item in adapter we are going to update
            int positionToUpdate = -1;
            OfflineItemModel itemToUpdate = null;

            int len = itemsList.size();
            // Linear scan for the first in-progress row whose download id matches.
            for (int i = 0; i < len; i++)
            {
                itemToUpdate = itemsList.get(i);
                // The type test comes first: only in-progress entries have a download in item1.
                if (itemToUpdate.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS && itemToUpdate.item1.id == id)
                {
                    positionToUpdate = i;
                    break;
                }
            }

            if (positionToUpdate == -1)
            {
                // Item isn't found. It might not have been added to the adapter yet
                return;
            }

            Download download = (Download) intent.getSerializableExtra("download");
            // The "download" extra is dereferenced directly, so each progress broadcast must carry
            // it.
            switch (download.progressState.status)
            {
                case DONE:
                    // Replace the in-progress item with the downloaded document
                    DownloadedDocument downDoc = (DownloadedDocument) intent.getSerializableExtra("downloaded_document");
                    // Replaced in place first, so that the loop below sorts the new document into
                    // the downloaded group.
                    itemsList.set(positionToUpdate, new OfflineItemModel(downDoc));

                    // Rebuild the data: downloads in progress first, then downloaded documents in reverse order
                    int sizeHint = itemsList.size() / 2 + 1;
                    List<OfflineItemModel> inProgress = new ArrayList<OfflineItemModel>(sizeHint);
                    List<OfflineItemModel> downloaded = new ArrayList<OfflineItemModel>(sizeHint);
                    List<DownloadedDocument> downDocs = new ArrayList<DownloadedDocument>(sizeHint);
                    len = itemsList.size();
                    for (int i = 0; i < len; i++)
                    {
                        OfflineItemModel viewItem = itemsList.get(i);
                        if (viewItem.type == OfflineItemModel.Type.DOWNLOAD_IN_PROGRESS)
                        {
                            inProgress.add(viewItem);
                        }
                        else
                        {
                            downloaded.add(viewItem);
                            // These documents keep the order in which they appear here; only the
                            // view rows are re-sorted below.
                            downDocs.add(viewItem.item2);
                        }
                    }

                    // Mirrors loadData's layout: in-progress rows keep their order, and downloaded
                    // rows are sorted by the model's natural order, reversed.
                    PairCollection<OfflineItemModel, DownloadedDocument> loadedData = new PairCollection<OfflineItemModel, DownloadedDocument>(
                            Lists.newArrayList(Iterables.concat(inProgress, Ordering.<OfflineItemModel>natural().reverse().immutableSortedCopy(downloaded))),
                            downDocs);

                    applyLoadedData(loadedData);
                    break;

                default:
                    // Only the in-memory download object in the adapter is updated
                    itemToUpdate.item1.properties = download.properties;
                    itemToUpdate.item1.progressState = download.progressState;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Both callbacks are passed to the adapter; each logs, sends an analytics event, then acts on
     * the download.
     */
    private final CancelDownloadCallback cancelDownloadCallback = new CancelDownloadCallback()
    {
        @Override
        public void onCancelDownload(Download download)
        {
            Log.d(TAG, "onCancelDownload: " + download);
            TrackersFollowAnalytics.sendEventGeneral(getActivity(), R.string.ga_action_cancel_download);
            cancelDownload(download);
        }
    };
    private final RetryDownloadCallback retryDownloadCallback = new RetryDownloadCallback()
    {
        @Override
        public void onRetryDownload(Download download)
        {
            Log.d(TAG, "onRetryDownload: " + download);
            TrackersFollowAnalytics.sendEventGeneral(getActivity(), R.string.ga_action_retry_download);
            retryDownload(download);
        }
    };
    /**
     * Keeps only unfinished downloads that are not recorded as cancelled, so a download cancelled
     * through cancelDownload does not reappear on reload.
     */
    private final Predicate<Download> downloadsPredicate = new Predicate<Download>()
    {
        @Override
        public boolean apply(Download download)
        {
            return download.progressState.status != DownloadService.ProgressState.Status.DONE
                    && cancelledDownloadDao.get(download.id) == null;
        }
    };

    /**
     * @return a new instance of this fragment
     */
    public static AvailableOfflineFragment create()
    {
        return new AvailableOfflineFragment();
    }

    public AvailableOfflineFragment()
    {
        // Passes the title, the single and plural delete confirmation strings, the analytics
        // category and the provider helper.
        super(R.string.available_offline_fragment_title,
              R.string.delete_downloaded_document_confirmation_message,
              R.plurals.delete_downloaded_documents_confirmation_message,
              R.string.ga_category_available_offline, DownloadedDocumentProvider.HELPER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        downloadDao = new DownloadDao(getActivity());
        cancelledDownloadDao = new CancelledDownloadDao(getActivity());
    }

    @Override
    protected void onViewItemClicked(OfflineItemModel item)
    {
        // Clicks on in-progress rows are ignored.
        if (item.type == OfflineItemModel.Type.DOWNLOADED)
        {
            onDocumentClicked(item.item2);
        }
    }

    @Override
    protected BaseDocumentDao<DownloadedDocument> createDocumentDao()
    {
        return new DownloadedDocumentsDao(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Unregistered in onPause, so progress updates reach the list only while it is visible.
        registerLocalReceiver(downloadProgressReceiver, new IntentFilter(DownloadService.ACTION_DOWNLOAD_PROGRESS));
    }

    @Override
    protected AvailableOfflineListAdapter createAdapter()
    {
        // Starts empty; rows arrive when the loaded data is applied.
        return new AvailableOfflineListAdapter(getActivity(),
                                               Lists.newArrayList(),
                                               viewMode,
                                               cancelDownloadCallback,
                                               retryDownloadCallback);
    }

    @Override
    protected DownloadedDocument getDocumentInPosition(int position)
    {
        // Reads item2 of the adapter row, from the same list that mixes in-progress and downloaded
        // rows.
        return adapter.getItem(position).item2;
    }

    @Override
    protected OfflineItemModel createViewItemMopel(DownloadedDocument d)
    {
        return new OfflineItemModel(d);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterLocalReceiver(downloadProgressReceiver);
    }

    @Override
    protected boolean isAsycnDataLoading()
    {
        return false;
    }

    @Override
    protected PairCollection<OfflineItemModel, DownloadedDocument> loadData()
    {
        // For example, three stored downloads, one DONE and one cancelled, give a single progress
        // row above all the documents. The pair's second list is downloadedDocumentsSorted, in the
        // same order as the document rows.
        ImmutableList<DownloadedDocument> downloadedDocumentsSorted =
                Ordering.<DownloadedDocument> natural().reverse()
                                             .immutableSortedCopy(documentDao.filteredValues());
        // filter and transform are lazy views; the predicate and the DAO lookups run only when
        // Lists.newArrayList copies them below.
        Iterable<OfflineItemModel> downloads =
                Iterables.transform(Iterables.filter(downloadDao.asList(), downloadsPredicate), FUNCTION_DOWNLOAD_TO_LIST_ITEM);
        Iterable<OfflineItemModel> documents =
                Iterables.transform(downloadedDocumentsSorted, FUNCTION_DOWNLOADED_DOC_LIST_ITEM);

        return new PairCollection<OfflineItemModel, DownloadedDocument>(Lists.newArrayList(Iterables.concat(downloads,
                                                                                            documents)),
                                                                        downloadedDocumentsSorted);
    }

    @Override
    public String getBackStackTag()
    {
        return TAG;
    }

    private void retryDownload(Download download)
    {
        // Progress is reset before the restart, so the redraw shows a fresh state rather than the
        // failed one.
        download.resetProgressState();
        DownloadService.downloadForOffline(getActivity(), downloadDao, download);
        adapter.notifyDataSetChanged();
    }

    private void cancelDownload(Download download)
    {
        // The download is recorded as cancelled first, so downloadsPredicate excludes it from any
        // reload.
        cancelledDownloadDao.put(download);
        Intent intent = new Intent(DownloadService.ACTION_CANCEL_DOWNLOAD);
        intent.putExtra("id", download.id);
        // sendBroadcastSync runs the receivers before returning, so any handler has already set
        // KEY_CANCEL_DOWNLOAD_HANDLED on this intent when it is read below.
        getLocalBroadcastManager().sendBroadcastSync(intent);

        if (!intent.getBooleanExtra(DownloadService.KEY_CANCEL_DOWNLOAD_HANDLED, false))
        {
            // No receiver claimed the cancel, so the download's files are deleted here instead.
            DownloadService.removeDownloadFiles(getActivity(), download);
        }

        // The row is removed straight from the adapter, without reloading.
        adapter.removeItemForDownload(download);
    }

    /**
     * Implemented by cancelDownloadCallback and handed to the adapter; retry uses the interface
     * below the same way.
     */
    public interface CancelDownloadCallback
    {
        void onCancelDownload(Download download);
    }

    public interface RetryDownloadCallback
    {
        void onRetryDownload(Download download);
    }
}
