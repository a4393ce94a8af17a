/*
 * Keeps one shared on-disk cache of downloaded document contents in the app's cache directory,
 * with a record per file in a DAO. Cached file names come from FilenameStrategy: account, document
 * id and modification time hashed behind a common prefix, so a changed document maps to a new
 * name. putDocumentContent removes any stale copy, evicts the oldest prefixed files until the new
 * file fits under 524,288,000 bytes (500 MiB), moves or copies the file in, then records its
 * attributes. Public methods are synchronized on the single instance, so puts, evictions and
 * lookups never overlap.
 */
package com.cymelia.docushare.android.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.cymelia.docushare.android.model.bean.CachedDocument;
import com.cymelia.docushare.android.model.dao.document.CachedDocumentsDao;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.PropertyIds;

/**
 * Holds the files which are cached by this app.
 * 
 * Files are stored in internal cache directory.
 * The file that is stored has a following name :
 * <pre>prefix + md5(accountid//documentId//lastModificationTimeMillis)</pre>
 * Each time file is cached, the structure that stores documents attributes 
 * is updated.
 * 
 * The max caching size is limited to 500 mb; the oldest files are removed
 * to make room for new ones.
 * 
 */
public class FileCache {

	private static final String TAG = FileCache.class.getSimpleName();
	private static final boolean DEBUG = true;

	private static FileCache instance;
	/**
	 * Every name this cache creates or scans starts with this strategy's prefix.
	 */
	private static final FilenameStrategy FILENAME_STRATEGY = FilenameStrategy.create(FilenameStrategy.Type.CACHED_CONTENT_DOWNLOAD);
	/**
	 * Limits size checks and eviction to this cache's own files, leaving other files in the cache
	 * directory untouched.
	 */
	private static final FilenameFilter CACHED_CONTENT_DOWNLOADS_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(FILENAME_STRATEGY.getFilenamePrefix());
		}
	};

	/**
	 * Maximum allowed cache size
	 */
	private static final long MAX_SIZE = 500 * (1 << 20);
	private final File dir;
	
	/**
	 * Attribute records are keyed by the cache file name, so every file deletion here is paired
	 * with a del of that name.
	 */
	private final CachedDocumentsDao docAttributesStorage;

	private FileCache(final Context context) {
		dir = context.getCacheDir();
		docAttributesStorage = new CachedDocumentsDao(context);
	}

	/**
	 * The first caller's context fixes the directory and DAO; contexts passed later are ignored.
	 */
	public static synchronized FileCache getInstance(final Context context) {
		if (null == instance) {
			instance = new FileCache(context);
		}
		return instance;
	}

	/**
	 * Takes ownership of srcFile: on success it is moved or copied then deleted, and the cached
	 * file is returned; on copy failure null is returned.
	 */
	public synchronized File putDocumentContent(final String accountId, final Document document, final File srcFile) {
		info("putDocumentContent: accountId = " + accountId + ", document id = " + document.getId() + ", file = " + srcFile);
		final File destFile = new File(dir, FILENAME_STRATEGY.createFilename(accountId, document));
		// Same account, id and modification time give the same name, so an earlier copy and its
		// record are dropped before the new one goes in.
		if (destFile.exists()) {
			destFile.delete();
			docAttributesStorage.del(Lists.newArrayList(destFile.getName()));
		}
		// provide the space for copied file
		cleanUpToFit(srcFile);

		// A rename is tried first; when it fails, for example across file systems, the content is
		// copied and the source removed.
		if (!srcFile.renameTo(destFile)) {
			try {
				Files.copy(srcFile, destFile);
				srcFile.delete();
			} catch (IOException e) {
				Log.e(TAG, "putDocumentContent: could not store " + srcFile, e);
				// Removes a partially written destination so a later lookup does not find a
				// truncated file.
				destFile.delete();
				return null;
			}
		}
		// The record is written only after the file is in place, so it is skipped on the failure
		// path.
		updateDocAttributesStorage(document, destFile);
		
		d("putDocumentContent: has put " + destFile);

		return destFile;
	}

	/**
	 * Returns null when nothing is cached under the current name, including when the document has
	 * been modified since caching.
	 */
	public synchronized File getDocumentContent(final String accountId, final Document document) {
		final File destFile = new File(dir, FILENAME_STRATEGY.createFilename(accountId, document));
		final File result = destFile.exists() ? destFile : null;
		info("getDocumentContent: accountId = " + accountId + ", document id = " + document.getId() + " => " + result);
		return result;
	}

	/**
	 * Evicts oldest cache files until the given file's length plus the current cache total is
	 * within MAX_SIZE.
	 */
	private void cleanUpToFit(final File file) {
		final ArrayList<String> removedKeys = Lists.newArrayList();

		long afterAddSize = file.length();
		// Size is measured again on each pass, since each deletion shrinks the folder.
		while (afterAddSize + IOHelper.getFolderSize(dir, CACHED_CONTENT_DOWNLOADS_FILTER) > MAX_SIZE) {
			final File oldestFile = IOHelper.getOldestFile(dir, CACHED_CONTENT_DOWNLOADS_FILTER);
			// Stops when nothing is left to evict, even if the incoming file alone exceeds the
			// limit.
			if (null == oldestFile) { // there were no files in the cache
				break;
			}
			d("cleanUpToFit: removing " + oldestFile);
			oldestFile.delete();
			removedKeys.add(oldestFile.getName());
		}
		// Deletes the records of all evicted files in one call after the loop.
		docAttributesStorage.del(removedKeys);
	}

	private void updateDocAttributesStorage(Document document, File destFile) {
		String contentType = getMimeType(document);
		// The cache file name fills both leading fields; the timestamp is the caching time and the
		// size is read after the move.
		CachedDocument docAttrs = new CachedDocument(
				destFile.getName(),
				destFile.getName(), 
				document.getName(),
				contentType,
				System.currentTimeMillis(),
				destFile.length());
		docAttributesStorage.put(docAttrs);
		
	}
	
	/**
	 * Returns null when the document has no content MIME type property.
	 */
	private String getMimeType(Document document) {
		final Object mimeTypeObj = document.getPropertyValue(PropertyIds.CONTENT_STREAM_MIME_TYPE);
		return  mimeTypeObj != null ? String.valueOf(mimeTypeObj) : null;
	}
	
	private void info(final String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * DEBUG is constant true, so these messages are always logged.
	 */
	private void d(final String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
}
