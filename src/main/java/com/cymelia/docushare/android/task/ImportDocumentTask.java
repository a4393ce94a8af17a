/*
 * Imports a document from a content URI into app storage. Its bytes are copied into a file named
 * by the request timestamp, and the mime type is detected from the content when the given one is
 * empty or a wildcard. For types supported for in-app preview, a second "preview_" file is written
 * as HTML. A record of the stored file, its display name, type, size and optional preview path is
 * then saved through ImportedDocumentsDao and returned. Failures are mapped to DocuShareException
 * types, while CancellationException passes through so a cancelled task stays cancelled.
 */
package com.cymelia.docushare.android.task;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.cymelia.docushare.android.error.DocuShareException;
import com.cymelia.docushare.android.error.ErrorHelper;
import com.cymelia.docushare.android.error.ErrorType;
import com.cymelia.docushare.android.helpers.HtmlHelper;
import com.cymelia.docushare.android.helpers.IOHelper;
import com.cymelia.docushare.android.helpers.MimeTypeHelper;
import com.cymelia.docushare.android.model.bean.ImportedDocument;
import com.cymelia.docushare.android.model.dao.document.ImportedDocumentsDao;
import com.cymelia.docushare.android.provider.ImportedDocumentProvider;
import com.cymelia.docushare.android.task.base.DataTask;
import com.cymelia.docushare.android.task.param.ImportDocumentParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class ImportDocumentTask extends DataTask<ImportDocumentParam, Void, ImportedDocument> {

	private static final String TAG = ImportDocumentTask.class.getSimpleName();

	@Override
	protected ImportedDocument produceData(ImportDocumentParam... args) throws Exception {
		ImportDocumentParam taskParam = args[0];
		String timestamp = String.valueOf(taskParam.timestamp);

		try {
			File saveFile = ImportedDocumentProvider.HELPER.getDocument(taskParam.context, timestamp);
			File previewFile = ImportedDocumentProvider.HELPER.getDocument(taskParam.context, "preview_" + timestamp);

			// Opened read-only and closed separately from the Closer, which owns only the streams
			// wrapped around this descriptor.
			ParcelFileDescriptor pfd = taskParam.context.getContentResolver().openFileDescriptor(taskParam.uri, "r");

			Closer closer = Closer.create();
			String mimeTypeLocal = taskParam.mimetype;
			Log.d(TAG, "produceData: mimetype: " + mimeTypeLocal);

			boolean isPreviewCreated = false;
			try {
				InputStream source = closer.register(new BufferedInputStream(new FileInputStream(pfd.getFileDescriptor())));
				OutputStream destination = closer.register(new FileOutputStream(saveFile, false));
				// The full copy is written before detection or preview work, so both later steps
				// read the local file rather than the URI.
				ByteStreams.copy(source, destination);
				
				IOHelper.safelyClose(pfd);
				// already closed, nothing left for the finally block
				pfd = null;

				// Size of the local copy, given to the no-free-space conversion when writing the
				// preview fails.
				final long docSize = saveFile.length();
				// Mime type missing or only a wildcard: detect it from the content
				if (TextUtils.isEmpty(mimeTypeLocal) || mimeTypeLocal.endsWith("/*")) {
					// try to get mimeType using tikaConfig
					Detector detector = TikaConfig.getDefaultConfig().getDetector();
					TikaInputStream stream = null;
					try {
						stream = TikaInputStream.get(new FileInputStream(saveFile));
						MediaType type = detector.detect(stream, new Metadata());
						mimeTypeLocal = type.toString();
						Log.d(TAG, "produceData: got mimeType using Tika: " + type);
					} catch (IOException e) {
						Log.e(TAG, "produceData: failed to use Tika for mime type detecetion: " + e);
						if(isCancelled()) {
							throw new CancellationException();
						}
					} finally {
						IOHelper.safelyClose(stream);
					}
				}

				// HTML is previewed as an exact copy of the saved file, while other supported
				// types get HTML generated by createPreviewContent.
				if (MimeTypeHelper.isSupportedForInAppPreview(mimeTypeLocal)) {
					if (MimeTypeHelper.isHtml(mimeTypeLocal)) {
						try {
							Files.copy(saveFile, previewFile);
						} catch (IOException e) {
							if(isCancelled()) {
								throw new CancellationException();
							}
							throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, docSize);
						}
					} else {
						try {
							createPreviewContent(saveFile, previewFile, mimeTypeLocal);
						} catch (IOException e) {
							if(isCancelled()) {
								throw new CancellationException();
							}
							throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, docSize);
						} catch (Throwable e) {
							throw ErrorHelper.convertSimpleSessionActionError(e);
						}
					}
					isPreviewCreated = true;
				}
			} catch (IOException e) {
				// rethrow records e as the primary failure, so an exception from closing the
				// streams in the finally block does not replace it.
				throw closer.rethrow(e);
			} finally {
				IOHelper.safelyClose(pfd);
				closer.close();
			}

			// A null preview path marks a document with no in-app preview.
			String previewPath = isPreviewCreated ? previewFile.getAbsolutePath() : null;
			ImportedDocument idoc = new ImportedDocument(timestamp, //
					saveFile.getName(), //
					IOHelper.getDocumentDisplayName(taskParam.context, taskParam.uri.toString()), //
					mimeTypeLocal, //
					taskParam.timestamp, //
					saveFile.length(), //
					previewPath);
			new ImportedDocumentsDao(taskParam.context).put(idoc);
			return idoc;
		} catch (FileNotFoundException e) {
			throw new DocuShareException(ErrorType.FILE_NOT_FOUND, e);
		} catch (IOException e) {
			// Here the size comes from the source URI, because the local copy may not have been
			// fully written.
			throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, IOHelper.getDocumentSize(taskParam.context, taskParam.uri.toString()));
		} catch (Throwable e) {
			// Already mapped errors and cancellations are rethrown unchanged; anything else
			// becomes GENERIC.
			if (e instanceof CancellationException) {
				throw (CancellationException) e;
			}
			if (e instanceof DocuShareException) {
				throw (DocuShareException) e;
			}
			throw new DocuShareException(ErrorType.GENERIC, e);
		}
	}

	/**
	 * Image previews refer to the saved file by its file URI instead of embedding its bytes. Text
	 * previews read the whole file into memory and decode it as UTF-8.
	 */
	private void createPreviewContent(File input, File output, String mimeType) throws IOException, DocuShareException {
		String outputText = null;
		if (MimeTypeHelper.isSupportedImage(mimeType)) {
			outputText = HtmlHelper.getHtmlForImage(Uri.fromFile(input).toString());
		} else if (MimeTypeHelper.isSupportedText(mimeType)) {
			outputText = HtmlHelper.getHtmlForText(new String(IOHelper.read(input), "UTF-8"));
		} else {
			throw new DocuShareException(ErrorType.GENERIC, new RuntimeException("unexpected mimeType " + mimeType));
		}
		savePreviewHtml(output, outputText);
	}
	
	/**
	 * When the task was cancelled, the raw IOException is rethrown so the caller's catch turns it
	 * into a CancellationException. Otherwise the UTF-8 byte length of the HTML is the size given
	 * to the conversion.
	 */
	private void savePreviewHtml(File previewFile, String html) throws IOException, DocuShareException {
		byte[] bytes = html.getBytes("UTF-8");
		try {
			IOHelper.save(previewFile, bytes);
		} catch (IOException e) {
			if (isCancelled()) {
				throw e;
			} else {
				throw ErrorHelper.convertPotentialNoFreeFileSpaceError(e, bytes.length);
			}
		}
	}
}
