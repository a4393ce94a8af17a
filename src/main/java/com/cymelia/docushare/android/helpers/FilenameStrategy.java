package com.cymelia.docushare.android.helpers;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;

import java.util.GregorianCalendar;

import org.apache.chemistry.opencmis.client.api.Document;

/**
 * Utility class to keep file name strategy in one place.
 * 
 */
public class FilenameStrategy {

	private static final String TAG = FilenameStrategy.class.getSimpleName();

	private final String filenamePrefix;

	public enum Type {
		/**
		 * Neither prefix starts with the other, so a filter on one never matches files of the
		 * other type.
		 */
		CONTENT_DOWNLOAD("content_"),

		CACHED_CONTENT_DOWNLOAD("cached_content_");

		private final String filenamePrefix;

		private Type(String filenamePrefix) {
			this.filenamePrefix = filenamePrefix;
		}
	};

	private FilenameStrategy(String filenamePrefix) {
		this.filenamePrefix = filenamePrefix;
	}

	/**
	 * @return the prefix of file names created by this strategy
	 */
	public String getFilenamePrefix() {
		return filenamePrefix;
	}

	/**
	 * 
	 * @param accountId
	 *            account id for the location where file is stored
	 * @param object
	 *            document that is being stored, is used to get object id and
	 *            last modification time
	 * @return prefixed MD5 filename
	 */
	public String createFilename(final String accountId, final Document object) {
		final String id = object.getId();
		final GregorianCalendar lastModificationDate = object.getLastModificationDate();
		final String lastModificationTime = lastModificationDate != null ? String.valueOf(lastModificationDate.getTimeInMillis()) : "null";
		// Example: material "acc//doc//1000" becomes the prefix plus the 32 hex digits of its MD5.
		// A null accountId or id makes Joiner throw. A missing date is joined as "null".
		final String filenameMaterial = Joiner.on("//").join(Lists.newArrayList(accountId, id, lastModificationTime));
		Log.d(TAG, "createFilename: " + filenamePrefix + filenameMaterial);
		return filenamePrefix + Hashing.md5().hashString(filenameMaterial, Charsets.UTF_8);
	}

	/**
	 * Strategy creation factory method.
	 * 
	 * @param fileType
	 *            filename type the factory will return
	 * @return a filename strategy for specified type
	 */
	public static FilenameStrategy create(Type fileType) {
		return new FilenameStrategy(fileType.filenamePrefix);
	}

}
