/*
 * Downloads documents from a CMIS repository for offline use inside an Android service. The static
 * downloadForOffline methods save the Download records and start the service with them, and each
 * record becomes a DownloadTask run one at a time on a single-thread executor. A task loads the
 * document through the account's Session and streams its content to a local file. Along the way it
 * publishes ProgressState updates that are saved to the DAO, shown in a per-download notification
 * and sent as a local broadcast, and it then writes an HTML preview for supported types. While the
 * shared tasks list is non-empty the service stays in the foreground with a count notification,
 * and it stops itself when the last task ends.
 */
package com.cymelia.docushare.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.CmisIOHelper;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.NotificationUtil;
import com.cymelia.docushare.android.helpers.TrackersFollowAnalytics;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedOutputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.model.bean.Download;
import com.cymelia.docushare.android.model.bean.DownloadedDocument;
import com.cymelia.docushare.android.model.dao.CancelledDownloadDao;
import com.cymelia.docushare.android.model.dao.DownloadDao;
import com.cymelia.docushare.android.model.dao.document.DownloadedDocumentsDao;
import com.cymelia.docushare.android.provider.DownloadedDocumentProvider;
import com.cymelia.docushare.android.task.base.ResultTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;

/**
 * Shared state for all DownloadTask instances: the tasks list, the DAOs and the notification
 * manager; tasks decides both the foreground count and when the service stops.
 */
public class DownloadService extends BaseService {
    /**
     * Intent extra carrying the ArrayList<Download> that downloadForOffline has already persisted.
     */
    public static final String KEY_DOWNLOADS = "downloads";
    /**
     * Extras of the ACTION_DOWNLOAD_PROGRESS broadcast: the Download with its current state, plus
     * the DownloadedDocument record on success only.
     */
    public static final String KEY_DOWNLOAD = "download";
    public static final String KEY_DOWNLOADED_DOCUMENT = "downloaded_document";

    /**
     * Cancel requests carry the target download id under the "id" extra; the receiver is
     * registered for this action in onCreate.
     */
    public static final String ACTION_CANCEL_DOWNLOAD = DownloadService.class.getName() + ".cancel";
    public static final String ACTION_DOWNLOAD_PROGRESS = DownloadService.class.getName() + ".download_progress";
    /**
     * Written as true into the received cancel intent only when a running task matched its id.
     */
    public static final String KEY_CANCEL_DOWNLOAD_HANDLED = DownloadService.class.getName() + ".cancel_request_handled";

    /**
     * 64 KiB read buffer, allocated once per copy loop.
     */
    private static final int BUF_SIZE = 64 * 1024;

    /**
     * One builder reused for the foreground notification; updateForegroundNotification rewrites
     * its content text with the active count.
     */
    private Notification.Builder foregroundNotificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Holds every task from onPreExecute until handleTaskFinish removes it.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * A single thread, so downloads run strictly one after another and later tasks wait in the
     * executor queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Guards against calling startForeground twice and gates count updates until the foreground
     * notification exists.
     */
    private boolean startedForeground;
    private DownloadDao downloadsDao;
    private CancelledDownloadDao cancelledDownloadsDao;
    private DownloadedDocumentsDao downloadedDocumentsDao;
    private NormalFileSizeFunction fileSizeFunction;

