/*
 * Runs uploads of new document versions to a CMIS repository from an Android foreground service.
 * Each start intent carries one NewVersionUpload. A sticky restart with a null intent instead
 * resumes the unfinished uploads kept in the DAO. Every upload becomes an UploadNewVersionTask,
 * which copies the source content into a private directory, settles a MIME type, fetches the
 * current document and checks the copy in as a new version. Each progress step updates a
 * per-upload notification, the persisted upload record and a local broadcast. The shared tasks
 * list drives the foreground notification count and decides when the service stops; cancellation
 * arrives as a local broadcast carrying an upload id.
 */
package com.cymelia.docushare.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.cymelia.docushare.android.R;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.function.filesize.NormalFileSizeFunction;
import com.cymelia.docushare.android.helpers.AndroidVersions;
import com.cymelia.docushare.android.helpers.FileCache;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.NotificationUtil;
import com.cymelia.docushare.android.helpers.network.NetworkHelper;
import com.cymelia.docushare.android.helpers.progress.ProgressBufferedInputStream;
import com.cymelia.docushare.android.helpers.progress.ProgressHelper;
import com.cymelia.docushare.android.model.bean.NewVersionUpload;
import com.cymelia.docushare.android.model.dao.CancelledNewVersionUploadDao;
import com.cymelia.docushare.android.model.dao.NewVersionUploadDao;
import com.cymelia.docushare.android.model.preferences.ApplicationPreferences;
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.ObjectFactory;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class UploadNewVersionService extends BaseService {

	/**
	 * Intent extra key under which onStartCommand expects the serialized NewVersionUpload to run.
	 */
	public static final String KEY_NEW_VERSION_UPLOAD = "new_version_upload";
	public static final String KEY_DOCUMENT = "document";

	/**
	 * Extra key on ACTION_UPLOAD_PROGRESS broadcasts that carries the current ProgressState.
	 */
	public static final String KEY_PROGRESS_STATE = "progress_state";

	/**
	 * Local broadcast action that cancels one upload; the intent must carry the upload id as the
	 * int extra "id".
	 */
	public static final String ACTION_CANCEL_UPLOAD = UploadNewVersionService.class.getName() + ".cancel";
	private BroadcastReceiver cancelUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields 0, so only an upload whose id is 0 could match.
			int uploadId = intent.getIntExtra("id", 0);
			log("onReceive: uploadId = " + uploadId);
			for (UploadNewVersionTask task : tasks) {
				if (task.upload.id == uploadId) {
					log("onReceive: going to cancel upload for " + task.upload.newVersionDocumentName);
					// Passing false asks for no thread interruption, so running work stops at its
					// own isCancelled checks in the copy loop, between steps and inside the
					// progress stream.
					task.cancel(false);

					// The per-upload notification uses the upload id as its notification id, so it
					// is removed at once instead of waiting for the task to finish.
					notificationManager.cancel(uploadId);

					// The cancelled task stays in tasks until handleTaskFinish runs, so one is
					// subtracted to show the count that will remain.
					updateForegroundNotification(tasks.size() - 1);

					// Only the first task with a matching id is cancelled.
					break;
				}
			}
		}
	};

	public static final String ACTION_UPLOAD_PROGRESS = UploadNewVersionService.class.getName() + ".upload_progress";

	/**
	 * Chunk size in bytes used by copyFile when copying source content into the private directory.
	 */
	private static final int BUF_SIZE = 65536;
	public static final String UPLOAD_NEW_VERSION_DIR_NAME = "upload_new_version";

	/**
	 * Running tasks: each adds itself in onPreExecute and removes itself in handleTaskFinish, and
	 * its size feeds the foreground notification text and the stop decision.
	 */
	private final ArrayList<UploadNewVersionTask> tasks = new ArrayList<UploadNewVersionTask>();

	/**
	 * A pool of one thread, so uploads handed to it run one after another in submission order.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1);

	private NotificationManager notificationManager;
	private Notification.Builder foregroundNotificationBuilder;
	/**
	 * Set once by startForegroundIfRequired; foreground notification updates and stopForeground
	 * only act when it is true.
	 */
	private boolean startedForeground;

	private NewVersionUploadDao uploadDao;
	private CancelledNewVersionUploadDao cancelledUploadsDao;

	private ApplicationPreferences prefs;
	private FileCache fileCache;
	private NormalFileSizeFunction fileSizeFunction;

	private File uploadDir;

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = new ApplicationPreferences(this);
		fileCache = FileCache.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This builder is reused and mutated for every foreground notification refresh.
		foregroundNotificationBuilder = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_notification_drawer_white);

		// From Android O a notification needs a channel, so a low-importance silent channel is
		// registered and attached to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mChannel = new NotificationChannel(channelId, "Upload New Version", NotificationManager.IMPORTANCE_LOW);
			mChannel.setSound(null, null);
			mChannel.setDescription("Upload New Version of Docushare document");
			notificationManager.createNotificationChannel(mChannel);
			foregroundNotificationBuilder.setChannelId(channelId);
		}

		foregroundNotificationBuilder.setContentText("Upload New Version");
		foregroundNotificationBuilder.setAutoCancel(true);

		if (AndroidVersions.isAtLeastJellyBean()) {
			foregroundNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		}

		uploadDao = new NewVersionUploadDao(this);
		cancelledUploadsDao = new CancelledNewVersionUploadDao(this);

		// The cancel receiver stays registered for the whole service lifetime and is unregistered
		// in onDestroy.
		registerLocalReceiver(cancelUploadReceiver, new IntentFilter(ACTION_CANCEL_UPLOAD));

		uploadDir = new File(getFilesDir(), UPLOAD_NEW_VERSION_DIR_NAME);
		// Creates only the last directory level; its parent is the app's files directory.
		if (!uploadDir.exists()) {
			uploadDir.mkdir();
		}

		fileSizeFunction = new NormalFileSizeFunction(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			// The upload record arrives serialized in the intent extra, so the task works on its
			// own copy and persists changes through uploadDao.
			NewVersionUpload upload = (NewVersionUpload) intent.getSerializableExtra(KEY_NEW_VERSION_UPLOAD);
			startUploadTask(upload);
		} else {
			// A null intent means the system restarted the sticky service, so unfinished work is
			// rebuilt from the persisted uploads.
			for (NewVersionUpload upload : uploadDao.asList()) {
				// An upload with an entry in the cancelled store is removed from both stores and
				// not resumed.
				if (cancelledUploadsDao.get(upload.id) != null) {
					cancelledUploadsDao.del(upload.id);
					uploadDao.del(upload.id);

					continue;
				}

				// PENDING, PREPARING and UPLOADING restart the task from its first step, which
				// skips the copy when fileCopied is set and the copy still exists. Ended or
				// FINISHING records are only deleted.
				switch (upload.progressState.status) {
					case PENDING:
					case PREPARING:
					case UPLOADING: {
						startUploadTask(upload);
						break;
					}
					case DONE:
					case FAILED:
					case FINISHING: {
						uploadDao.del(upload.id);

						break;
					}
					default: {
						break;
					}
				}
			}
		}

		// START_STICKY makes the system recreate the service after it is killed and call this
		// method with a null intent, which triggers the resume branch above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterLocalReceiver(cancelUploadReceiver);

		// shutdown refuses new work but lets already submitted tasks run.
		executor.shutdown();
	}

	/**
	 * Channel id for the foreground notification, separate from the per-upload progress channel.
	 */
	private String channelId = "id_upload_new";
	private NotificationChannel mChannel;

	private void startUploadTask(NewVersionUpload upload) {
		// The session comes from the upload's account; a null session is turned into a GENERIC
		// failure inside produceResult.
		UploadNewVersionTask task = new UploadNewVersionTask(upload, getSession(upload.accountId));
		task.executeOnExecutor(executor);
	}

	/**
	 * Enters foreground at most once per service instance, using the shared builder's current
	 * text.
	 */
	private void startForegroundIfRequired() {
		if (!startedForeground) {
			startedForeground = true;

			Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
			startForeground(NotificationId.UPLOAD_NEW_VERSION_SERVICE_FOREGROUND.id, notification);
		}
	}

	/**
	 * Takes the count as a parameter because the cancel receiver passes a count that excludes the
	 * task being cancelled. For example, 3 active uploads give the plural form for 3.
	 */
	private void updateForegroundNotification(int numberOfActiveUploads) {
		if (startedForeground) {
			String itemsCount = getResources().getQuantityString(R.plurals.documents_count,
					numberOfActiveUploads, numberOfActiveUploads);
			String text = getString(R.string.uploading_new_versions_notification, itemsCount);
			foregroundNotificationBuilder.setContentText(text);

			Notification notification = NotificationUtil.buildNotification(foregroundNotificationBuilder);
			notificationManager.notify(NotificationId.UPLOAD_NEW_VERSION_SERVICE_FOREGROUND.id, notification);
		}
	}

	private void stopForegroundIfRequired() {
		// Leaves foreground only when no task remains; true also removes the foreground
		// notification.
		if (startedForeground && tasks.isEmpty()) {
			stopForeground(true);
		}
	}

	private void removeUploadFile(NewVersionUpload upload) {
		// Uses the same name that produceResult copies into, so this deletes the private copy for
		// that upload.
		File file = new File(uploadDir, upload.getUploadFileName());
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Runs one upload with a NewVersionUpload parameter, ProgressState progress values and the new
	 * version's object id as its String result. It owns a notification keyed by upload.id.
	 */
	private class UploadNewVersionTask extends ResultTask<NewVersionUpload, ProgressState, String> {

		/**
		 * The per-upload progress notifications use their own default-importance silent channel,
		 * separate from the service's low-importance channel.
		 */
		private String channelId = "id_upload_progress";
		private NotificationChannel progressChannel;
		public final NewVersionUpload upload;

		private final String tag = UploadNewVersionTask.class.getSimpleName();
		private final Session session;
		/**
		 * Shadows the service's field of the same name and is fetched from the same system
		 * service.
		 */
		private NotificationManager notificationManager;
		private Notification.Builder builder;

		public UploadNewVersionTask(NewVersionUpload upload, Session session) {
			this.upload = upload;

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Ongoing notifications cannot be swiped away while the upload runs.
			builder = new Notification.Builder(UploadNewVersionService.this)
					.setContentTitle(upload.newVersionDocumentName)
					.setSmallIcon(R.drawable.ic_upload_notification)
					.setOngoing(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				progressChannel = new NotificationChannel(channelId, "PROGRESS CHANNEL", NotificationManager.IMPORTANCE_DEFAULT);
				progressChannel.setDescription("Docushare Channel - Upload New Service");
				progressChannel.setSound(null, null);
				notificationManager.createNotificationChannel(progressChannel);
				builder.setChannelId(channelId);
			}

			builder.setContentText("Upload New Version");
			builder.setAutoCancel(true);

			if (AndroidVersions.isAtLeastJellyBean()) {
				builder.setPriority(Notification.PRIORITY_HIGH);
			}

			this.session = session;
		}

		@Override
		protected void onPreExecute() {
			Log.d(tag, "onPreExecute: " + upload.newVersionDocumentName);

			// The task is added before the count is shown, so the foreground text includes this
			// upload.
			tasks.add(this);

			startForegroundIfRequired();
			updateForegroundNotification(tasks.size());

			// An indeterminate bar out of 100, shown until real byte counts exist.
			ProgressState state = new ProgressState(100, 0, true, ProgressState.Status.PENDING, null);
			notificationManager.notify(upload.id, getNotification(state));

			sendProgressBroadcast(state);
		}

		@Override
		protected Result<String> produceResult(NewVersionUpload... params) throws Exception {
			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName);

			if (session == null) {
				throw new DocuShareException(ErrorType.GENERIC, new IllegalArgumentException("session is null"));
			}

			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.PREPARING, null));

			Uri uri = Uri.parse(upload.uri);
			File uploadFile = new File(uploadDir, upload.getUploadFileName());

			//preparing to copy file
			Pair<Long, String> lengthAndMimeType = getLengthAndMimeType(uri);
			// The size is -1 when the source reports none, and such a value never equals a file
			// length.
			long fileSize = lengthAndMimeType.first;
			// A leftover copy whose length differs from the source, such as 4 MB left from an
			// interrupted copy of a 10 MB file, is deleted so copying starts fresh.
			if (uploadFile.exists() && fileSize != uploadFile.length()) {
				uploadFile.delete();
			}

			if (isCancelled()) {
				throw new CancellationException();
			}

			//fix state on copy file failure
			if (upload.fileCopied && !uploadFile.exists()) {
				// The persisted flag claims a copy that no longer exists, so it is reset and saved
				// to force a new copy.
				upload.fileCopied = false;
				uploadDao.put(upload);
			}

			//copy file
			if (!upload.fileCopied) {
				// The free-space check uses the source size before any byte is written.
				if (ErrorHelper.isNoFreeFileSpace(fileSize)) {
					throw new DocuShareException(ErrorType.NO_FREE_FILE_SPACE, null);
				}

				// Failures map to error types: a missing source becomes FILE_NOT_FOUND, an I/O
				// error during cancellation becomes a cancellation, and other I/O errors may be
				// turned into a no-free-space error based on fileSize.
				try {
					copyFile(uri, uploadFile);
				} catch (CancellationException ce) {
					throw ce;
				} catch (FileNotFoundException fnfe) {
					Log.e(tag, "doInBackground: file not found, uri = " + upload.uri);
					throw new DocuShareException(ErrorType.FILE_NOT_FOUND, fnfe);
				} catch (IOException e) {
					if (isCancelled()) {
						throw new CancellationException();
					} else {
						Log.e(tag, "doInBackground: failed to copy file, uri = " + upload.uri, e);
						throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, fileSize);
					}
				}

				// The flag and MIME type are saved only after a complete copy, so a restarted task
				// can skip copying.
				upload.fileCopied = true;
				upload.mimeType = lengthAndMimeType.second;
				uploadDao.put(upload);
			}

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - file copied");

			if (isCancelled()) {
				throw new CancellationException();
			}

			// When the source gave no MIME type, Tika detects it from the copied bytes.
			if (TextUtils.isEmpty(upload.mimeType)) {
				Detector tikaDetector = TikaConfig.getDefaultConfig().getDetector();
				MediaType mediaType = null;

				TikaInputStream tikaStream = null;
				try {
					tikaStream = TikaInputStream.get(new FileInputStream(uploadFile));

					Metadata tikaMetadata = new Metadata();
					// The resource name lets Tika also weigh the file name's extension.
					tikaMetadata.add("resourceName", uploadFile.getName());

					mediaType = tikaDetector.detect(tikaStream, tikaMetadata);
					Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - got mimeType using Tika: " + mediaType);
				} catch (IOException exception) {
					Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + " - failed to use Tika for mime type detecetion: " + exception);
				} finally {
					IOHelper.safelyClose(tikaStream);
				}

				// Failed or empty detection falls back to application/octet-stream, and the value
				// is saved so later runs skip detection.
				upload.mimeType = (mediaType != null ? mediaType.toString() : "application/octet-stream");
				uploadDao.put(upload);
			}

			if (isCancelled()) {
				throw new CancellationException();
			}

			if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
				throw new DocuShareException(ErrorType.NO_NETWORK);
			}

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - getting current document..");

			Document currentDocument;
			try {
				// Fetches the document to check in against; any failure is converted by
				// ErrorHelper into a task error.
				currentDocument = (Document) session.getObject(upload.currentDocumentId);
			} catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to get current document");
				throw ErrorHelper.convertSimpleSessionActionError(e);
			}

			if (isCancelled()) {
				throw new CancellationException();
			}

			// The byte total comes from the private copy, not from the size reported by the
			// source.
			final long uploadFileLen = uploadFile.length();
			ProgressHelper.Listener progressListener = new ProgressHelper.Listener() {
				@Override
				public void onProgressCheckPoint(int percent, long progress) {
					// When all bytes have been read the transfer is complete, but checkIn still
					// waits for the server's reply.
					if (uploadFileLen == progress) {
						Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - done checkIn data transfer, waiting for server..");
					}

					ProgressState.DataProgress dpr = new ProgressState.DataProgress(uploadFileLen, progress);
					publishProgress(new ProgressState(100, percent, false, ProgressState.Status.UPLOADING, dpr));
				}
			};

			// Turns byte counts read from the copy into percent checkpoints against uploadFileLen,
			// delivered to progressListener.
			final ProgressHelper progressHelper = new ProgressHelper(1, uploadFileLen, progressListener);

			InputStream progressInputStream;
			try {
				progressInputStream = new ProgressBufferedInputStream(new FileInputStream(uploadFile)) {
					@Override
					protected void onProgress(int data) {
						// Throwing from inside the stream aborts checkIn mid-transfer when the
						// task has been cancelled.
						if (UploadNewVersionTask.this.isCancelled()) {
							throw new CancellationException();
						}

						progressHelper.processAdvance(data);
					}
				};
			} catch (FileNotFoundException fnfe) {
				Log.e(tag, "doInBackground: uploadFile not found = " + uploadFile.getAbsolutePath());
				throw new DocuShareException(ErrorType.FILE_NOT_FOUND, fnfe);
			}

			// Switches to UPLOADING with 0 of uploadFileLen bytes before the transfer starts.
			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.UPLOADING,
					new ProgressState.DataProgress(uploadFileLen, 0)));

			ContentStream contentStream = null;
			try {
				ObjectFactory of = session.getObjectFactory();
				// The stream belongs to the content stream from here on. It is closed here when
				// creation fails, and otherwise closed after checkIn in its finally block.
				contentStream = of.createContentStream(upload.newVersionDocumentName, uploadFileLen, upload.mimeType, progressInputStream);
			} catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to create ContentStream for " + uploadFile.getAbsolutePath());
				IOHelper.safelyClose(progressInputStream);
				throw ErrorHelper.convertSimpleSessionActionError(e);
			}

			// The network is checked again just before the transfer, and the stream is closed
			// before failing.
			if (!NetworkHelper.isAnyNetworkConnected(getApplicationContext())) {
				IOHelper.safelyClose(progressInputStream);
				throw new DocuShareException(ErrorType.NO_NETWORK);
			}

			ObjectId newVersionId;
			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - starting checkIn data transfer..");
			try {
				// In OpenCMIS the arguments are: major version true, no property changes, the new
				// content and the check-in comment; it returns the id of the new version.
				newVersionId = currentDocument.checkIn(true, null, contentStream, upload.newVersionComments);
			} catch (Exception e) {
				Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to checkIn privateWorkingCopy");
				throw ErrorHelper.convertSimpleSessionActionError(e);
			} finally {
				IOHelper.safelyClose(progressInputStream);
			}

			Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - new version created, id = " + newVersionId);

			// FINISHING shows all bytes sent while the cache step below runs.
			publishProgress(new ProgressState(100, 0, true, ProgressState.Status.FINISHING,
					new ProgressState.DataProgress(uploadFileLen, uploadFileLen)));

			// With the download cache enabled the document is fetched again and the uploaded copy
			// is stored as its cached content. A fetch failure is only logged and does not fail
			// the upload.
			if (prefs.getUseDownloadCache()) {
				Log.d(tag, "doInBackground: " + upload.newVersionDocumentName + " - re-getting document..");

				Document reGotDoc;
				try {
					reGotDoc = (Document) session.getObject(upload.currentDocumentId);
				} catch (Exception e) {
					reGotDoc = null;
					Log.e(tag, "doInBackground: " + upload.newVersionDocumentName + ", failed to re-get document", e);
				}

				if (reGotDoc != null) {
					fileCache.putDocumentContent(upload.accountId, reGotDoc, uploadFile);
				}
			}

			return Result.success(newVersionId.getId());
		}

		@Override
		protected void onCancelled(Result<String> result) {
			Log.d(tag, "onCancelled: " + upload.newVersionDocumentName);

			// Both the cancelled and the completed path end in handleTaskFinish, which decides by
			// isCancelled what to clean up.
			super.onCancelled(result);
			handleTaskFinish(result);
		}

		@Override
		protected void onPostExecute(Result<String> result) {
			Log.d(tag, "onPostExecute: " + upload.newVersionDocumentName);
			handleTaskFinish(result);
		}

		@Override
		protected void onProgressUpdate(ProgressState... values) {
			// Progress arriving after cancellation is dropped, so the record is not rewritten and
			// the notification cancelled by the receiver is not posted again.
			if (!isCancelled()) {
				ProgressState progress = values[0];

				upload.progressState = progress;
				// Each update is persisted, so a sticky restart reads the last known status.
				uploadDao.put(upload);

				notificationManager.notify(upload.id, getNotification(progress));

				sendProgressBroadcast(progress);
			}
		}

		/**
		 * Copies the source into uploadFile with append off, reading BUF_SIZE chunks until end of
		 * stream or cancellation.
		 */
		private void copyFile(Uri uri, File uploadFile) throws CancellationException, IOException {
			ParcelFileDescriptor parcelDescr = null;
			InputStream in = null;
			OutputStream out = null;

			try {
				parcelDescr = getContentResolver().openFileDescriptor(uri, "r");
				in = new BufferedInputStream(new FileInputStream(parcelDescr.getFileDescriptor()));
				out = new FileOutputStream(uploadFile, false);

				byte[] buf = new byte[BUF_SIZE];
				int len;
				while (!isCancelled()) {
					len = in.read(buf);
					// read returns -1 at end of stream, and a 0-byte read is treated the same.
					if (len <= 0) {
						break;
					}
					out.write(buf, 0, len);
				}

				// A cancelled loop leaves a partial file, so the exception tells the caller the
				// copy is incomplete.
				if (isCancelled()) {
					throw new CancellationException();
				}

				out.flush();
			} finally {
				// All three handles are closed on every path.
				IOHelper.safelyClose(parcelDescr);
				IOHelper.safelyClose(in);
				IOHelper.safelyClose(out);
			}
		}

		/**
		 * For file URIs the size comes from File.length and no MIME type is found. Otherwise the
		 * resolver is queried for size and MIME columns, and its getType is the MIME fallback. A
		 * size not found stays -1.
		 */
		private Pair<Long, String> getLengthAndMimeType(Uri uri) {
			long size = -1;
			String mimeType = null;
			if ("file".equals(uri.getScheme())) {
				File file = new File(uri.getPath());

				size = file.length();
			} else {

				ContentResolver cr = getContentResolver();
				String[] cols = new String[] {OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};

				Cursor cursor = cr.query(uri, cols, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							int colIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
							// The columns are looked up by name because a provider may not return
							// every requested column.
							if (colIdx != -1) {
								size = cursor.getLong(colIdx);
							}

							colIdx = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
							if (colIdx != -1) {
								mimeType = cursor.getString(colIdx);
							}
						}
					} finally {
						cursor.close();
					}
				}

				if (TextUtils.isEmpty(mimeType)) {
					mimeType = cr.getType(uri);
				}
			}

			log("getLengthAndMimeType: length = " + size + ", mimeType = " + mimeType);

			return Pair.create(size, mimeType);
		}

		/**
		 * Sends synchronously and returns the same intent, so the caller can read the
		 * task_result_processed extra from it afterwards.
		 */
		private Intent sendProgressBroadcast(ProgressState progress) {
			Intent intent = new Intent(ACTION_UPLOAD_PROGRESS);
			intent.putExtra("id", upload.id);
			intent.putExtra(KEY_PROGRESS_STATE, progress);

			sendLocalBroadcastSync(intent);

			return intent;
		}

		private void handleTaskFinish(Result<String> result) {
			// Captured before any cleanup, so the branch below reflects whether the task was
			// cancelled.
			boolean taskWasCancelled = isCancelled();

			// remove returns false when this task is not in the list, and then nothing below runs.
			boolean taskRemoved = tasks.remove(this);
			if (taskRemoved) {
				notificationManager.cancel(upload.id);

				// A cancelled upload leaves no trace: both records and the private copy are
				// deleted and no toast is shown.
				if (taskWasCancelled) {
					uploadDao.del(upload.id);
					cancelledUploadsDao.del(upload.id);
					removeUploadFile(upload);
				} else {
					ProgressState.Status status;
					int newVersionErrorTypeOrdinal;

					if (result.success) {
						status = ProgressState.Status.DONE;
						newVersionErrorTypeOrdinal = -1;
					} else {
						status = ProgressState.Status.FAILED;

						Log.e(tag, "handleTaskFinish: " + upload.newVersionDocumentName + ", failed", result.error);

						DocuShareException errorToProcess;
						if (result.error instanceof DocuShareException) {
							errorToProcess = (DocuShareException) result.error;
						} else {
							// Errors of other types are wrapped as GENERIC, so every failure has
							// an ErrorType whose ordinal can be stored.
							errorToProcess = new DocuShareException(ErrorType.GENERIC, result.error);
						}

						// The ordinal is saved on the upload so the failure kind survives in the
						// DAO; -1 means no error.
						newVersionErrorTypeOrdinal = errorToProcess.errorType.ordinal();
						Throwable cause = errorToProcess.getCause();
						// CMIS error details are only logged.
						if (cause instanceof CmisBaseException) {
							CmisBaseException cmisEx = (CmisBaseException) cause;
							Log.d(tag, "handleTaskFinish: code "
									+ cmisEx.getCode()
									+ ", ExceptionName: "
									+ cmisEx.getExceptionName()
									+ ", ErrorContent = "
									+ cmisEx.getErrorContent());
						}
					}

					// Final state with zero percent values and no byte counts, broadcast and
					// persisted as DONE or FAILED.
					ProgressState progress = new ProgressState(0, 0, false, status, null);

					boolean toastIsShownFromUi;
					int messageResId;

					if (result.success) {
						upload.errorTypeOrdinal = -1;
						upload.progressState = progress;
						uploadDao.put(upload);

						Intent intent = sendProgressBroadcast(progress);
						// A receiver marks the intent when the UI handles the result itself;
						// otherwise a toast is shown below.
						toastIsShownFromUi = intent.getBooleanExtra("task_result_processed", false);

						messageResId = R.string.upload_new_version_success_toast;
						// After a successful check-in the private copy is deleted.
						removeUploadFile(upload);
					} else {
						upload.errorTypeOrdinal = newVersionErrorTypeOrdinal;
						upload.progressState = progress;
						uploadDao.put(upload);

						Intent intent = sendProgressBroadcast(progress);
						toastIsShownFromUi = intent.getBooleanExtra("task_result_processed", false);

						// A fully copied file is kept after a failure so a later run can skip the
						// copy; a partial one is deleted.
						if (!upload.fileCopied) {
							removeUploadFile(upload);
						}

						// The index is valid because this ordinal came from an ErrorType in the
						// failure branch.
						ErrorType errorType = ErrorType.values()[newVersionErrorTypeOrdinal];
						messageResId = (errorType == ErrorType.NO_FREE_FILE_SPACE ?
								R.string.upload_new_version_failure_toast_no_space :
								R.string.upload_new_version_failure_toast);
					}

					if (!toastIsShownFromUi) {
						toast(getString(messageResId, upload.newVersionDocumentName));
					}
				}

				// The count is refreshed after removal, and the service leaves foreground and
				// stops itself once the last task ends.
				updateForegroundNotification(tasks.size());

				if (tasks.isEmpty()) {
					stopForegroundIfRequired();
					stopSelf();
				}
			}
		}

		private Notification getNotification(ProgressState progress) {
			ProgressState.Status status = progress.status;
			String text;

			// While uploading, the text shows sent and total bytes formatted by fileSizeFunction;
			// every other status shows its string resource.
			if (status == ProgressState.Status.UPLOADING) {
				ProgressState.DataProgress dataProgress = progress.dataProgress;
				text = fileSizeFunction.apply(dataProgress.progress) + " / " + fileSizeFunction.apply(dataProgress.max);
			} else {
				text = getString(status.resId);
			}

			builder.setContentText(text);
			// For example PENDING passes (100, 0, true) for an indeterminate bar, while an
			// UPLOADING checkpoint passes (100, percent, false).
			builder.setProgress(progress.percentMax, progress.percentProgress,
					progress.indeterminate);

			return NotificationUtil.buildNotification(builder);
		}
	}

	/**
	 * An immutable progress snapshot, serializable so it can travel in broadcast extras and be
	 * saved on the upload record.
	 */
	public static class ProgressState implements Serializable {
		private static final long serialVersionUID = -3186761445613151682L;

		public final int percentMax;
		public final int percentProgress;
		public final boolean indeterminate;
		public final Status status;
		public final DataProgress dataProgress;

		public ProgressState(int percentMax, int percentProgress, boolean indeterminate,
				Status status, DataProgress dataProgress) {
			this.percentMax = percentMax;
			this.percentProgress = percentProgress;
			this.indeterminate = indeterminate;
			this.status = status;
			this.dataProgress = dataProgress;
		}

		@Override
		public String toString() {
			return "ProgressState ["
					+ "percentMax=" + percentMax
					+ ", percentProgress=" + percentProgress
					+ ", indeterminate=" + indeterminate
					+ ", status=" + status
					+ ", dataProgress=" + dataProgress + "]";
		}

		/**
		 * Each status carries the string resource shown in the notification when no byte counts
		 * are displayed.
		 */
		public enum Status {
			PENDING(R.string.upload_new_version_status_pending),
			PREPARING(R.string.upload_new_version_status_preparing),
			UPLOADING(R.string.upload_new_version_status_uploading),
			FINISHING(R.string.upload_new_version_status_finishing),
			DONE(R.string.upload_new_version_status_done),
			FAILED(R.string.upload_new_version_status_failed);

			public final int resId;

			private Status(int resId) {
				this.resId = resId;
			}
		}

		/**
		 * Byte counts for an upload: max is the copy's length and progress is the number of bytes
		 * read so far.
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
				return "DataProgress ["
						+ "max=" + max
						+ ", progress=" + progress + "]";
			}
		}
	}
}
