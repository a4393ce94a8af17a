/*
 * Downloads a CMIS document's content to local storage and, for types the app can show itself,
 * builds a preview file next to it. produceData fetches the document with all properties, then
 * either reuses the cached content file or streams the content into the cache directory, converts
 * HEIC images to JPEG and optionally stores the result in the shared file cache. The chosen
 * content file then feeds the preview step: HTML is copied, images and text are wrapped into
 * generated HTML, and stale preview files are removed. Progress is published as ProgressState
 * values, and cancellation is checked throughout, ending in a result flagged as cancelled.
 */
package com.cymelia.docushare.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.io.Files;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.CmisIOHelper;
import com.cymelia.docushare.android.helpers.FileCache;
import com.cymelia.docushare.android.helpers.FilenameStrategy;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.LogHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.RetryPolicy;
import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
import com.cymelia.docushare.android.task.base.BaseSessionTask;
import com.cymelia.docushare.android.task.data.DocumentTaskData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;

// download document content (and make a copy to preview dir), for preview case also:
// - for image and text generate html-formatted text
// - for HTML just copy to preview dir
public class DocumentTask extends BaseSessionTask<String, DocumentTask.ProgressState, DocumentTaskData> {
    private static final String TAG = DocumentTask.class.getSimpleName();
    private static final boolean ENABLE_RENDITION_DOWNLOAD = false;
    /**
     * Size in bytes of the chunk read from the content stream per loop pass in
     * downloadDocumentContent.
     */
    private static final int BUF_SIZE = 8192;

    /**
     * Progress snapshot sent to the UI: max is the content length in bytes, progress the bytes
     * written so far, and allowCancelation says whether cancelling is offered at this point.
     */
    public static class ProgressState {
        public final boolean allowCancelation;
        public final long max;
        public final long progress;

        public ProgressState(boolean allowCancelation, long max, long progress) {
            this.allowCancelation = allowCancelation;
            this.max = max;
            this.progress = progress;
        }
    }

    /**
     * Preview files live in a named subdirectory of the app's files directory, separate from the
     * downloaded content in the cache directory.
     */
    private final File previewDir;
    private final File cacheDir;
    private final ApplicationPreferences prefs;
    private final FileCache fileCache;
    private final CachedDocumentsDao docAttributesStorage;
    /**
     * Read once in the constructor, so a change of the preference only affects tasks created
     * afterwards.
     */
    private final boolean useCache;
    private final String accountId;