    /**
     * Creates the DAOs, registers the cancel receiver and prepares the foreground notification; on
     * API 26+ the channel is created only when missing, because a notification posted to a
     * nonexistent channel is not shown.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        downloadsDao = new DownloadDao(this);
        cancelledDownloadsDao = new CancelledDownloadDao(this);
        downloadedDocumentsDao = new DownloadedDocumentsDao(this);
        registerLocalReceiver(cancelDownloadReceiver, new IntentFilter(ACTION_CANCEL_DOWNLOAD));

        foregroundNotificationBuilder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("Docushare_ID");
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("Docushare_ID", "Docushare_Channel",
                        NotificationManager.IMPORTANCE_HIGH);
                //Configure the notification channel.
                notificationChannel.setDescription("Docushare_Channel_Desc");
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            foregroundNotificationBuilder.setChannelId("Docushare_ID");
        }
        foregroundNotificationBuilder
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification_drawer_white)
                .setContentText(getString(R.string.app_name));
        foregroundNotificationBuilder.setAutoCancel(true);
        // Priority only matters below API 26; from API 26 on the channel importance governs.
        if (AndroidVersions.isAtLeastJellyBean()) {
            //noinspection deprecation
            foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // Formats byte counts for the "progress / total" text of task notifications.
        fileSizeFunction = new NormalFileSizeFunction(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            // A non-null intent comes from downloadForOffline, whose records were stored before
            // the service started.
            final ArrayList<Download> downloads = (ArrayList<Download>) intent.getSerializableExtra(KEY_DOWNLOADS);
            startDownloadTask(downloads);
        } else {
            // restarted by the system: resume unfinished downloads and drop finished or cancelled ones
            final List<Download> saved = downloadsDao.asList();
            final List<Download> active = Lists.newArrayList();

            Download download;
            for (int i = 0; i < saved.size(); i++) {
                download = saved.get(i);

                // A cancelled marker means a cancel was requested but never finished; the record,
                // the marker and any partial files are all removed.
                if (cancelledDownloadsDao.get(download.id) != null) {
                    cancelledDownloadsDao.del(download.id);
                    downloadsDao.del(download.id);
                    removeDownloadFiles(getApplicationContext(), download);
                } else {
                    // Only PENDING, PREPARING or DOWNLOADING records restart; a record saved as
                    // DOWNLOADING starts again from byte 0, because onPreExecute resets any
                    // non-PENDING state and the output file is opened for overwrite.
                    switch (download.progressState.status) {
                        case PENDING:
                        case PREPARING:
                        case DOWNLOADING:
                            active.add(download);
                            break;
                        case FINISHING:
                        case DONE:
                        case FAILED:
                            downloadsDao.del(download.id);
                            break;
                    }
                }
            }

            startDownloadTask(active);
        }

        // START_STICKY asks the system to recreate the service after a kill, delivering the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(cancelDownloadReceiver);
        // shutdown accepts no new tasks but lets tasks already submitted run.
        executor.shutdown();
    }

    /**
     * Each download gets its own task and the session for its account; a null session is turned
     * into a GENERIC failure in produceResult.
     */
    private void startDownloadTask(final List<Download> downloads) {
        for (Download download : downloads) {
            new DownloadTask(download, getSession(download.accountId)).executeOnExecutor(executor);
        }
    }

    /**
     * Only the first task promotes the service; later tasks just update the count.
     */
    private void startForegroundIfRequired() {
        if (!startedForeground) {
            startedForeground = true;

            final Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
            startForeground(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id, notification);
        }
    }

    /**
     * Takes the count as a parameter so the cancel receiver can pass a figure excluding a task
     * that is still in the list; for example, a count of 2 selects the plural form of
     * documents_count.
     */
    private void updateForegroundNotification(final int count) {
        if (startedForeground) {
            final CharSequence content = getResources().getQuantityString(R.plurals.documents_count, count, count);
            foregroundNotificationBuilder.setContentText(getString(R.string.downloading_for_offline_notification, content));

            final Notification notification = foregroundNotificationBuilder.build();
            notificationManager.notify(NotificationId.DOWNLOAD_SERVICE_FOREGROUND.id, notification);
        }
    }

    /**
     * Leaves the foreground only once no task remains.
     */
    private void stopForegroundIfRequired() {
        if (startedForeground && tasks.isEmpty()) {
            stopForeground(true);
        }
    }

    /**
     * Downloads one document on the shared executor, using progress values of type
     * ProgressStateWrapper and a String result holding the document id; its notification uses
     * download.id as its id.
     */
    private class DownloadTask extends ResultTask<Download, ProgressStateWrapper, String> {
        public final Download download;
        private final Session session;
        private final String tag = DownloadTask.class.getSimpleName();
        private final Notification.Builder notificationBuilder;
        private String downloadChannelId = "id_download";
        private NotificationChannel downloadTaskChannel;

        public DownloadTask(Download download, Session session) {
            // Ongoing, so the user cannot swipe the progress notification away while the task
            // runs.
            this.notificationBuilder = new Notification.Builder(DownloadService.this)
                    .setSmallIcon(R.drawable.ic_download_notification)
                    .setOngoing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance with no sound keeps frequent progress updates quiet;
                // createNotificationChannel for an existing id does not recreate the channel.
                downloadTaskChannel = new NotificationChannel(downloadChannelId, "Upload New Version", NotificationManager.IMPORTANCE_LOW);
                downloadTaskChannel.setSound(null, null);
                downloadTaskChannel.setDescription("Upload New Version of Docushare document");
                notificationManager.createNotificationChannel(downloadTaskChannel);
                notificationBuilder.setChannelId(downloadChannelId);
            }

