/*
 * Immutable description of a document, shared by the cached, downloaded and imported variants.
 * Identity rests on id alone, while the natural order sorts by timestamp and then by display name.
 */
package com.cymelia.docushare.android.model.bean;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;

public class BaseDocument implements Comparable<BaseDocument>, Serializable {

	private static final long serialVersionUID = -7535491827566334441L;
	
	public final String id;
	public final String fileName;
	public final String displayName;
	public final String mimetype;
	public final long timestamp;
	public final long size;
	public final String previewFilePath;
	
	public BaseDocument(
		final String id, 
		final String fileName, 
		final String displayName, 
		final String mimetype, 
		final long timestamp, 
		final long size,
		final String previewFilePath
	) {
		this.id          = id;
		this.fileName    = fileName;
		this.displayName = displayName;
		this.mimetype    = mimetype;
		this.timestamp   = timestamp;
		this.size        = size;
		this.previewFilePath = previewFilePath;
	}

	@Override
	public boolean equals(Object item) {
		if (this == item) {
			return true;
		}
		
		if (item == null || !(item instanceof BaseDocument)) {
			return false;
		}
		
		final BaseDocument file = (BaseDocument)item;
		// Subclasses inherit this check, so two documents of different subclasses with the same id
		// are equal, and no other field takes part.
		return Objects.equal(id, file.id);
	}

	@Override
	public int hashCode() {
		// Only the id is hashed, which matches equals; a null id still gives a consistent hash.
		return Objects.hashCode(id);
	}

	@Override
	public int compareTo(BaseDocument other) {
		// The order is ascending, oldest timestamp first, with ties broken by display name; it can
		// return 0 for documents whose ids differ.
		return ComparisonChain.start()
				.compare(timestamp,    other.timestamp)
				.compare(displayName,  other.displayName)
				.result();
	}

	@Override
	public String toString() {
		return "BaseDocument [id=" + id + ", fileName=" + fileName
				+ ", displayName=" + displayName + ", mimetype=" + mimetype
				+ ", timestamp=" + timestamp + ", size=" + size
				+ ", previewFilePath=" + previewFilePath +"]";
	}
}
