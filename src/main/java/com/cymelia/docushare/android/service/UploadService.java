/*
 * Uploads new documents to a CMIS repository from a background service, one upload at a time, and
 * reports progress through notifications, local broadcasts and the persisted upload records. Each
 * UploadTask runs on the single-thread executor. It copies or resizes the source into a private
 * upload directory, settles the MIME type (falling back to Tika detection), streams the copy into
 * session.createDocument while publishing progress, then fetches the created object. The shared
 * tasks list holds running uploads: it drives the foreground notification count and the service
 * stops once it empties. Cancellation arrives as a local ACTION_CANCEL_UPLOAD broadcast with an
 * "id" extra, and a sticky restart resumes persisted uploads that had not finished.
 */
package com.cymelia.docushare.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.ImageHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.helpers.NotificationUtil;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedInputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.model.bean.NewDocumentUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewDocumentUploadDao;
import com.cymelia.docushare.android.model.dao.NewDocumentUploadDao;
import com.cymelia.docushare.android.service.UploadService.ProgressState.Status;
import com.cymelia.docushare.android.task.base.ResultTask;
import com.cymelia.docushare.android.task.model.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class UploadService extends BaseService {
  /**
   * Size of the read buffer copyFile uses, 64 KiB per read.
   */
  private static final int BUF_SIZE = 65536;

  /**
   * Local broadcast sent for every progress change, carrying "id" (the upload id),
   * KEY_PROGRESS_STATE and, only on success, KEY_DOCUMENT with the created object.
   */
  public static final String ACTION_UPLOAD_PROGRESS = UploadService.class.getName() + ".upload_progress";
  public static final String KEY_PROGRESS_STATE = "progress_state";
  public static final String KEY_DOCUMENT = "document";

  /**
   * Local broadcast the receiver listens for; when it matches a running upload the receiver puts
   * KEY_CANCEL_UPLOAD_HANDLED = true on the received intent.
   */
  public static final String ACTION_CANCEL_UPLOAD = UploadService.class.getName() + ".cancel";
  public static final String KEY_CANCEL_UPLOAD_HANDLED = UploadService.class.getName() + ".cancel_request_handled";

  public static final String KEY_NEW_DOCUMENT_UPLOADS = "new_document_uploads";

  /**
   * Uploads that have started but not finished: added in onPreExecute, removed once in
   * handleTaskFinish. Its size is the count shown in the foreground notification, and an empty
   * list stops the service.
   */
  private final ArrayList<UploadTask> tasks = new ArrayList<UploadTask>();


  private NotificationChannel uploadChannel;
  private String uploadChannelId = "id_upload";
  private Notification.Builder foregroundNotificationBuilder;
  /**
   * A single worker thread, so UploadTasks queued by startUploadTask run strictly one after
   * another.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(1);
  /**
   * Set once by startForegroundIfRequired; updateForegroundNotification does nothing until it is
   * true, so no count is posted before startForeground.
   */
  private boolean startedForeground;
  private NotificationManager notificationManager;
  /**
   * Private directory holding the copies that are uploaded; removeUploadFile rebuilds the same
   * path from the same string resource.
   */
  private File uploadDir;
  private NormalFileSizeFunction fileSizeFunction;
  private NewDocumentUploadDao uploadDao;
  private CancelledNewDocumentUploadDao cancelledUploadsDao;

  @Override
  public void onCreate() {
    super.onCreate();

      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    uploadDao = new NewDocumentUploadDao(this);
    cancelledUploadsDao = new CancelledNewDocumentUploadDao(this);

    // Registered before any task can start so cancel requests are always heard; unregistered in
    // onDestroy.
    registerLocalReceiver(cancelUploadReceiver, new IntentFilter(ACTION_CANCEL_UPLOAD));

    uploadDir = new File(getFilesDir(), getString(R.string.files_path_upload));
    // mkdir creates only this one level, which is enough because getFilesDir already exists.
    if (!uploadDir.exists())
      uploadDir.mkdir();

    // One builder shared by every foreground update; only its content text changes afterwards, in
    // updateForegroundNotification.
    foregroundNotificationBuilder = new Notification.Builder(this)
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.drawable.ic_notification_drawer_white);
    // From API 26 a notification needs a channel; low importance with no sound keeps the ongoing
    // upload notice silent.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      // Create the NotificationChannel
      int importance = NotificationManager.IMPORTANCE_LOW;
      uploadChannel = new NotificationChannel(uploadChannelId, "Upload", importance);
                      uploadChannel.setSound(null, null);
      uploadChannel.setDescription("Upload document");

      notificationManager.createNotificationChannel(uploadChannel);
      foregroundNotificationBuilder.setChannelId(uploadChannelId);
    }
    foregroundNotificationBuilder.setAutoCancel(true);

    if (AndroidVersions.isAtLeastJellyBean())
      foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);

    // Formats byte counts for the "sent / total" text of each upload notification.
    fileSizeFunction = new NormalFileSizeFunction(this);
  }



  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    // A null intent means the system restarted the sticky service, so the uploads come from the
    // DAO instead of the extra.
    if (intent != null) {
      @SuppressWarnings("unchecked")
      ArrayList<NewDocumentUpload> newDocumentUploads = (ArrayList<NewDocumentUpload>) intent
              .getSerializableExtra(KEY_NEW_DOCUMENT_UPLOADS);

      startUploadTask(newDocumentUploads);
    } else {
      // Only uploads whose last persisted status was PENDING, PREPARING or UPLOADING are resumed;
      // FINISHING, DONE and FAILED records are left alone.
      List<NewDocumentUpload> newDocumentUploads = uploadDao.asList();
      final ArrayList<NewDocumentUpload> pendingUploads = Lists.newArrayListWithExpectedSize(newDocumentUploads.size());

      for (NewDocumentUpload newDocumentUpload : newDocumentUploads) {
        final ProgressState progressState = newDocumentUpload.progressState;
        switch (progressState.status) {
          case PENDING:
          case PREPARING:
          case UPLOADING:
            pendingUploads.add(newDocumentUpload);
            break;
        }
      }

      startUploadTask(pendingUploads);
    }

    // START_STICKY makes the system recreate the service after it is killed and call this method
    // with a null intent, which takes the resume branch above.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterLocalReceiver(cancelUploadReceiver);
    // shutdown stops new submissions but does not interrupt an upload already running on the
    // worker thread.
    executor.shutdown();
  }

  /**
   * Starts a task per upload; stops the service if no task is running.
   */
  private void startUploadTask(List<NewDocumentUpload> newDocumentUploads) {
    for (NewDocumentUpload upload : newDocumentUploads) {
      // Each upload uses the session of its own account, so one batch can target several accounts.
      Session session = getSession(upload.accountId);
      new UploadTask(upload, session).executeOnExecutor(executor);
    }

    // With an empty list and no upload running, the service stops right away instead of idling.
    if (tasks.isEmpty()) {
      stopForegroundIfRequired();
      stopSelf();
    }

  }

  private void startForegroundIfRequired() {
    if (!startedForeground) {
      startedForeground = true;
      Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
      startForeground(NotificationId.UPLOAD_SERVICE_FOREGROUND.id, notification);
    }
  }

  /**
   * Shows how many documents are uploading, using the plural resource so 1 and 3 read correctly.
   */
  private void updateForegroundNotification(int documentsUploadingCount) {
    if (startedForeground) {
      String documentsStr = getResources().getQuantityString(R.plurals.documents_count,
          documentsUploadingCount, documentsUploadingCount);
      foregroundNotificationBuilder.setContentText(
          getString(R.string.uploading_documents_notification, documentsStr));

      Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
      notificationManager.notify(NotificationId.UPLOAD_SERVICE_FOREGROUND.id, notification);
    }
  }

  private void stopForegroundIfRequired() {
    // Keeps the service in the foreground while any upload remains; true also removes the
    // foreground notification.
    if (startedForeground && tasks.isEmpty())
      stopForeground(true);
  }

  /**
   * Deletes the private copy for an upload; static so callers outside the service can clean up. A
   * missing file is skipped.
   */
  public static void removeUploadFile(Context context, NewDocumentUpload newDocumentUpload) {
    File uploadDir = new File(context.getFilesDir(), context.getString(R.string.files_path_upload));
    File file = new File(uploadDir, newDocumentUpload.getUploadFileName());
    if (file.exists())
      file.delete();
  }

  /**
   * Deletes the source file at the path part of the upload URI; only audio uploads call it, after
   * success or cancellation.
   */
  public static void removeSrcFile(NewDocumentUpload newDocumentUpload) {
    File file = new File(Uri.parse(newDocumentUpload.uri).getPath());
    if (file.exists())
      file.delete();
  }


  /**
   * One upload: produceResult does the work in the background, ProgressState values flow to
   * onProgressUpdate, and onPostExecute or onCancelled both end in handleTaskFinish.
   */
  private class UploadTask extends ResultTask<Void, ProgressState, CmisObject> {
    /**
     * JPEG quality used when writing a resized image.
     */
    private static final int RESIZED_JPEG_QUALITY = 85;

    private final String tag = UploadTask.class.getSimpleName();
    public final NewDocumentUpload upload;
    private final Notification.Builder notificationBuilder;

    private final Session session;
    private NotificationChannel uploadTaskChannel;
    private String uploadTaskChannelId = "id_upload_task";

    public UploadTask(NewDocumentUpload upload, Session session) {
      this.upload = upload;

      // Ongoing per-upload notification titled with the document name and posted under upload.id,
      // so each upload gets its own entry.
      notificationBuilder = new Notification.Builder(UploadService.this)
                      .setContentTitle(upload.documentName)
                      .setSmallIcon(R.drawable.ic_upload_notification).setOngoing(true);

      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        // Create the NotificationChannel
        int importance = NotificationManager.IMPORTANCE_LOW;
        uploadTaskChannel = new NotificationChannel(uploadTaskChannelId, "Upload Task", importance);
        uploadTaskChannel.setSound(null, null);
        uploadTaskChannel.setDescription("Upload Task ");
        notificationManager.createNotificationChannel(uploadTaskChannel);
        notificationBuilder.setChannelId(uploadTaskChannelId);
      }
      notificationBuilder.setAutoCancel(true);

      if (AndroidVersions.isAtLeastJellyBean())
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

      this.session = session;
    }

    @Override
    protected void onPreExecute() {
      Log.d(tag, "onPreExecute: " + upload.documentName);
      // Added to tasks before the foreground update so the count includes this upload; a second
      // queued upload therefore shows 2 documents right away.
      tasks.add(this);
      startForegroundIfRequired();
      updateForegroundNotification(tasks.size());
      sendProgressBroadcast(new ProgressState(100, 0, true, ProgressState.Status.PENDING, null));
    }

    @Override
    protected Result<CmisObject> produceResult(Void... voidz) throws Exception {
      Log.d(tag, "doInBackground: " + upload.documentName);

      // Thrown exceptions end the upload; handleTaskFinish then reports it as failed or, after a
      // cancel, as cancelled.
      if (session == null)
        throw new IllegalArgumentException("session is null");

      publishProgress(new ProgressState(100, 0, true, ProgressState.Status.PREPARING, null));

      Uri uri = Uri.parse(upload.uri);
      File uploadFile = new File(uploadDir, upload.getUploadFileName());

      // For a content URI whose provider gives no size, fileSize is -1; an existing copy's length
      // can never be -1, so that copy is always deleted and redone.
      Pair<Long, String> lengthAndMimeType = getLengthAndMimeType(uri);
      long fileSize = lengthAndMimeType.first;

      // Drop a previously copied file whose size doesn't match the source
      if (uploadFile.exists() && fileSize != uploadFile.length()) {
        uploadFile.delete();
      }

      // Cancellation is checked between each step so a cancel request stops the work before the
      // next costly stage.
      if (isCancelled()) {
        throw new CancellationException();
      }

      // Keeps the persisted flag in line with the disk, so a copy lost since the last run is made
      // again.
      if (upload.fileCopied && !uploadFile.exists()) {
        upload.fileCopied = false;
        uploadDao.put(upload);
      }

      // The copy is made at most once per upload across restarts because fileCopied is persisted
      // right after it succeeds.
      if (!upload.fileCopied) {
        if (ErrorHelper.isNoFreeFileSpace(fileSize))
          throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);

        try {
          // Only 1 to 100 resizes; 100 still re-encodes the image as JPEG at quality 85, and 0 or
          // any other value copies the bytes unchanged.
          if (upload.imageResizePercents > 0 && upload.imageResizePercents <= 100)
            try {
              resizeImage(uri, uploadFile, upload.imageResizePercents);
            } catch (OutOfMemoryError oom) {
              // Turning OutOfMemoryError into IOException sends it through the IOException handler
              // below, including the free-space conversion.
              throw new IOException("Failed to resize file", oom);
            }
          else
            copyFile(uri, uploadFile);
        } catch (CancellationException e) {
          throw e;
        } catch (FileNotFoundException e) {
          Log.e(tag, "doInBackground: file not found, uri = " + upload.uri);
          throw e;
        } catch (IOException e) {
          // An I/O error that follows a cancel is reported as a cancellation, not a failure.
          if (isCancelled())
            throw new CancellationException();

          Log.e(tag, "doInBackground: failed to copy file, uri = " + upload.uri, e);
          throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, fileSize);
        }
        upload.fileCopied = true;
        // The MIME type is kept only together with a fresh copy; it may be null here, which
        // triggers Tika detection below.
        upload.mimeType = lengthAndMimeType.second;

        uploadDao.put(upload);
      }

      Log.d(tag, "doInBackground: " + upload.documentName + " - file copied");

      if (isCancelled()) {
        throw new CancellationException();
      }

      if (TextUtils.isEmpty(upload.mimeType))
      {
        // Tika judges the type from the copied bytes and its file name; if it throws an
        // IOException the type falls back to application/octet-stream, and the result is saved so
        // a retry skips detection.
        Detector detector = TikaConfig.getDefaultConfig().getDetector();
        MediaType mediaType = null;
        TikaInputStream tis = null;
        try {
          tis = TikaInputStream.get(new FileInputStream(uploadFile));

          Metadata metadata = new Metadata();
          metadata.add(Metadata.RESOURCE_NAME_KEY, uploadFile.getName());

          mediaType = detector.detect(tis, metadata);
          Log.d(tag, "doInBackground: " + upload.documentName + " - got mimeType using Tika: "
              + mediaType);
        } catch (IOException e) {
          Log.e(tag, "doInBackground: " + upload.documentName
              + " - failed to use Tika for mime type detecetion: " + e);
        } finally {
          IOHelper.safelyClose(tis);
        }
        upload.mimeType = mediaType != null ? mediaType.toString() : "application/octet-stream";
        uploadDao.put(upload);
      }

      if (isCancelled()) {
        throw new CancellationException();
      }

      // Checked just before the transfer so an offline device fails fast with NO_NETWORK instead
      // of a CMIS error.
      if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
        throw new DocuShareException(ErrorType.NO_NETWORK);
      }

      // Taken from the copy rather than the source, so for a resized image it is the size of the
      // new JPEG.
      final long dataLength = uploadFile.length();
      // Turns byte counts into UPLOADING progress; when every byte has been read the server may
      // still be working, which is only logged.
      ProgressHelper.Listener listener = new ProgressHelper.Listener() {

        @Override
        public void onProgressCheckPoint(int checkPoint, long bytesTransferred) {
          if (dataLength == bytesTransferred) {
            Log.d(tag, "doInBackground: " + upload.documentName + " - done data transfer,"
                + " waiting for server..");
          }
          ProgressState.DataProgress dataProgress = new ProgressState.DataProgress(dataLength,
              bytesTransferred);
          publishProgress(new ProgressState(100, checkPoint, false,
              ProgressState.Status.UPLOADING, dataProgress));
        }
      };
      ProgressHelper progressHelper = new ProgressHelper(1, dataLength, listener);
      ProgressBufferedInputStream bis = null;

      try {
        // onProgress runs while the CMIS client reads the stream, so throwing
        // CancellationException here aborts the transfer inside createDocument.
        bis = new ProgressBufferedInputStream(new FileInputStream(uploadFile)) {
          @Override
          protected void onProgress(int length) {
            // The task can be cancelled while data is being transferred
            if (isCancelled())
              throw new CancellationException();
            progressHelper.processAdvance(length);
          }
        };
      } catch (FileNotFoundException fe) {
        Log.e(tag, "doInBackground: uploadFile not found = " + uploadFile.getAbsolutePath());
        throw fe;
      }

      // Showing '0' progress for data upload start
      ProgressState.DataProgress dataProgress = new ProgressState.DataProgress(dataLength, 0);
      publishProgress(new ProgressState(100, 0, true, ProgressState.Status.UPLOADING,
          dataProgress));

      ObjectId objectId;
      ContentStream contentStream;

      try {
        String docName = upload.documentName;
        if(upload.isCreateMediaFlow){
          docName = String.valueOf(upload.getCMISProperty(PropertyIds.CONTENT_STREAM_FILE_NAME));
        }
        // On failure the stream is closed here; otherwise the finally block after createDocument
        // closes it.
        contentStream = session.getObjectFactory().createContentStream(docName, dataLength, upload.mimeType, bis);
      } catch (Exception e) {
        Log.e(tag, "doInBackground: " + upload.documentName + ", failed to create"
            + " ContentStream for " + uploadFile.getAbsolutePath());
        IOHelper.safelyClose(bis);
        throw e;
      }

      Log.d(tag, "doInBackground: " + upload.documentName + " - starting data"
          + " transfer..");
      try {
        // The document is created as a major version in the upload's folder with the upload's CMIS
        // properties.
        objectId = session.createDocument( upload.getCMISProperties(), new ObjectIdImpl(upload.folderId),
                contentStream, VersioningState.MAJOR);
      } catch (Exception e) {
        Log.e(tag, "doInBackground: " + upload.documentName + ", failed to create"
            + " Document");
        throw e;
      } finally {
        IOHelper.safelyClose(bis);
      }

      Log.d(tag, "doInBackground: " + upload.documentName + " - document created, id = "
          + objectId);
      // Full data progress with FINISHING marks the transfer done while the created object is
      // fetched.
      dataProgress = new ProgressState.DataProgress(dataLength, dataLength);
      ProgressState progressState = new ProgressState(100, 0, true, ProgressState.Status.FINISHING,
          dataProgress);
      publishProgress(progressState);

      // A copy of the default context with filter "*", so the fetched object carries all its
      // properties.
      OperationContext oContext = new OperationContextImpl(session.getDefaultContext());
      oContext.setFilterString("*");
        com.cymelia.docushare.android.task.model.Result<CmisObject> result = null;
      try {
        result = com.cymelia.docushare.android.task.model.Result.success(session.getObject(objectId, oContext));
      } catch (Exception e) {
        Log.e(tag, "doInBackground: " + upload.documentName + ", failed to fetch"
                + " Document from server");
        throw e;
      }

      return result;

    }

    @Override
    protected void onProgressUpdate(ProgressState... progressStateArray) {
      // After a cancel, updates are dropped so the notification the receiver removed is not posted
      // again and the record is not rewritten.
      if (isCancelled())
        return;
      ProgressState progressState = progressStateArray[0];
      // Every state is persisted; onStartCommand reads these statuses to decide what to resume
      // after a restart.
      upload.progressState = progressState;
      uploadDao.put(upload);
      notificationManager.notify(upload.id, getNotification(progressState));

      sendProgressBroadcast(progressState);

    }

    @Override
    protected void onPostExecute(Result<CmisObject> result) {
      Log.d(tag, "onPostExecute: " + upload.documentName);
      handleTaskFinish(result);
    }

    @Override
    protected void onCancelled(com.cymelia.docushare.android.task.model.Result<CmisObject> result) {
      Log.d(tag, "onCancelled: " + upload.documentName);
      super.onCancelled(result);
      handleTaskFinish(result);
    }

    /**
     * Decodes the source through a FileProvider URI, downsamples it, writes it as JPEG to
     * localFile and copies the EXIF tags. inSampleSize is 100 / imageScalePercents, so 50 gives 2
     * and halves each dimension.
     */
    private void resizeImage(Uri uri, File localFile, int imageScalePercents)
            throws CancellationException, IOException {
      if (imageScalePercents <= 0)
        throw new IllegalArgumentException(
            "imageScalePercents should be greater than 0 for resizing, actual: "
                + imageScalePercents);

      // Locking on the class lets only one upload resize at a time.
      synchronized (UploadService.class) {
        ParcelFileDescriptor fileDescriptor = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options;
        FileOutputStream fos = null;

        File fileToUpload = new File(uri.toString());
        Uri uriStream = FileProvider.getUriForFile(
                UploadService.this.getApplicationContext(),
                "com.cymelia.docushare.android2.fileprovider",
                fileToUpload);
        try {
          fileDescriptor = getContentResolver().openFileDescriptor(uriStream, "r");

          options = new BitmapFactory.Options();
          // A bounds-only decode reads the source width and height without allocating pixels.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
          int srcWidth = options.outWidth;
          int srcHeight = options.outHeight;
          options.inJustDecodeBounds = false;
          options.inSampleSize = 100 / imageScalePercents;

          bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null,
              options);

          // Percentages that don't divide 100 are also scaled to that percentage of the source
          // size. For example, a 1050-pixel width at 30 becomes 1050*30/100 = 315.
          if (100 % imageScalePercents != 0)
            bitmap = Bitmap.createScaledBitmap(bitmap,
                srcWidth * imageScalePercents / 100,
                srcHeight * imageScalePercents / 100, true);

          // Closed and nulled early so the finally block does not close it a second time.
          IOHelper.safelyClose(fileDescriptor);
          fileDescriptor = null;

          if (isCancelled())
            throw new CancellationException();

          fos = new FileOutputStream(localFile, false);
          bitmap.compress(Bitmap.CompressFormat.JPEG, RESIZED_JPEG_QUALITY, fos);
          // Pixel memory is freed right after writing, before the EXIF pass.
          bitmap.recycle();
          bitmap = null;

          IOHelper.safelyClose(fos);
          fos = null;

          if (isCancelled())
            throw new CancellationException();

          // Copy the EXIF tags of the source image to the resized one
          ExifInterface srcExif = ImageHelper.readExifData(uriStream);
          if (srcExif != null) {
            ExifInterface destExif = ImageHelper.readExifData(Uri.fromFile(localFile));
            for (String tag : ImageHelper.EXIF_TAGS) {
              // We don't need image dimension data on the resized picture
              if (tag != ExifInterface.TAG_IMAGE_WIDTH && tag != ExifInterface.TAG_IMAGE_LENGTH) {
                String value = srcExif.getAttribute(tag);
                if (value != null)
                  destExif.setAttribute(tag, value);
              }
            }

            destExif.saveAttributes();
          }
        }
        catch (Throwable t) {
          // Frees the bitmap on any failure before rethrowing; the finally block closes whatever
          // is still open.
          if (bitmap != null)
            bitmap.recycle();
          throw t;
        }
        finally {
          IOHelper.safelyClose(fos);
          IOHelper.safelyClose(fileDescriptor);
        }
      }
    }

    /**
     * Copies the source bytes into uploadFile in 64 KiB blocks, checking for cancellation before
     * each read. A cancelled copy leaves a partial file without setting fileCopied, and its wrong
     * length gets it deleted on the next attempt.
     */
    private void copyFile(Uri uri, File uploadFile) throws CancellationException, IOException {
      ParcelFileDescriptor parcelFileDescriptor;
      InputStream is = null;
      OutputStream os = null;

      // Fails early if the source can't be opened
      IOHelper.safelyClose(getContentResolver().openFileDescriptor(uri, "r"));

      // Any scheme other than content, file included, takes the FileProvider branch below.
      boolean isContentUri = uri.getScheme().equals("content");
      boolean isFileUri = uri.getScheme().equals("file");
      if (isContentUri && !isFileUri) {
        // For content URIs the DATA column may give a file system path; when it does, that path is
        // opened, otherwise the content URI itself.
        String[] column = {MediaStore.Images.Media.DATA};

        Cursor cursor = null;
        try {
          cursor = UploadService.this.getApplicationContext().getContentResolver()
              .query(uri, column, null, null, null);

          String path = null;
          if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (columnIndex != -1)
              path = cursor.getString(columnIndex);
          }
          if (path != null) {
            Uri imageUri = Uri.fromFile(new File(path));
            parcelFileDescriptor =
                getContentResolver().openFileDescriptor(imageUri, "r");
          } else {
            parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
      } else {
        File file = new File(uri.getPath());
        Uri contentDownloadedUri = FileProvider.getUriForFile(UploadService.this.getBaseContext(),
                "com.cymelia.docushare.android2.fileprovider", file);

        parcelFileDescriptor = getContentResolver().openFileDescriptor(contentDownloadedUri, "r");
      }

      try {
        is = new BufferedInputStream(new FileInputStream(parcelFileDescriptor.getFileDescriptor()));
        os = new FileOutputStream(uploadFile, false);

        byte[] buf = new byte[BUF_SIZE];

        while (!isCancelled()) {
          int length = is.read(buf);
          // A read of 0 or -1 bytes ends the loop.
          if (length > 0) {
            os.write(buf, 0, length);
          } else {
            break;
          }
        }

        if (isCancelled())
          throw new CancellationException();

        os.flush();
      } finally {
        IOHelper.safelyClose(parcelFileDescriptor);
        IOHelper.safelyClose(is);
        IOHelper.safelyClose(os);
      }
    }

    /**
     * Returns the source size and MIME type. For file URIs: File.length, which is 0 for a missing
     * file, plus MimeTypeHelper. For other URIs: the SIZE and MIME_TYPE columns, defaulting to -1
     * and null, with the resolver's getType as fallback for an empty type.
     */
    private Pair<Long, String> getLengthAndMimeType(Uri uri) {
      long fileSize;
      String mimeType;

      if ("file".equals(uri.getScheme())) {
        File file = new File(uri.getPath());
        fileSize = file.length();

        mimeType = MimeTypeHelper.getMimeType(getApplicationContext(), uri);
      } else {

        Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.SIZE, MediaStore.Images.Media.MIME_TYPE }, null, null, null);

        fileSize = -1;
        mimeType = null;
        try {
          if (cursor != null && cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex != -1) {
              fileSize = cursor.getLong(sizeIndex);
            }

            int mimeTypeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            if (mimeTypeIndex != -1) {
              mimeType = cursor.getString(mimeTypeIndex);
            }
          }
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        if (TextUtils.isEmpty(mimeType)) {
          mimeType = getContentResolver().getType(uri);
        }
      }

      log("getLengthAndMimeType: length = " + fileSize + ", mimeType = " + mimeType);

      return Pair.create(fileSize, mimeType);
    }

    private void sendProgressBroadcast(ProgressState progressState, CmisObject document) {
      Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
      intent.putExtra("id", upload.id);
      intent.putExtra(KEY_PROGRESS_STATE, progressState);
      intent.putExtra(KEY_DOCUMENT, (Serializable) document);
      // Sent synchronously, so receivers have handled the state before this returns.
      sendLocalBroadcastSync(intent);
    }

    private void sendProgressBroadcast(ProgressState progressState) {
      sendProgressBroadcast(progressState, null);
    }

    /**
     * Runs once per task because the early return skips a second call once the task has left
     * tasks. Cancelled: drops both records and the copy. Success: drops the record and copy and
     * broadcasts DONE with the document. Failure: persists FAILED and keeps a finished copy for a
     * retry.
     */
    private void handleTaskFinish(com.cymelia.docushare.android.task.model.Result<CmisObject> result) {
      if (!tasks.remove(this))
        return;

      notificationManager.cancel(upload.id);

      if (isCancelled()) {
        uploadDao.del(upload.id);
        cancelledUploadsDao.del(upload.id);
        removeUploadFile(getApplicationContext(), upload);
        if (upload.isAudio)
          removeSrcFile(upload);
      } else {
        ProgressState.Status status;
        if (result.success)
          status = ProgressState.Status.DONE;
        else {
          status = ProgressState.Status.FAILED;

          Log.e(tag, "handleTaskFinish: " + upload.documentName + ", failed", result.error);

          if (result.error instanceof CmisBaseException) {
            CmisBaseException cbe = (CmisBaseException) result.error;
            Log.d(tag, "handleTaskFinish: code " + cbe.getCode()
                + ", ExceptionName: " + cbe.getExceptionName()
                + ", ErrorContent = " + cbe.getErrorContent());
          }
        }

        ProgressState progressState = new ProgressState(100, 0, true,
            status, null);
        int strResIdForToast;
        if (result.success) {
          uploadDao.del(upload.id);
          sendProgressBroadcast(progressState, result.data);
          removeUploadFile(getApplicationContext(), upload);
          if (upload.isAudio)
            removeSrcFile(upload);
          strResIdForToast = R.string.upload_new_document_success_toast;
        } else {
          upload.progressState = progressState;
          // Set that upload failed at least once and keep the copied file so
          // that upload can be retried
          upload.failedOnce = true;
          uploadDao.put(upload);
          sendProgressBroadcast(progressState);

          // Only a copy that never finished is deleted, since a partial file cannot be reused.
          if (!upload.fileCopied)
            removeUploadFile(getApplicationContext(), upload);

          // A NO_FREE_FILE_SPACE error gets its own toast text; every other failure uses the
          // generic one.
          if (result.error instanceof DocuShareException
              && ((DocuShareException) result.error).errorType == ErrorType.NO_FREE_FILE_SPACE)
            strResIdForToast = R.string.upload_new_document_failure_toast_no_space;
          else
            strResIdForToast = R.string.upload_new_document_failure_toast;
        }
        toast(getString(strResIdForToast, upload.documentName));
      }
      updateForegroundNotification(tasks.size());
      // The last upload to finish stops the foreground state and the service.
      if (tasks.isEmpty()) {
        stopForegroundIfRequired();
        stopSelf();
      }
    }

    /**
     * UPLOADING shows "sent / total" formatted by fileSizeFunction; every UPLOADING state
     * published here carries dataProgress. Other statuses show their status string.
     */
    private Notification getNotification(ProgressState progressState) {
      String contentText;
      ProgressState.Status status = progressState.status;
      if (status == ProgressState.Status.UPLOADING) {
        ProgressState.DataProgress dataProgress = progressState.dataProgress;

        contentText = fileSizeFunction.apply(dataProgress.progress) + " / "
            + fileSizeFunction.apply(dataProgress.max);
      } else {
        contentText = getString(status.resId);
      }
      notificationBuilder.setContentText(contentText);
      notificationBuilder.setProgress(progressState.percentMax,
          progressState.percentProgress, progressState.indeterminate);

      Notification notification = NotificationUtil.buildNotification(notificationBuilder);
      return notification;
    }

  }

  /**
   * Serializable so it can travel as an intent extra and be stored with the upload record. Every
   * instance built here has percentMax 100.
   */
  public static class ProgressState implements Serializable {
    private static final long serialVersionUID = -3186761445613151682L;

    /**
     * Each status carries the string resource shown as notification text.
     */
    public static enum Status {
      PENDING(R.string.upload_status_pending), PREPARING(
          R.string.upload_status_preparing), UPLOADING(
              R.string.upload_status_uploading), FINISHING(
                  R.string.upload_status_finishing), DONE(
                      R.string.upload_status_done), FAILED(R.string.upload_status_failed);
      public final int resId;

      private Status(int resId) {
        this.resId = resId;
      }
    }

    /**
     * Byte counts of the transfer: max is the copy's length, progress the bytes read so far.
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

    public final int percentMax;
    public final int percentProgress;
    public final boolean indeterminate;
    public final Status status;
    public final DataProgress dataProgress;

    public ProgressState(int max, int progress, boolean indeterminate, Status status,
        DataProgress dataProgress) {
      this.percentMax = max;
      this.percentProgress = progress;
      this.indeterminate = indeterminate;
      this.status = status;
      this.dataProgress = dataProgress;
    }

    @Override
    public String toString() {
      return "ProgressState [percentMax=" + percentMax + ", percentProgress=" + percentProgress
          + ", indeterminate=" + indeterminate + ", status=" + status + ", dataProgress="
          + dataProgress + "]";
    }
  }

  private BroadcastReceiver cancelUploadReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Without an "id" extra the id is 0, and the loop matches only an upload whose id is 0.
      int cancelUploadId = intent.getIntExtra("id", 0);

      log("onReceive: uploadId = " + cancelUploadId);

      for (final UploadTask task : tasks) {
        if (task.upload.id == cancelUploadId) {
          log("onReceive: going to cancel upload for " + task.upload.documentName);

          // cancel(false) does not interrupt; the task stops at its next isCancelled check or its
          // next stream read.
          task.cancel(false);
          notificationManager.cancel(cancelUploadId);
          // Minus one because the cancelled task stays in tasks until handleTaskFinish removes it.
          updateForegroundNotification(tasks.size() - 1);

          intent.putExtra(KEY_CANCEL_UPLOAD_HANDLED, true);
          break;
        }
      }
    }
  };

  public static void start(Context context, NewDocumentUpload newDocumentUpload) {
    // Wraps one upload in a list so both entry points send the same ArrayList extra.
    start(context, Lists.newArrayList(newDocumentUpload));
  }

  public static void start(Context context, ArrayList<NewDocumentUpload> newDocumentUploads) {
    Intent intent = new Intent(context, UploadService.class);
    // An ArrayList is passed because the extra must be Serializable; onStartCommand reads it back
    // under the same key.
    intent.putExtra(KEY_NEW_DOCUMENT_UPLOADS, newDocumentUploads);

    context.startService(intent);
  }

}