            notificationBuilder.setAutoCancel(true);
            if (AndroidVersions.isAtLeastJellyBean()) {
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }

            this.download = download;
            this.session = session;
        }

        /**
         * Registers the task and updates the foreground count before any background work starts.
         */
        @Override
        protected void onPreExecute() {
            Log.d(tag, "onPreExecute: " + download.documentId);

            tasks.add(this);
            startForegroundIfRequired();
            updateForegroundNotification(tasks.size());

            // A freshly queued download is PENDING and keeps its state; a null or other state (for
            // example, one resumed after a restart) is reset and broadcast so listeners drop stale
            // progress.
            if (download.progressState == null || download.progressState.status != ProgressState.Status.PENDING) {
                download.resetProgressState();
                sendProgressBroadcast();
            }
        }

        /**
         * Steps: PREPARING, resolve the target file, check the network, fetch the document, check
         * free space, open the output, copy the content, publish FINISHING, build the preview.
         * Cancellation is checked between steps and raised as CancellationException; the result is
         * the document id.
         */
        @SuppressWarnings("ConstantConditions")
        @Override
        protected com.cymelia.docushare.android.task.model.Result<String> produceResult(Download... downloads) throws Exception {
            Log.d(tag, "doInBackground: " + download.documentId);

            if (session == null) {
                throw new DocuShareException(ErrorType.GENERIC, new IllegalArgumentException("session is null"));
            }

            // Indeterminate 0/100 bar while preparing; null properties leave the stored ones
            // unchanged.
            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true, ProgressState.Status.PREPARING, null), null));

            final File downloadFile = generateDowloadFile(getApplicationContext(), download);
            if (isCancelled()) {
                throw new CancellationException();
            }

            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }
            final Document document;

            Log.d(tag, "doInBackground: " + download.documentId + " - getting document..");
            try {
                // The cast sits inside the try, so a non-document object fails through the same
                // error conversion as a session error.
                document = (Document) session.getObject(download.documentId);
            } catch (Exception e) {
                Log.e(tag, "doInBackground: " + download.documentId + ", failed to get document");
                throw ErrorHelper.convertSimpleSessionActionError(e);
            }

            if (isCancelled()) {
                throw new CancellationException();
            }

            final long documentSize = document.getContentStreamLength();
            // Fails before any byte is written when the declared content length would not fit.
            if (ErrorHelper.isNoFreeFileSpace(documentSize)) {
                throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);
            }

            // Receives checkpoints from ProgressHelper and republishes them as DOWNLOADING state
            // with byte counts; reaching documentSize only adds a log line.
            final ProgressHelper.Listener progressHelperListener = new ProgressHelper.Listener() {
                @Override
                public void onProgressCheckPoint(final int percent, final long progress) {
                    if (documentSize == progress) {
                        Log.d(tag, "doInBackground: " + download.documentId + " - done content loading..");
                    }

                    final ProgressState.DataProgress progressState = new ProgressState.DataProgress(documentSize, progress);

                    publishProgress(new ProgressStateWrapper(new ProgressState(100, percent, false, ProgressState.Status.DOWNLOADING, progressState), null));
                }
            };

            // The total is the server-declared length, so percentages are relative to documentSize
            // rather than to bytes actually received.
            final ProgressHelper progressHelper = new ProgressHelper(1, documentSize, progressHelperListener);

            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }
            final OutputStream outputStream;
            try {
                // append=false truncates any partial file from an earlier attempt; onProgress
                // throws CancellationException on the next written chunk after a cancel, which
                // ends the copy.
                outputStream = new ProgressBufferedOutputStream(new FileOutputStream(downloadFile, false)) {
                    @Override
                    protected void onProgress(int byteCount) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        progressHelper.processAdvance(byteCount);
                    }
                };
            } catch (FileNotFoundException e) {
                Log.e(tag, "doInBackground: downloadFile not found = " + downloadFile.getAbsolutePath());
                throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
            }

            Download.Properties properties = new Download.Properties(document, documentSize);

            // First publish with properties from the fetched document, so the notification title
            // uses its current name.
            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true, ProgressState.Status.DOWNLOADING, new ProgressState.DataProgress(documentSize, 0)), properties));
            InputStream inputStream;
            ContentStream contentStream;

            try {
                contentStream = document.getContentStream();
            } catch (Exception e) {
                // The output stream is already open here, so every early exit closes it before
                // throwing.
                IOHelper.safelyClose(outputStream);
                Log.e(tag, "doInBackground: " + download.documentId + ", failed to create ContentStream");
                throw ErrorHelper.convertSimpleSessionActionError(e);
            }

            //double check
            if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
                IOHelper.safelyClose(outputStream);
                throw new DocuShareException(ErrorType.NO_NETWORK);
            }

            if (contentStream == null) {
                IOHelper.safelyClose(outputStream);
                throw new DocuShareException(ErrorType.GENERIC, new IllegalStateException("content stream is null"));
            }
            inputStream = contentStream.getStream();

            try {
                final byte[] buffer = new byte[BUF_SIZE];
                int readBytes;

                // Stops on cancel, on end of stream (read returns -1), or on a zero-length read.
                while (!isCancelled() && (readBytes = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, readBytes);
                }
                outputStream.flush();
            } catch (IOException e) {
                // An IOException may become NO_FREE_FILE_SPACE, judged against documentSize; other
                // exceptions, including a CancellationException from onProgress, go through
                // convertSimpleSessionActionError.
                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSize);
            } catch (Exception e) {
                throw ErrorHelper.convertSimpleSessionActionError(e);
            } finally {
                // After a cancel the input is closed through CmisIOHelper's reflection path, with
                // an asynchronous close as fallback when that returns false; otherwise it is
                // closed directly.
                if (isCancelled()) {
                    if (!CmisIOHelper.closeInputStreamViaReflection(inputStream)) {
                        //lets close it asynchronously
                        IOHelper.safelyCloseAsync(inputStream);
                    }
                } else {
                    IOHelper.safelyClose(inputStream);
                }

                IOHelper.safelyClose(outputStream);
            }

            // Properties are rebuilt with the length of the file on disk, so the saved
            // DownloadedDocument records local bytes rather than the declared size.
            final long localDownloadedFileSize = downloadFile.length();
            properties = new Download.Properties(document, localDownloadedFileSize);

            // Reports full progress (documentSize of documentSize) whatever was actually received.
            publishProgress(new ProgressStateWrapper(new ProgressState(100, 0, true, ProgressState.Status.FINISHING, new ProgressState.DataProgress(documentSize, documentSize)), properties));

            if (isCancelled()) {
                throw new CancellationException();
            }

            // Any earlier preview is deleted first, because handleTaskFinish records a preview
            // path whenever the file exists.
            final File preview = generateDowloadPreviewFile(getApplicationContext(), download);
            if (preview.exists()) {
                preview.delete();
            }

            final String mimeType = document.getContentStreamMimeType();
            // HTML content is copied as its own preview; other supported types are wrapped in
            // generated HTML by createPreviewContent.
            if (MimeTypeHelper.isSupportedForInAppPreview(mimeType)) {
                if (MimeTypeHelper.isHtml(mimeType)) {
                    try {
                        Files.copy(downloadFile, preview);
                    } catch (IOException e) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }

                        throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSize);
                    }
                } else {
                    try {
                        createPreviewContent(downloadFile, preview, mimeType);
                    } catch (IOException e) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }

                        throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, documentSize);
                    } catch (Throwable e) {
                        throw ErrorHelper.convertSimpleSessionActionError(e);
                    }
                }
            }

            return com.cymelia.docushare.android.task.model.Result.success(document.getId());
        }

        /**
         * Each published state is saved, shown and broadcast. Nothing happens after a cancel, so a
         * cancelled download is not saved again and its notification, already cleared by the
         * receiver, is not posted again.
         */
        @Override
        protected void onProgressUpdate(ProgressStateWrapper... values) {
            if (!isCancelled()) {
                ProgressState progressState = values[0].progressState;
                Download.Properties properties = values[0].properties;

                download.progressState = progressState;

                // A null properties value in the wrapper keeps whatever the download already
                // holds.
                if (properties != null) {
                    download.properties = properties;
                }

                downloadsDao.put(download);

                // Using download.id as the notification id lets handleTaskFinish and the cancel
                // receiver clear it by the same id.
                notificationManager.notify(download.id, getNotification());
                sendProgressBroadcast();
            }
        }

        /**
         * Both the cancel and normal completion paths end in handleTaskFinish, which is guarded
         * against running twice for one task.
         */
        @Override
        protected void onCancelled(com.cymelia.docushare.android.task.model.Result<String> stringResult) {
            Log.d(tag, "onCancelled: " + download.documentId);

            super.onCancelled(stringResult);
            handleTaskFinish(stringResult);
        }

        @Override
        protected void onPostExecute(com.cymelia.docushare.android.task.model.Result<String> stringResult) {
            Log.d(tag, "onPostExecute: " + download.documentId);

            handleTaskFinish(stringResult);
        }

        /**
         * Images become HTML pointing at the local file URI; text is read whole, decoded as UTF-8
         * and embedded. Any other type fails with GENERIC, so callers must first check
         * isSupportedForInAppPreview.
         */
        private void createPreviewContent(final File file, final File preview, final String mimeType) throws IOException, DocuShareException {
            if (MimeTypeHelper.isSupportedImage(mimeType)) {
                savePreviewHtml(preview, HtmlHelper.getHtmlForImage(Uri.fromFile(file).toString()));
            } else if (MimeTypeHelper.isSupportedText(mimeType)) {
                savePreviewHtml(preview, HtmlHelper.getHtmlForText(new String(IOHelper.read(file), "UTF-8")));
            } else {
                throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
            }
        }

        /**
         * After a cancel the raw IOException is rethrown so the caller's isCancelled check turns
         * it into CancellationException; otherwise the space check uses the HTML byte length.
         */
        private void savePreviewHtml(File file, String content) throws IOException, DocuShareException {
            final byte[] html = content.getBytes("UTF-8");

            try {
                IOHelper.save(file, html);
            } catch (IOException e) {
                if (isCancelled()) {
                    throw e;
                }

                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, html.length);
            }
        }

        private void sendProgressBroadcast() {
            sendProgressBroadcast(null);
        }

        /**
         * Always carries the id and the Download; the DownloadedDocument extra is added only when
         * one is given, that is on success.
         */
        private void sendProgressBroadcast(final DownloadedDocument downloadedDocument) {
            final Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
            intent.putExtra("id", download.id);
            intent.putExtra(KEY_DOWNLOAD, download);
            if (downloadedDocument != null) {
                intent.putExtra(KEY_DOWNLOADED_DOCUMENT, downloadedDocument);
            }
            sendLocalBroadcastSync(intent);
        }

        private void handleTaskFinish(final com.cymelia.docushare.android.task.model.Result<String> result) {
            // remove returns false if this task was already handled, so repeated calls do nothing.
            if (tasks.remove(this)) {
                notificationManager.cancel(download.id);

                // A cancelled download leaves no record, marker or files behind.
                if (isCancelled()) {
                    downloadsDao.del(download.id);
                    cancelledDownloadsDao.del(download.id);
                    removeDownloadFiles(getApplicationContext(), download);
                } else {
                    ProgressState.Status status = result.success ? ProgressState.Status.DONE : ProgressState.Status.FAILED;
                    if (!result.success) {
                        Log.e(tag, "handleTaskFinish: " + download.documentId + ", failed", result.error);

                        // Non-DocuShareException errors are wrapped only so the CMIS details of
                        // the cause can be logged.
                        DocuShareException docuShareException = (result.error instanceof DocuShareException) ? ((DocuShareException) result.error) : new DocuShareException(ErrorType.GENERIC, result.error);
                        Throwable cause = docuShareException.getCause();
                        if (cause instanceof CmisBaseException) {
                            CmisBaseException cmisBaseException = (CmisBaseException) cause;
                            Log.d(tag, "handleTaskFinish: code " + cmisBaseException.getCode() + ", ExceptionName: " + cmisBaseException.getExceptionName() + ", ErrorContent = " + cmisBaseException.getErrorContent());
                        }
                    }

                    // The final state carries no byte progress; DONE or FAILED selects the status
                    // text in later notifications and listeners.
                    download.progressState = new ProgressState(100, 0, true, status, null);

                    Download.Properties properties = download.properties;
                    int messageResId;

                    if (result.success) {
                        final File previewFile = generateDowloadPreviewFile(getApplicationContext(), download);
                        final String previewFilePath = previewFile.exists() ? previewFile.getAbsolutePath() : null;
                        // Uses the properties from the FINISHING publish, so documentSize is the
                        // length of the file on disk.
                        final DownloadedDocument downloadedDocument = new DownloadedDocument(download.localFilename, download.localFilename, properties.documentName, properties.mimeType, System.currentTimeMillis(), properties.documentSize, properties.documentFilename, previewFilePath);

                        downloadedDocumentsDao.put(downloadedDocument);
                        // On success the Download record is replaced by the DownloadedDocument,
                        // and the broadcast carries the new record to listeners.
                        downloadsDao.del(download);
                        sendProgressBroadcast(downloadedDocument);

                        messageResId = R.string.download_for_offline_success_toast;
                    } else {
                        // On failure the record is kept with FAILED status while its partial files
                        // are deleted.
                        downloadsDao.put(download);
                        sendProgressBroadcast();
                        removeDownloadFiles(getApplicationContext(), download);
                        // For example, an error of type NO_FREE_FILE_SPACE selects the no-space
                        // toast; every other failure gets the generic one.
                        messageResId = (result.error instanceof DocuShareException) && (((DocuShareException) result.error).errorType == ErrorType.NO_FREE_FILE_SPACE) ? R.string.download_for_offline_failure_toast_no_space : R.string.download_for_offline_failure_toast;
                        //Report event to GA
                        TrackersFollowAnalytics.sendEventForFlow(getApplicationContext(), R.string.ga_category_failed_to_download, null);
                    }

                    toast(getString(messageResId, properties.documentName));
                }

                // Runs after removal, so the count excludes this task; the last task to finish
                // takes the service out of the foreground and stops it.
                updateForegroundNotification(tasks.size());
                if (tasks.isEmpty()) {
                    stopForegroundIfRequired();
                    stopSelf();
                }
            }
        }

        /**
         * Builds the notification from the download's current state; the title needs
         * download.properties to be set.
         */
        private Notification getNotification() {
            notificationBuilder.setContentTitle(download.properties.documentName);

            final ProgressState progressState = download.progressState;
            final ProgressState.Status status = progressState.status;
            final String text;
            if (status == ProgressState.Status.DOWNLOADING) {
                ProgressState.DataProgress dataProgress = progressState.dataProgress;
                // Shows formatted byte counts only while DOWNLOADING; other states show their
                // status label.
                text = fileSizeFunction.apply(dataProgress.progress) + " / " + fileSizeFunction.apply(dataProgress.max);
            } else {
                text = getString(status.resId);
            }

            notificationBuilder.setContentText(text);
            // For example, a 25 percent DOWNLOADING checkpoint gives setProgress(100, 25, false),
            // while PREPARING gives (100, 0, true), an indeterminate bar.
            notificationBuilder.setProgress(progressState.percentMax, progressState.percentProgress, progressState.indeterminate);

            return NotificationUtil.buildNotification(notificationBuilder);
        }
    }

    /**
     * Cancels the running task whose download id matches the intent's "id" extra (0 when absent);
     * only the first match is handled.
     */
    private BroadcastReceiver cancelDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int id = intent.getIntExtra("id", 0);
            log("onReceive: downloadId = " + id);

            for (DownloadTask task : tasks) {
                if (task.download.id == id) {
                    log("onReceive: going to cancel download for " + task.download.documentId);
                    // cancel(false) does not interrupt the worker thread; the task notices through
                    // isCancelled checks and onProgress.
                    task.cancel(false);

                    notificationManager.cancel(id);
                    // The task stays in tasks until its finish handler runs, so the displayed
                    // count subtracts it now.
                    updateForegroundNotification(tasks.size() - 1);

                    intent.putExtra(KEY_CANCEL_DOWNLOAD_HANDLED, true);
                    break;
                }
            }
        }
    };

    /**
     * Gives each document a new id from the DAO and sends an analytics event with its MIME type
     * before delegating.
     */
    public static void downloadForOffline(final Context context, final DownloadDao dao, final List<Document> documents, final String accountId) {
        final ArrayList<Download> downloads = Lists.newArrayListWithExpectedSize(documents.size());
        for (Document document : documents) {
            TrackersFollowAnalytics.sendEventForFlow(context, R.string.ga_action_download_for_offline, document.getContentStreamMimeType());
            downloads.add(new Download(dao.assignId(), accountId, document.getId(), new Download.Properties(document)));
        }

        downloadForOffline(context, dao, downloads);
    }

    public static void downloadForOffline(final Context context, final DownloadDao dao, final Document document, final String accountId) {
        downloadForOffline(context, dao, Lists.newArrayList(document), accountId);
    }

    /**
     * Records are persisted before the service starts, so a system restart can find them through
     * downloadsDao.asList.
     */
    public static void downloadForOffline(final Context context, final DownloadDao dao, final ArrayList<Download> downloads) {
        dao.put(downloads);

        final Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(KEY_DOWNLOADS, downloads);
        context.startService(intent);
    }

    public static void downloadForOffline(final Context context, final DownloadDao dao, final Download download) {
        downloadForOffline(context, dao, Lists.newArrayList(download));
    }

    /**
     * Deletes both the content file and its preview; files that do not exist are skipped.
     */
    public static void removeDownloadFiles(final Context context, final Download download) {
        removeDownloadFile(context, download);
        removeDownloadFilePreview(context, download);
    }

    private static void removeDownloadFile(final Context context, final Download download) {
        final File file = generateDowloadFile(context, download);
        if (file.exists()) {
            file.delete();
        }
    }

    private static void removeDownloadFilePreview(final Context context, final Download download) {
        final File preview = generateDowloadPreviewFile(context, download);
        if (preview.exists()) {
            preview.delete();
        }
    }

    /**
     * Both paths resolve through the provider helper; the preview name is the local file name
     * prefixed with "preview_".
     */
    private static File generateDowloadFile(final Context context, final Download download) {
        return DownloadedDocumentProvider.HELPER.getDocument(context, download.getLocalFileName());
    }

    private static File generateDowloadPreviewFile(final Context context, final Download download) {
        return DownloadedDocumentProvider.HELPER.getDocument(context, "preview_" + download.getLocalFileName());
    }

    /**
     * An immutable snapshot of a download's progress; Serializable so it can travel inside
     * Download objects in intent extras.
     */
    public static class ProgressState implements Serializable {
        private static final long serialVersionUID = -3186761445613151682L;

        /**
         * Every state built in this class uses 100 as percentMax, so percentProgress reads
         * directly as a percentage.
         */
        public final int percentMax;
        public final int percentProgress;
        public final boolean indeterminate;
        public final Status status;
        /**
         * Set for DOWNLOADING and FINISHING states; null for the others built here.
         */
        public final DataProgress dataProgress;

        public ProgressState(final int percentMax, final int percentProgress, final boolean indeterminate, final Status status, final DataProgress dataProgress) {
            this.percentMax = percentMax;
            this.percentProgress = percentProgress;
            this.indeterminate = indeterminate;
            this.status = status;
            this.dataProgress = dataProgress;
        }

        @Override
        public String toString() {
            return "ProgressState [percentMax=" + percentMax + ", percentProgress=" + percentProgress + ", indeterminate=" + indeterminate + ", status=" + status + ", dataProgress=" + dataProgress + "]";
        }

        /**
         * Download lifecycle in order; resId supplies the notification text for states other than
         * DOWNLOADING.
         */
        public enum Status {
            PENDING(R.string.download_for_offline_status_pending),
            PREPARING(R.string.download_for_offline_status_preparing),
            DOWNLOADING(R.string.download_for_offline_status_downloading),
            FINISHING(R.string.download_for_offline_status_finishing),
            DONE(R.string.download_for_offline_status_done),
            FAILED(R.string.download_for_offline_status_failed);

            public final int resId;

            Status(int resId) {
                this.resId = resId;
            }
        }

        /**
         * Byte counts: max is the declared document size and progress is the number of bytes
         * written so far.
         */
        public static class DataProgress implements Serializable {
            private static final long serialVersionUID = 4147780191481281849L;

            public final long max;
            public final long progress;

            public DataProgress(long max, long progress) {
                this.max = max;
                this.progress = progress;
            }

            @Override
            public String toString() {
                return "DataProgress [max=" + max + ", progress=" + progress + "]";
            }
        }
    }

    /**
     * Pairs a progress state with optional properties; null properties mean "keep the current
     * ones" in onProgressUpdate.
     */
    static class ProgressStateWrapper {
        public final ProgressState progressState;
        public final Download.Properties properties;

        ProgressStateWrapper(final ProgressState progressState, final Download.Properties properties) {
            this.progressState = progressState;
            this.properties = properties;
        }
    }
}