    private static final FilenameStrategy FILENAME_STRATEGY =
            FilenameStrategy.create(FilenameStrategy.Type.CONTENT_DOWNLOAD);
    /**
     * Matches files in the cache directory whose names start with the content-download prefix;
     * used to purge earlier uncached downloads before a new one.
     */
    private static final FilenameFilter NON_CACHED_CONTENT_DOWNLOADS_FILTER =
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(FILENAME_STRATEGY.getFilenamePrefix());
                }
            };

    public DocumentTask(Session session, Context context, String accountId) {
        super(session, context);
        this.previewDir = new File(getContext().getFilesDir(), getContext().getString(R.string.preview_dir_name));
        this.cacheDir = getContext().getCacheDir();
        // Fails with NullPointerException at construction when no account id is given, since file
        // names and cache keys depend on it.
        this.accountId = Preconditions.checkNotNull(accountId);

        this.fileCache = FileCache.getInstance(getContext());
        this.prefs = new ApplicationPreferences(getContext());
        this.useCache = this.prefs.getUseDownloadCache();
        this.docAttributesStorage = new CachedDocumentsDao(getContext());
    }

    /**
     * Only documentId[0] is used. Order matters: the content file must be settled (cached or
     * downloaded) before preview handling, because the preview is named after it and, for HTML and
     * images, reads or references it.
     */
    @Override
    protected DocumentTaskData produceData(String... documentId) throws Exception {
        final Document document;

        // Works on a copy of the session's default context, so the filter changes below do not
        // leak into other calls on the session.
        OperationContext operationContext = new OperationContextImpl(session.getDefaultContext());

        // we want HTML rendition to be downloaded
        operationContext.setRenditionFilterString("text/html");

        // All properties are requested because the content length and MIME type are read from the
        // returned object below.
        operationContext.setFilterString("*");

        try {
            // A non-document object fails the cast, and that error, like any lookup failure, is
            // converted by ErrorHelper.
            document = (Document) session.getObject(documentId[0], operationContext);
        } catch (Exception e) {
            throw ErrorHelper.convertSimpleSessionActionError(e);
        }

        Log.d(TAG, "produceData: doc props >>>>>>>>>>>>>>>>>>>>>>>>>\n" + LogHelper.getCmisObjectProperties(document));

        // The content length sets the progress maximum and is passed to the low-free-space
        // conversion if writing fails.
        final long downloadSize = ((BigInteger) document.getPropertyValue(PropertyIds.CONTENT_STREAM_LENGTH))
                .longValue();

        // Cancelling is not offered yet; it only becomes possible once the actual download starts.
        publishProgress(new ProgressState(false, downloadSize, 0));

        // try to find doc content in cache
        File contentFileFromCache = null;
        if (useCache) {
            // A non-null result means the content is already cached for this account and document,
            // and no network access happens.
            contentFileFromCache = fileCache.getDocumentContent(accountId, document);
        }

        File downloadedContentFile = null;

        if (contentFileFromCache == null) {
            // content file doesn't exist in cache
            deleteAllNonCachedDownloads();

            final File contentFile = new File(cacheDir, FILENAME_STRATEGY.createFilename(accountId, document));
            downloadedContentFile = contentFile;
            ensureNetworkAvailability();
            try {
                try {
                    downloadDocumentContent(document, contentFile, downloadSize);
                    // HEIC conversion runs before the file is handed to the cache, so the cache
                    // receives the converted content.
                    postDownloadDocumentProcessing(contentFile, getMimeType(document));
                } catch (IOException e) {
                    // IO failures are passed along with the expected size so a full disk can be
                    // reported as such.
                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, downloadSize);
                } catch (Exception e) {
                    throw ErrorHelper.convertSimpleSessionActionError(e);
                }

                try {
                    // A cancelled download may be partial, so it is not put into the cache.
                    if (useCache && (isCancelled() == false)) {
                        contentFileFromCache = fileCache.putDocumentContent(accountId, document, contentFile);
                    }
                } catch (Exception e) {
                    throw ErrorHelper.convertSimpleSessionActionError(e);
                }

            } finally {
                // With the cache on, later steps use contentFileFromCache, so the download is
                // removed. Without the cache it is kept as the result unless the task was
                // cancelled, in which case the partial file is removed.
                if (contentFile.exists() && (useCache || (useCache == false && isCancelled()))) {
                    contentFile.delete();
                }
            }
        } else {
            // when cached doc content is present
            publishProgress(new ProgressState(false, downloadSize, downloadSize));
        }

        final String mimeType = getMimeType(document);

        if (isCancelled()) {
            // Cancelled result: no content path and no preview, with the last flag set.
            return new DocumentTaskData(document.getId(), null, mimeType, document, null, true);
        }

        // Both branches point at a file that still exists: the cache copy when caching, otherwise
        // the download kept by the finally block above.
        final File contentFile = useCache ? contentFileFromCache : downloadedContentFile;

        if (useCache == false) {
            // Without the cache, the download's attributes are recorded in the DAO so the file can
            // be found and described later.
            updateDocAttributesStorage(document, contentFile);
        }

        // Needed before cleanupPreviews, which lists the preview directory.
        ensurePreviewDirExists();

        // The preview takes the content file's name, so a repeated open of the same content finds
        // an existing preview and skips rebuilding it.
        final File previewContentFile = new File(previewDir, contentFile.getName());
        DocumentTaskData.PreviewData previewData = null;

        // Registers this preview name as in use and deletes preview files whose names were never
        // registered.
        cleanupPreviews(previewContentFile);

        if (MimeTypeHelper.isSupportedForInAppPreview(mimeType)) {
            try {
                if (MimeTypeHelper.isHtml(mimeType)) {
                    if (previewContentFile.exists() == false) {
                        Files.copy(contentFile, previewContentFile);
                    }
                } else {
                    if (previewContentFile.exists() == false) {
                        try {
                            createPreviewContent(contentFile, previewContentFile, mimeType);
                        } catch (IOException e) {
                            // IOExceptions pass through unchanged so the outer catch can apply the
                            // cancellation and free-space handling; anything else is converted
                            // here.
                            throw e;
                        } catch (Throwable e) {
                            throw ErrorHelper.convertSimpleSessionActionError(e);
                        }
                    }
                }
                // Set only when the preview exists; unsupported MIME types leave previewData null.
                previewData = new DocumentTaskData.PreviewData(previewContentFile.getAbsolutePath(), null);
            } catch (IOException e) {
                // If the task was cancelled, the IO failure is dropped and the result is returned
                // without a preview and with the cancelled flag false.
                if (isCancelled() == false) {
                    throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, downloadSize);
                }
            }
        }

        return new DocumentTaskData(
                document.getId(),
                contentFile.getAbsolutePath(),
                mimeType,
                document,
                previewData,
                false
        );
    }

    private boolean isMSPresentation(String mimeType) {
        return "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)
                || "application/vnd.ms-powerpoint".equals(mimeType);
    }

    private void downloadHtmlRenditionWithRetries(Rendition htmlRendition, File contentFile) throws IOException, DocuShareException {
        final RetryPolicy retryPolicy = RetryPolicy.create(RetryPolicy.Type.NO_RETRIES);

        RetryPolicy.Retry retry = null;
        int retryCount = 0;

        while (true) {
            if (retry != null) {
                Log.i(TAG, "downloadHtmlRendition: scheduling retry #" + ++retryCount + " after " + retry.delay + " ms");
                try {
                    Thread.sleep(retry.delay);
                } catch (InterruptedException e) {
                    // task cancelled
                    break;
                }
            }

            ensureNetworkAvailability();

            try {
                downloadHtmlRendition(htmlRendition, contentFile);
                break;
            } catch (CmisConnectionException e) {
                if (ErrorHelper.isSocketTimeout(e)) {
                    retry = retryPolicy.getRetry();
                    if (retry == null) {
                        Log.i(TAG, "downloadHtmlRendition: no retries left");
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    private void downloadHtmlRendition(Rendition htmlRendition, File contentFile) throws IOException {
        Log.i(TAG, "downloadHtmlRendition: entered");

        InputStream downloadStream = null;
        OutputStream contentOutputStream = null;
        try {
            downloadStream = htmlRendition.getContentStream().getStream();

            contentOutputStream = new FileOutputStream(contentFile, false);

            byte[] buffer = new byte[BUF_SIZE];

            while (isCancelled() == false) {
                int cnt = downloadStream.read(buffer);
                if (cnt <= 0) {
                    break;
                } else {
                    contentOutputStream.write(buffer, 0, cnt);
                }
            }

            contentOutputStream.flush();
        } finally {
            if (isCancelled()) {
                if (CmisIOHelper.closeInputStreamViaReflection(downloadStream) == false) {
                    IOHelper.safelyCloseAsync(downloadStream);
                }
            } else {
                IOHelper.safelyClose(downloadStream);
            }
            IOHelper.safelyClose(contentOutputStream);
        }
        Log.i(TAG, "downloadHtmlRendition: passed");
    }

    /**
     * Only supported HEIC types are touched; the file is rewritten in place at the same path.
     */
    private void postDownloadDocumentProcessing(File contentFile, String mimeType) {
        if (MimeTypeHelper.isSupportedHeicImage(mimeType)) {
            heicToJpeg(contentFile.getAbsolutePath());
        }
    }

    /**
     * The caller only uses this for supported non-HTML types. Images get an HTML page pointing at
     * the content file's URI, so the content file must stay where it is; text is read whole as
     * UTF-8 and embedded in HTML.
     */
    private void createPreviewContent(File contentFile, File previewOutput, String mimeType) throws IOException, DocuShareException {
        if (MimeTypeHelper.isSupportedImage(mimeType)) {
            final String html = HtmlHelper.getHtmlForImage(Uri.fromFile(contentFile).toString());
            savePreviewHtml(previewOutput, html);
        } else if (MimeTypeHelper.isSupportedText(mimeType)) {
            final String text = new String(IOHelper.read(contentFile), "UTF-8");
            final String html = HtmlHelper.getHtmlForText(text);
            savePreviewHtml(previewOutput, html);
        } else {
            // Reached only if the supported-for-preview check and the image and text checks
            // disagree on a MIME type.
            throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
        }
    }

    private void heicToJpeg(String contentFileAbsolutePath) {
        // If the platform cannot decode the file, it is left as downloaded. Write failures are
        // only printed, and the file is then also left as downloaded.
        Bitmap bitmap = BitmapFactory.decodeFile(contentFileAbsolutePath);
        if (bitmap == null) {
            // not decodable here, keep the original content
            return;
        }
        final File destinationFile = new File(contentFileAbsolutePath);
        // The JPEG is written to a sibling temp file and renamed over the original, so the
        // original stays intact until a complete JPEG exists.
        final File tempFile = new File(contentFileAbsolutePath + ".jpg.tmp");
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
            // JPEG quality 80 on the 0–100 scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
            // Cleared after the explicit close so the finally block does not close the stream a
            // second time.
            outputStream = null;
            if (tempFile.renameTo(destinationFile) == false) {
                throw new IOException("cannot replace " + contentFileAbsolutePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOHelper.safelyClose(outputStream);
            // Only present if the rename did not happen, so a failed conversion leaves no stray
            // temp file.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * The byte count of the UTF-8 HTML is what a low-space error reports. During cancellation the
     * raw IOException is rethrown so produceData's cancellation check can drop it.
     */
    private void savePreviewHtml(File previewOutput, String htmlText) throws IOException, DocuShareException {
        final byte[] htmlBytes = htmlText.getBytes("UTF-8");
        try {
            IOHelper.save(previewOutput, htmlBytes);
        } catch (IOException e) {
            if (isCancelled()) {
                throw e;
            } else {
                throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, htmlBytes.length);
            }
        }
    }

    /**
     * The set of in-use preview names is read from preferences and only ever grows here, so a name
     * once registered keeps its file on later cleanups.
     */
    private void cleanupPreviews(File file) {
        final String fileName = file.getName();
        final Set<String> usedPreviewFileNames = prefs.getPreviewFileNamesInUse();

        // Set.add returns true only for a new name, so preferences are written only when the set
        // changed.
        if (usedPreviewFileNames.add(fileName)) {
            // this preview is used for the first time, let's remember that - in prefs
            prefs.putPreviewFileNamesInUse(usedPreviewFileNames);
        }

        // now let's do the cleanup of previews, keep only those that need to
        for (File previewFile : previewDir.listFiles()) {
            // Subdirectories are never deleted, only plain files missing from the in-use set.
            if (previewFile.isDirectory() == false) {
                if (usedPreviewFileNames.contains(previewFile.getName()) == false) {
                    previewFile.delete();
                }
            }
        }
    }

    /**
     * Returns null when the document has no MIME type property, otherwise its string form.
     */
    private String getMimeType(Document document) {
        Object mimeTypeProperty = document.getPropertyValue(PropertyIds.CONTENT_STREAM_MIME_TYPE);
        return mimeTypeProperty != null ? String.valueOf(mimeTypeProperty) : null;
    }

    /**
     * Streams content in chunks of up to BUF_SIZE bytes, stopping early on cancellation and
     * leaving a partial file. Progress is published after every chunk; e.g. for 20000 bytes,
     * updates come at 8192 and 16384 with cancelling allowed, then at 20000 with cancelling turned
     * off because the count equals the length.
     */
    private void downloadDocumentContent(Document document, File contentFile, long downloadSize) throws IOException {
        InputStream downloadStream = null;
        OutputStream contentOutputStream = null;

        byte[] buffer = new byte[BUF_SIZE];
        long readSoFar = 0L;

        try {
            // From here on cancelling is offered, as the stream read is the long-running part.
            publishProgress(new ProgressState(true, downloadSize, 0));

            downloadStream = document.getContentStream().getStream();

            contentOutputStream = new FileOutputStream(contentFile, false);

            // Cancellation is checked between chunks, so a cancel takes effect after at most one
            // more read.
            while (isCancelled() == false) {
                int cnt = downloadStream.read(buffer);
                if (cnt <= 0) {
                    break;
                } else {
                    contentOutputStream.write(buffer, 0, cnt);
                    readSoFar += cnt;

                    publishProgress(new ProgressState(readSoFar != downloadSize, downloadSize, readSoFar));
                }
            }

            contentOutputStream.flush();
        } finally {
            // On cancellation the input stream is first closed through CmisIOHelper's
            // reflection-based close; if that reports failure, it is closed asynchronously instead
            // of the blocking close used otherwise. The output stream is closed in every case.
            if (isCancelled()) {
                if (CmisIOHelper.closeInputStreamViaReflection(downloadStream) == false) {
                    IOHelper.safelyCloseAsync(downloadStream);
                }
            } else {
                IOHelper.safelyClose(downloadStream);
            }
            IOHelper.safelyClose(contentOutputStream);
        }
    }

    /**
     * Creates only the last path element; the app files directory is expected to exist.
     */
    private void ensurePreviewDirExists() {
        if (previewDir.exists() == false) {
            //noinspection ResultOfMethodCallIgnored
            previewDir.mkdir();
        }
    }

    /**
     * The content file's name fills the first two fields; the remaining fields are the document
     * name, MIME type, current time in milliseconds and the file's size in bytes.
     */
    private void updateDocAttributesStorage(Document document, File contentFile) {
        String mimeType = getMimeType(document);

        CachedDocument doc = new CachedDocument(
                contentFile.getName(),
                contentFile.getName(),
                document.getName(),
                mimeType,
                System.currentTimeMillis(),
                contentFile.length());

        docAttributesStorage.put(doc);
    }

    private void deleteAllNonCachedDownloads() {
        File[] files = cacheDir.listFiles(NON_CACHED_CONTENT_DOWNLOADS_FILTER);
        for (File file : files) {
            // Only regular files matching the download prefix are deleted; directories are
            // skipped.
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
